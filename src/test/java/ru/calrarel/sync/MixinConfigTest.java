/*
 * Checks that calrarel_sync.mixins.json and the compiled mixin classes agree. It reads the names
 * in the config's "mixins" and "client" arrays and loads each one under the config's package. It
 * then compares the sorted list of names with the top-level class files in the mixin package
 * directory.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** Every mixin of the mod is listed once in calrarel_sync.mixins.json, so the game applies it. */
class MixinConfigTest {
    @Test
    void everyMixinClassIsListedOnce() throws Exception {
        JsonObject cfg;
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/calrarel_sync.mixins.json"), StandardCharsets.UTF_8)) {
            cfg = JsonParser.parseReader(in).getAsJsonObject();
        }
        List<String> listed = new ArrayList<>();
        for (String side : new String[]{"mixins", "client"})
            for (JsonElement e : cfg.getAsJsonArray(side)) listed.add(e.getAsString());
        // With initialize set to false, a listed name that has no class fails with
        // ClassNotFoundException, and no static initialiser runs.
        for (String name : listed) Class.forName(cfg.get("package").getAsString() + "." + name, false, getClass().getClassLoader());
        Path dir = Path.of(getClass().getResource("/ru/calrarel/sync/mixin").toURI());
        try (Stream<Path> files = Files.list(dir)) {
            List<String> found = files.map(p -> p.getFileName().toString())
                    .filter(f -> f.endsWith(".class") && !f.contains("$")).map(f -> f.substring(0, f.length() - 6)).sorted().toList();
            // Sorted lists are compared rather than sets, so a name listed twice, in one array or
            // across both, makes the lengths differ and fails.
            assertEquals(found, listed.stream().sorted().toList());
        }
    }
}
