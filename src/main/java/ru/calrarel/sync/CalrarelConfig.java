/*
 * Loads the sync settings from calrarel-sync.json in the Fabric config directory. On first run it
 * writes a pretty-printed default file and returns those defaults, which leave sync disabled. A
 * loaded file has its two intervals clamped, and it is forced to enabled=false unless its site URL
 * and secret pass the checks below. Any read or parse failure logs an error and yields fresh
 * defaults, and that includes a null site_url or api_secret in the file.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class CalrarelConfig {
    public boolean enabled = false;
    public String site_url = "https://game-portal.example";
    public String api_secret = "";
    public int sync_interval_seconds = 60;
    public int poll_interval_seconds = 20;
    public boolean show_vanilla_fallback = true;
    public int achievement_warning_seconds = 10;
    public boolean vanilla_team_prefixes = false;
    public boolean client_version_check = true;
    public int min_client_protocol = 56;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static CalrarelConfig load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("calrarel-sync.json");
        try {
            if (!Files.isRegularFile(path)) {
                CalrarelConfig defaults = new CalrarelConfig();
                Files.writeString(path, GSON.toJson(defaults), StandardCharsets.UTF_8);
                CalrarelSync.LOG.info("Created config/calrarel-sync.json. Set secret and enabled=true before using sync.");
                return defaults;
            }
            CalrarelConfig loaded = GSON.fromJson(Files.readString(path), CalrarelConfig.class);
            if (loaded == null) throw new IllegalStateException("empty config");
            // Clamps sync to 20..3600 seconds and polling to 10..600; for example 5 becomes 20 and
            // 7200 becomes 3600.
            loaded.sync_interval_seconds = Math.max(20, Math.min(3600, loaded.sync_interval_seconds));
            loaded.poll_interval_seconds = Math.max(10, Math.min(600, loaded.poll_interval_seconds));
            boolean safeLocalTest = Boolean.getBoolean("calrarel.testLocalSite")
                    && loaded.site_url.startsWith("http://127.0.0.1:");
            if ((!loaded.site_url.startsWith("https://") && !safeLocalTest) || loaded.api_secret.length() < 32) {
                loaded.enabled = false;
            }
            return loaded;
        } catch (Exception e) {
            CalrarelSync.LOG.error("Configuration unreadable; integration disabled", e);
            return new CalrarelConfig();
        }
    }
}
