// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader (host stub, not the real class).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

/**
 * The mods found as fabric.mod.json files on the classpath, their entry points, and the game and config
 * directories. The game directory is {@code -Dcalrarel.gameDir} (default "run") unless set with setGameDir;
 * the config directory is its "config" folder.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir;
    private List<ModContainer> mods;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public static void setGameDir(Path dir) {
        INSTANCE.gameDir = dir;
    }

    public Path getGameDir() {
        // Reads a system property with a fixed default, while Fabric Loader takes the game
        // directory from its launcher.
        if (gameDir == null) gameDir = Path.of(System.getProperty("calrarel.gameDir", "run"));
        return gameDir;
    }

    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
            // the caller's own file access reports the problem
        }
        return dir;
    }

    public synchronized Collection<ModContainer> getAllMods() {
        if (mods == null) {
            mods = new ArrayList<>();
            try {
                // Only fabric.mod.json files on the classpath count here, while Fabric Loader's
                // list also holds built-in entries such as minecraft and java.
                Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
                while (found.hasMoreElements()) {
                    try (Reader in = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        mods.add(new ModContainer(JsonParser.parseReader(in).getAsJsonObject()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read fabric.mod.json: " + e, e);
            }
        }
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    /** Creates the classes listed under {@code entrypoints.<key>} of every mod, in file order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (ModContainer mod : getAllMods()) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    // Only a named class's no-argument constructor is used, while Fabric Loader's
                    // default adapter also accepts Class::member references to static fields and
                    // methods.
                    out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Cannot create entry point " + name + ": " + ex, ex);
                }
            }
        }
        return out;
    }
}
