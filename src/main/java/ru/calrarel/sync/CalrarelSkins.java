/*
 * Supplies custom player skins from the site on the client. apply receives the vanilla skin and
 * returns it unchanged until a texture is cached. Whenever the entry for the lowercased username
 * is due and idle, apply also schedules a background refresh. refresh runs on a two-thread daemon
 * pool, asks /api/skin.php for the skin URL and model, then downloads and normalizes the image. It
 * registers the texture on the client thread and records it in the shared Entry. Each outcome sets
 * when the entry is next due, and invalidate and invalidateAll only reset that time.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side skin lookup: asks the site (/api/skin.php) for a player's skin,
 * downloads it asynchronously and caches the resulting texture.
 */
public final class CalrarelSkins {
    private static final Logger LOG = LoggerFactory.getLogger("CALRAREL Skins");
    /**
     * Base site URL, overridable by the calrarel.skins.site property; skin URLs outside it are
     * refused.
     */
    private static final String SITE = System.getProperty("calrarel.skins.site", "https://game-portal.example");
    /**
     * Recheck delay after a successful lookup, overridable by calrarel.skins.refreshMs; MISSING_MS
     * applies when no usable skin exists, and ERROR_MS after failures or unexpected statuses.
     */
    private static final long REFRESH_MS = Long.getLong("calrarel.skins.refreshMs", 60_000L);
    private static final long MISSING_MS = 5 * 60_000L;
    private static final long ERROR_MS = 30_000L;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(6))
            .build();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "CALRAREL skins");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by lowercased username, so Steve and steve share one entry; the code shown never
     * removes entries.
     */
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    /**
     * Fields are volatile because pool threads, the client thread and callers of apply read and
     * write them without locking.
     */
    private static final class Entry {
        volatile long nextCheck;
        volatile boolean loading;
        volatile String url;
        volatile Identifier texture;
        volatile PlayerModelType model = PlayerModelType.WIDE;
    }

    private CalrarelSkins() {
    }

    /**
     * Immediately substitutes an already-downloaded CALRAREL skin and schedules
     * asynchronous refresh when needed.
     */
    public static PlayerSkin apply(String username, PlayerSkin fallback) {
        if (username == null || username.isEmpty() || fallback == null) return fallback;
        String key = username.toLowerCase(Locale.ROOT);
        Entry entry = CACHE.computeIfAbsent(key, ignored -> new Entry());
        long now = System.currentTimeMillis();
        // loading stops another refresh being queued while one runs; a new entry has nextCheck 0
        // and is due at once.
        if (!entry.loading && now >= entry.nextCheck) {
            entry.loading = true;
            POOL.execute(() -> refresh(username, key, entry));
        }
        Identifier texture = entry.texture;
        // Until the first download finishes, and again after clear, the vanilla skin is returned.
        if (texture == null) return fallback;
        ClientAsset.ResourceTexture asset = new ClientAsset.ResourceTexture(texture, texture);
        // Keep fallback.cape() and fallback.elytra() intact.
        return new PlayerSkin(asset, fallback.cape(), fallback.elytra(), entry.model, fallback.secure());
    }

    public static void invalidate(String username) {
        if (username == null) return;
        Entry entry = CACHE.get(username.toLowerCase(Locale.ROOT));
        if (entry != null) entry.nextCheck = 0L;
    }

    /** Makes every cached skin be rechecked on its next use; loaded textures stay until then. */
    public static void invalidateAll() {
        for (Entry entry : CACHE.values()) entry.nextCheck = 0L;
    }

    private static void refresh(String username, String key, Entry entry) {
        // Starts at ERROR_MS, so exceptions and statuses other than 200, 400 and 404 retry after
        // 30 seconds; the finally block always stores the delay and clears loading.
        long nextDelay = ERROR_MS;
        try {
            String url = SITE + "/api/skin.php?username="
                    + URLEncoder.encode(username, StandardCharsets.UTF_8);
            HttpResponse<String> response = HTTP.send(
                    HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofSeconds(10))
                            .header("User-Agent", "CALRAREL-Sync skins")
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 404 || response.statusCode() == 400) {
                clear(entry);
                nextDelay = MISSING_MS;
                return;
            }
            if (response.statusCode() != 200) return;

            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            boolean hasSkin = json.has("has_custom_skin")
                    && json.get("has_custom_skin").getAsBoolean();
            String skinUrl = hasSkin && json.has("skin_url") && json.get("skin_url").isJsonPrimitive()
                    ? json.get("skin_url").getAsString() : null;
            // A false has_custom_skin, a missing skin_url or a URL not under SITE counts as no
            // skin: any texture is dropped and the next check waits five minutes.
            if (skinUrl == null || !skinUrl.startsWith(SITE + "/")) {
                clear(entry);
                nextDelay = MISSING_MS;
                return;
            }
            String modelName = json.has("model") ? json.get("model").getAsString() : "";
            PlayerModelType model = "slim".equals(modelName)
                    ? PlayerModelType.SLIM : PlayerModelType.WIDE;
            // The same URL with a texture already loaded needs no download, so only the model is
            // updated.
            if (skinUrl.equals(entry.url) && entry.texture != null) {
                entry.model = model;
                nextDelay = REFRESH_MS;
                return;
            }

            HttpResponse<byte[]> skinResponse = HTTP.send(
                    HttpRequest.newBuilder(URI.create(skinUrl))
                            .timeout(Duration.ofSeconds(15))
                            .header("User-Agent", "CALRAREL-Sync skins")
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // Bodies under 60 bytes or over 2 MiB are ignored and retried after ERROR_MS, while an
            // image of the wrong size waits MISSING_MS.
            if (skinResponse.statusCode() != 200
                    || skinResponse.body().length < 60
                    || skinResponse.body().length > 2 * 1024 * 1024) return;
            NativeImage image = normalize(skinResponse.body());
            if (image == null) {
                nextDelay = MISSING_MS;
                return;
            }

            // The path joins the sanitized key and the URL hash. For example, Steve.X gives
            // skins/steve_x_<hex>, so a changed URL gets a new id and the old texture is released
            // only after the new one is registered.
            Identifier id = Identifier.fromNamespaceAndPath(
                    "calrarel",
                    "skins/" + key.replaceAll("[^a-z0-9_]", "_") + "_" + Integer.toHexString(skinUrl.hashCode()));
            Minecraft minecraft = Minecraft.getInstance();
            // Registration must run on the client thread. nextDelay becomes REFRESH_MS before this
            // task runs, so a failed registration is only logged and waits the full refresh delay.
            minecraft.execute(() -> {
                try {
                    minecraft.getTextureManager().register(id,
                            new DynamicTexture(() -> "calrarel skin " + key, image));
                    Identifier previous = entry.texture;
                    entry.texture = id;
                    entry.model = model;
                    entry.url = skinUrl;
                    if (previous != null && !previous.equals(id)) {
                        minecraft.getTextureManager().release(previous);
                    }
                } catch (Throwable err) {
                    LOG.warn("CALRAREL skins: texture {} failed: {}", key, err.toString());
                }
            });
            nextDelay = REFRESH_MS;
        } catch (Throwable err) {
            LOG.debug("CALRAREL skins: {} failed: {}", username, err.toString());
        } finally {
            entry.nextCheck = System.currentTimeMillis() + nextDelay;
            entry.loading = false;
        }
    }

    private static void clear(Entry entry) {
        Identifier previous = entry.texture;
        if (previous == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Runs on the client thread and drops the texture only if it is still the one read here,
        // so a texture registered in between is kept.
        minecraft.execute(() -> {
            if (entry.texture != previous) return;
            entry.texture = null;
            entry.url = null;
            minecraft.getTextureManager().release(previous);
        });
    }

    /**
     * Returns 64×64 skins unchanged and converts 64×32 skins to 64×64 by
     * mirroring the leg and arm areas into the lower half. Any other size is
     * rejected with {@code null}.
     */
    static NativeImage normalize(byte[] bytes) throws Exception {
        NativeImage source = NativeImage.read(bytes);
        int width = source.getWidth();
        int height = source.getHeight();
        if (width != 64 || (height != 64 && height != 32)) {
            source.close();
            return null;
        }
        // A 64×64 image is returned as is and the caller owns it. Otherwise a new 64×64 image gets
        // the 64×32 source in its top half and the source is closed. The twelve copyRect calls
        // then fill the lower half from the converted image itself.
        if (height == 64) return source;
        NativeImage converted = new NativeImage(64, 64, true);
        converted.copyFrom(source);
        source.close();
        converted.copyRect(0x04, 0x10, 0x10, 0x20, 4, 4, true, false);
        converted.copyRect(0x08, 0x10, 0x10, 0x20, 4, 4, true, false);
        converted.copyRect(0x00, 0x14, 0x18, 0x20, 4, 0x0C, true, false);
        converted.copyRect(0x04, 0x14, 0x10, 0x20, 4, 0x0C, true, false);
        converted.copyRect(0x08, 0x14, 0x08, 0x20, 4, 0x0C, true, false);
        converted.copyRect(0x0C, 0x14, 0x10, 0x20, 4, 0x0C, true, false);
        converted.copyRect(0x2C, 0x10, -0x08, 0x20, 4, 4, true, false);
        converted.copyRect(0x30, 0x10, -0x08, 0x20, 4, 4, true, false);
        converted.copyRect(0x28, 0x14, 0x00, 0x20, 4, 0x0C, true, false);
        converted.copyRect(0x2C, 0x14, -0x08, 0x20, 4, 0x0C, true, false);
        converted.copyRect(0x30, 0x14, -0x10, 0x20, 4, 0x0C, true, false);
        converted.copyRect(0x34, 0x14, -0x08, 0x20, 4, 0x0C, true, false);
        return converted;
    }
}
