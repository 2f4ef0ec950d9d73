/*
 * Runs a one-time scripted cinematic on the server for a player whose unlock qualifies, with an
 * optional glide that first carries the player to a stored spot. offer checks a per-unlock key
 * against the persisted DONE set, then creates either a Glide or a Show. The END_SERVER_TICK
 * handler registered by init advances whichever one is active, and a finished glide starts the
 * show itself. Each show tick maps real ticks to script ticks through TIMELINE and runs frame once
 * per new script tick. Those frames drive a warden, crystals and tagged display entities, the last
 * through server commands. Only one glide or show exists at a time, held in static fields, while
 * Cine packets tell the client when to start and stop its camera.
 */
package ru.calrarel.sync;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.scores.TeamColor;

// =====================================================================
//  ETERNAL — the "Eternal Sentinel" ceremony.
//
//  Played once per unlock (by achievement id/name or tier 6), except
//  for the creator's own items. A scripted server-side cinematic: the
//  player is rooted in place while a warden, rune rings, columns with
//  crystals, a heart, wings and a crown are driven through display
//  entities and particles; the client only handles camera + HUD.
//  Dedup is kept in calrarel-eternal.json; with a ceremony spot set,
//  the player is first glide-carried to it.
// =====================================================================
public final class Eternal {
    private Eternal() {}

    /**
     * Same string that the warden, the crystals and the lightning bolt add as a literal tag.
     * tags() puts it on every summoned display, next to the per-show aet_<n> tag that abort and
     * the final cleanup kill by.
     */
    static final String TAG = "calrarel_fx";
    /**
     * Script tick at which the ceremony counts as finished. Once s.t reaches it, tick sends the
     * end packet and schedules the anthem, the player can take damage again, and 32 ticks later
     * the show is cleared. Through TIMELINE, s.t first reaches 500 at real tick 994, because 440 +
     * floor(94·90/140) = 500, while real tick 993 still gives 499.
     */
    static final int LENGTH = 500;

    /**
     * Packed 0xRRGGBB values, passed to DustParticleOptions, to chat styles and to mix for
     * per-letter gradients.
     */
    private static final int GOLD = 0xF2C46B;
    private static final int CYAN = 0x6FFFE9;
    private static final int TEAL = 0x1FC8BE;

    /**
     * Path of the config JSON, assigned only inside init, so load and save only work after init
     * has run once.
     */
    private static Path file;
    /**
     * Qualifying achievement ids, kept lowercase. load replaces these defaults whenever the file
     * has an achievement_ids array, so an empty array in the file leaves no id matching.
     */
    private static final Set<String> IDS = new LinkedHashSet<>(
            Set.of("calrarel_guardian", "eternal_guardian", "strazh_calrarel"));
    /**
     * Qualifying display names, lowercased and trimmed; matches compares against them after
     * cutting the name at its first " · ".
     */
    private static final Set<String> NAMES = new LinkedHashSet<>(
            Set.of("страж calrarel"));
    /**
     * Keys of unlocks that have already been handled. The insertion order is kept, so save writes
     * them in the same order each time. Nothing here ever removes an entry, so each ceremony adds
     * one line to the file.
     */
    private static final Set<String> DONE = new LinkedHashSet<>();   // "uuid|id|achievement timestamp"

    // ===== state =====
    private static final class Show {
        /**
         * player and name identify the subject. t is the last script tick that frame ran for. n is
         * a clock-derived number that makes every tag of this show unique (aet_<n>).
         */
        UUID player; String name; int t, n;
        ServerLevel level; String dim;
        double cx, cy, cz; float yaw;          // ceremony anchor
        /**
         * fx,fz is the unit facing vector and rx,rz the unit vector to the player's right. The
         * warden, the rift and the vortex all sit along fx,fz at distance d plus a fixed offset.
         */
        double fx, fz, rx, rz;                 // facing dir, player→warden
        /**
         * start computes these once: ceil is the first blocked height found above the player, wh
         * is 2.9·scale, and rh is the rift height derived from ceil. frame and its helpers only
         * read them.
         */
        double d, scale, wh, rh, ceil;         // warden distance, scale, height, rise, free height
        /**
         * wy is the warden's vertical offset from cy. frame changes it during the slam and the
         * rise, and placeWarden applies it every other frame.
         */
        Warden warden; double wy;
        /**
         * End crystals spawned by columns. columns discards and clears them at script tick 444,
         * and abort discards any that are still there.
         */
        final List<EndCrystal> crystals = new ArrayList<>();
        /**
         * Warden pitch in degrees. frame eases it to 30 for the sniff, to 50 for the slam and back
         * to -20 for the roar, and placeWarden applies it.
         */
        double wPitch = 0;
        /** Real ticks elapsed (the script clock runs through TIMELINE). */
        int real;
        /** True once the end packet has been sent to the player. */
        boolean endSent;
        /** Current scale of the heart display. */
        double heartScale = 0.01;
    }
    /**
     * The single running show, or null. offer refuses a new unlock while this or glide is set, and
     * the damage and disconnect handlers compare against its player.
     */
    private static Show cur;
    /**
     * Guard that lets init register its event handlers only once.
     */
    private static boolean registered;

    /** Glide-carry to the ceremony spot (spot not set → no glide). */
    private static final class Glide {
        /**
         * Start and end coordinates, the peak height of the arc, and the yaw the player gets on
         * arrival, all copied from the player and the spot in startGlide.
         */
        UUID player; double sx, sy, sz, ex, ey, ez, arc; float yaw;
        int dur;                               // ticks, lift-off hold included
        /**
         * t counts ticks since the glide began. mayfly and flying hold the player's abilities from
         * before the glide so that endGlide can restore them.
         */
        int t; boolean mayfly, flying;
    }
    /**
     * Active glide or null. It is never set at the same time as cur: tickGlide calls endGlide
     * before start assigns cur.
     */
    private static Glide glide;
    /**
     * Stored ceremony spot: a dimension id string, a position and a yaw. It is written to the
     * "spot" object of the JSON file.
     */
    static final class Spot { String dim; double x, y, z; float yaw; }
    /**
     * Current spot, or null when none is set. offer reads it to decide between gliding and
     * starting in place.
     */
    private static Spot spot;

    // ── ceremony spot (owner commands) ────────────────────────────────

    static synchronized void setSpot(net.minecraft.server.level.ServerPlayer p) {
        // init runs before the spot is replaced, so the file's ids and done keys are loaded first
        // and the following save does not overwrite them with defaults.
        init();
        Spot s = new Spot();
        // The dimension is kept as its identifier text. offer compares it to the player's
        // dimension with plain string equality.
        s.dim = p.level().dimension().identifier().toString();
        s.x = p.getX(); s.y = p.getY(); s.z = p.getZ(); s.yaw = p.getYRot();
        spot = s; save();
    }

    /**
     * Same as the player overload, but the dimension string is stored exactly as given. A glide
     * only happens later if it matches the player's dimension identifier text character for
     * character.
     */
    static synchronized void setSpot(String dim, double x, double y, double z, float yaw) {
        init();
        Spot s = new Spot(); s.dim = dim; s.x = x; s.y = y; s.z = z; s.yaw = yaw;
        spot = s; save();
    }

    /**
     * With no spot set, offer always starts the ceremony where the player is standing.
     */
    static synchronized void clearSpot() { init(); spot = null; save(); }

    /**
     * Formats with Locale.ROOT so decimals use a dot: the position to one decimal, the yaw to
     * whole degrees, and the dimension in parentheses. It does not call init, so before init it
     * shows the unset text.
     */
    static String spotText() {
        if (spot == null) return "не задано";
        return String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f, взгляд %.0f° (%s)",
                spot.x, spot.y, spot.z, spot.yaw, spot.dim);
    }

    /**
     * Both payload types have to be on the clientbound play registry before any send. Their codecs
     * reject a JSON string longer than 4096.
     */
    static void registerPayload() {
        PayloadTypeRegistry.clientboundPlay().register(Cine.TYPE, Cine.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Ev.TYPE, Ev.CODEC);
    }

    /** Send a client visual event, if the client can receive it. */
    static void event(net.minecraft.server.level.ServerPlayer p, String json) {
        // canSend is true only when the client has announced this channel, so clients without a
        // handler receive nothing. Any exception during the send is swallowed.
        try { if (ServerPlayNetworking.canSend(p, Ev.TYPE)) ServerPlayNetworking.send(p, new Ev(json)); }
        catch (Exception ignored) {}
    }

    /** Custom payload: JSON cinematic control for the client director. */
    public record Cine(String json) implements CustomPacketPayload {
        /**
         * The start, glide and end messages from start, startGlide, abort and tick travel as Cine
         * packets, with their keys read by the client.
         */
        public static final Type<Cine> TYPE = new Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "eternal_cine"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cine> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(4096), Cine::json, Cine::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Generic client visual event as JSON, e.g. {"type":"screenfx", ...}. */
    public record Ev(String json) implements CustomPacketPayload {
        /**
         * A separate channel for one-off effects such as the screenfx JSON built by screenFx, sent
         * through event().
         */
        public static final Type<Ev> TYPE = new Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "event"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ev> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(4096), Ev::json, Ev::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    static synchronized void init() {
        // The body runs only once; every later call returns at once. The order matters: file is
        // set before load uses it, and load ends with save, so a missing file is created holding
        // the default lists.
        if (registered) return; registered = true;
        file = FabricLoader.getInstance().getConfigDir().resolve("calrarel-eternal.json");
        load();
        // Drives both the glide and the show once per server tick; see tick.
        ServerTickEvents.END_SERVER_TICK.register(Eternal::tick);
        AnthemShow.init();
        // On disconnect, ends the leaver's glide or aborts their show. Since glide and cur are
        // never set together, at most one branch does anything.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            if (glide != null && glide.player.equals(h.getPlayer().getUUID()))
                endGlide(h.getPlayer());
            if (cur != null && cur.player.equals(h.getPlayer().getUUID())) abort(s, "disconnect");
        });
        // Death handling is the same as disconnect: endGlide restores abilities, and abort removes
        // the show's entities and sends the end packet.
        ServerLivingEntityEvents.AFTER_DEATH.register((ent, src) -> {
            if (glide != null && ent instanceof net.minecraft.server.level.ServerPlayer p
                    && glide.player.equals(p.getUUID()))
                endGlide(p);
            if (cur != null && ent instanceof net.minecraft.server.level.ServerPlayer p
                    && cur.player.equals(p.getUUID())) abort(p.level().getServer(), "death");
        });
        // Invulnerable player during glide; the warden and the ceremony
        // player take no damage until the script reaches LENGTH.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((ent, src, amt) -> {
            // A gliding player takes no damage at all, whatever the source.
            if (glide != null && ent instanceof net.minecraft.server.level.ServerPlayer p
                    && glide.player.equals(p.getUUID())) return false;
            // With no show running, every entity takes damage as usual. During a show, the warden
            // is always protected. The ceremony player is protected until cur.t reaches LENGTH,
            // and other players are never affected.
            if (cur == null) return true;
            if (cur.warden != null && ent == cur.warden) return false;
            return !(ent instanceof net.minecraft.server.level.ServerPlayer p)
                    || !cur.player.equals(p.getUUID()) || cur.t >= LENGTH;
        });
    }

    /**
     * Merges the file into the static sets and spot, then rewrites it. Any parse or read error is
     * only logged. Whatever was applied before the error stays, and the trailing save is then
     * skipped.
     */
    private static void load() {
        try {
            if (Files.exists(file)) {
                JsonObject o = JsonParser.parseString(
                        Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // Ids are lowercased as they are read, matching the lowercase lookup in matches
                // and offer.
                if (o.has("achievement_ids")) {
                    IDS.clear();
                    o.getAsJsonArray("achievement_ids").forEach(e ->
                            IDS.add(e.getAsString().toLowerCase(Locale.ROOT)));
                }
                if (o.has("achievement_names")) {
                    NAMES.clear();
                    o.getAsJsonArray("achievement_names").forEach(e ->
                            NAMES.add(e.getAsString().toLowerCase(Locale.ROOT).trim()));
                }
                // Done keys are added as written, with no lowercasing, into whatever DONE already
                // holds.
                if (o.has("done")) o.getAsJsonArray("done").forEach(e -> DONE.add(e.getAsString()));
                // A spot is taken only when "spot" is a JSON object. A missing dim, x, y, z or yaw
                // makes get() return null, the getAs call throws, and the catch below logs it with
                // spot left unset.
                if (o.has("spot") && o.get("spot").isJsonObject()) {
                    JsonObject sp = o.getAsJsonObject("spot");
                    Spot s = new Spot();
                    s.dim = sp.get("dim").getAsString();
                    s.x = sp.get("x").getAsDouble(); s.y = sp.get("y").getAsDouble();
                    s.z = sp.get("z").getAsDouble(); s.yaw = sp.get("yaw").getAsFloat();
                    spot = s;
                }
            }
            // Rewriting right after load stores the normalised forms, such as lowercased ids and
            // trimmed names, and creates the file on first run.
            save();
        } catch (Exception e) { AdminServer.LOG.warn("calrarel-eternal.json: {}", e.toString()); }
    }

    /**
     * Serialises the whole state every time: all ids, all names, all done keys, and the spot only
     * when it is set. Clearing the spot therefore removes it from the file.
     */
    private static void save() {
        try {
            JsonObject o = new JsonObject();
            JsonArray ids = new JsonArray(); IDS.forEach(ids::add); o.add("achievement_ids", ids);
            JsonArray nm = new JsonArray(); NAMES.forEach(nm::add); o.add("achievement_names", nm);
            JsonArray done = new JsonArray(); DONE.forEach(done::add); o.add("done", done);
            if (spot != null) {
                JsonObject sp = new JsonObject();
                sp.addProperty("dim", spot.dim);
                sp.addProperty("x", spot.x); sp.addProperty("y", spot.y);
                sp.addProperty("z", spot.z); sp.addProperty("yaw", spot.yaw);
                o.add("spot", sp);
            }
            com.google.gson.Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            // The file is overwritten as a whole. A write failure is logged and the in-memory sets
            // stay as they are.
            Files.writeString(file, gson.toJson(o), StandardCharsets.UTF_8);
        } catch (Exception e) { AdminServer.LOG.warn("calrarel-eternal.json save: {}", e.toString()); }
    }

    /** Tier 6 always qualifies; otherwise id/name match against the list. */
    static boolean matches(String id, String name, int tier) {
        // the creator's own items never trigger the ceremony
        if (id != null && (id.toLowerCase(Locale.ROOT).endsWith("heart_of_deep")
                || id.equalsIgnoreCase("creator_blessing"))) return false;
        // This check comes after the exclusion above, so an excluded id never qualifies even at
        // tier 6.
        if (tier >= 6) return true;
        // Ids are compared lowercased against IDS, which load also lowercases.
        if (id != null && IDS.contains(id.toLowerCase(Locale.ROOT))) return true;
        // A null name becomes "" and then only matches if NAMES contains the empty string.
        String base = name == null ? "" : name;
        // Only the text before the first " · " is compared. For example, "Warden · II" gives base
        // "Warden", which is looked up as "warden".
        int at = base.indexOf(" · ");
        if (at >= 0) base = base.substring(0, at);
        return NAMES.contains(base.toLowerCase(Locale.ROOT).trim());
    }

    /** Trigger entry; true if the unlock was handled now or earlier. */
    static synchronized boolean offer(MinecraftServer server,
            net.minecraft.server.level.ServerPlayer p, String id, String name, long achTs) {
        // init is needed here because DONE and spot come from the file that init loads.
        init();
        // dedup per unlock occasion: player, achievement id and its timestamp
        String k = p.getUUID() + "|" + (id == null ? "" : id.toLowerCase(Locale.ROOT))
                + "|" + achTs;
        // An unlock already in DONE returns true at once, even while another show is running, so
        // the caller sees it as handled.
        if (DONE.contains(k)) return true;
        // A busy ceremony, a dead player or a spectator returns false without recording the key,
        // so the same unlock can be offered again later.
        if (cur != null || glide != null || !p.isAlive() || p.isSpectator()) return false;
        // The key is stored and saved before the show starts. A start that fails below still
        // counts as done, and offer still returns true.
        DONE.add(k); save();
        // the anthem show must not run alongside the ceremony
        AnthemShow.stop(server);
        try {
        // away from the ceremony spot (same dimension, within 120 blocks) → glide the player over first
        if (spot != null && spot.dim.equals(p.level().dimension().identifier().toString())
                && p.distanceToSqr(spot.x, spot.y, spot.z) > 2.25
                && p.distanceToSqr(spot.x, spot.y, spot.z) < 120 * 120) {
            startGlide(server, p);
        } else {
            start(server, p);
        }
        } catch (Exception e) {
            AdminServer.LOG.warn("Eternal ceremony failed to start: {}", e.toString());
            abort(server, "start error");
        }
        // Reached both for a normal start and after a start error that was caught and aborted.
        return true;
    }

    /**
     * Builds the Show anchored at the player's current position and view yaw, and probes blocks
     * for the headroom and the warden distance. It sets cur and hands the camera to the client.
     */
    private static void start(MinecraftServer server, net.minecraft.server.level.ServerPlayer p) {
        Show s = new Show();
        s.player = p.getUUID(); s.name = p.getGameProfile().name();
        // A value from 0 to 99999 taken from the wall clock. It becomes the aet_<n> suffix that
        // keeps this show's tags apart from the tags of earlier shows.
        s.n = (int) (System.currentTimeMillis() % 100000);
        s.level = p.level(); s.dim = s.level.dimension().identifier().toString();
        // Dismounts before the anchor is read, so cx/cy/cz and the later lock teleports use the
        // player's own position.
        p.stopRiding();
        s.cx = p.getX(); s.cy = p.getY(); s.cz = p.getZ(); s.yaw = p.getYRot();
        double rad = Math.toRadians(s.yaw);
        // Yaw 0 gives facing (0, 1) and right (-1, 0); yaw 90 gives facing (-1, 0) and right (0,
        // -1).
        s.fx = -Math.sin(rad); s.fz = Math.cos(rad);   // facing (MC 3D azimuth frame)
        s.rx = -Math.cos(rad); s.rz = -Math.sin(rad);  // right
        // free headroom above the player: first non-air block 2..24 up
        int ceil = 24;
        // Checks the blocks from 2 to 24 above the anchor and stops at the first one that is not
        // air. If nothing is blocked, ceil stays 24.
        for (int k = 2; k <= 24; k++) {
            if (!s.level.getBlockState(BlockPos.containing(s.cx, s.cy + k, s.cz)).isAir()) {
                ceil = k; break;
            }
        }
        s.ceil = ceil;
        // widest unobstructed standoff (3-high corridor), 4..7 blocks
        s.d = 7;
        // Tries 7, 6.5, … down to 4 blocks ahead and keeps the first distance where all three
        // blocks from feet height up are air. If none is clear, d stays 7.
        for (double d = 7; d >= 4; d -= 0.5) {
            boolean clear = true;
            for (int k = 0; k < 3; k++) {
                if (!s.level.getBlockState(BlockPos.containing(
                        s.cx + s.fx * d, s.cy + k, s.cz + s.fz * d)).isAir()) clear = false;
            }
            if (clear) { s.d = d; break; }
        }
        // warden scale and rift height derive from the free headroom
        s.scale = Math.max(2.5, Math.min(5.4, (ceil - 2.5) / 2.9));
        s.wh = 2.9 * s.scale;
        s.rh = Math.max(5.0, Math.min(15.0, ceil - 2.5));
        // cur is set before the packet goes out, so the next server tick already advances this
        // show.
        cur = s;
        // hand the camera to the client
        JsonObject o = new JsonObject();
        // The client receives the anchor, yaw, warden distance, warden height, rift height and the
        // player's current pitch as one JSON object.
        o.addProperty("start", true);
        o.addProperty("x", s.cx); o.addProperty("y", s.cy); o.addProperty("z", s.cz);
        o.addProperty("yaw", s.yaw); o.addProperty("d", s.d);
        o.addProperty("wh", s.wh); o.addProperty("rh", s.rh);
        o.addProperty("pitch", p.getXRot());
        // Without the client channel, the show still runs on the server; only the camera hand-off
        // is skipped.
        if (ServerPlayNetworking.canSend(p, Cine.TYPE))
            ServerPlayNetworking.send(p, new Cine(o.toString()));
        AdminServer.LOG.info("CALRAREL: ETERNAL ceremony for {} (warden x{}, free height {})",
                s.name, String.format(Locale.ROOT, "%.1f", s.scale), ceil);
    }

    // ── glide carry ───────────────────────────────────────────────────

    private static void startGlide(MinecraftServer server, net.minecraft.server.level.ServerPlayer p) {
        // Saves the player's abilities, turns on flight, and stores a path from the player to the
        // spot. It sends the same path parameters to the client and plays launch effects.
        // tickGlide then follows the path each tick.
        Glide g = new Glide();
        g.player = p.getUUID();
        g.sx = p.getX(); g.sy = p.getY(); g.sz = p.getZ();
        g.ex = spot.x; g.ey = spot.y; g.ez = spot.z; g.yaw = spot.yaw;
        double dist = Math.sqrt(p.distanceToSqr(spot.x, spot.y, spot.z));
        // Cruise ticks are clamped to 100..360 at about 2 blocks per second, plus 40 for the
        // lift-off hold. 10 blocks gives 100+40 = 140 ticks; 60 blocks gives 600, clamped to 360,
        // plus 40 = 400.
        g.dur = (int) Math.max(100, Math.min(360, dist / 2.0 * 20)) + 40;   // ~2 b/s cruise + lift-off hold
        // Arc height is 12% of the distance, clamped to 1.6..4.0. 10 blocks gives 1.6, and 60
        // blocks gives 7.2, clamped to 4.0.
        g.arc = Math.max(1.6, Math.min(4.0, dist * 0.12));
        // The original flags are stored before being overwritten just below, so endGlide can
        // restore them.
        g.mayfly = p.getAbilities().mayfly; g.flying = p.getAbilities().flying;
        p.stopRiding();
        // Flight is granted for the carry, and onUpdateAbilities sends the changed abilities to
        // the client.
        p.getAbilities().mayfly = true; p.getAbilities().flying = true;
        p.onUpdateAbilities();
        glide = g;
        JsonObject o = new JsonObject();
        o.addProperty("glide", true);
        o.addProperty("sx", g.sx); o.addProperty("sy", g.sy); o.addProperty("sz", g.sz);
        o.addProperty("ex", g.ex); o.addProperty("ey", g.ey); o.addProperty("ez", g.ez);
        o.addProperty("arc", g.arc); o.addProperty("yaw", g.yaw);
        // The client gets the duration in seconds, the same unit glidePos works in.
        o.addProperty("dur", g.dur / 20.0);
        if (ServerPlayNetworking.canSend(p, Cine.TYPE))
            ServerPlayNetworking.send(p, new Cine(o.toString()));
        ServerLevel lv = p.level();
        Fx.sound(lv, g.sx, g.sy + 1, g.sz, "warp", 4, 0.8f);
        Fx.sound(lv, g.sx, g.sy + 1, g.sz, "rune_ring", 3, 0.8f);
        lv.sendParticles(Fx.STAR, true, true, g.sx, g.sy + 0.2, g.sz, 40, 0.6, 0.1, 0.6, 0.15);
        AdminServer.LOG.info("CALRAREL: {} is carried to the ceremony spot ({} blocks, {} s)",
                p.getGameProfile().name(), Math.round(dist), g.dur / 20);
    }

    /** Smooth eased progress with a short idle beat at launch. */
    static double glideK(double t, double dur) {
        double hold = 2.0;                                    // seconds on lift-off
        if (t < hold) return 0;
        double u = Math.max(0, Math.min(1, (t - hold) / Math.max(0.1, dur - hold)));
        return u * u * (3 - 2 * u);                           // smoothstep
    }

    /** World position at time t (seconds): eased start→end with an arched
     *  lift-off-and-land, plus a gentle hover at the beginning. */
    static double[] glidePos(double sx, double sy, double sz, double ex, double ey, double ez,
            double arc, double t, double dur) {
        // Horizontal position is a straight lerp by k. Height adds sin(π·k)·arc, which is the full
        // arc at k 0.5, plus a hover that eases up to 0.6 over the first 2 s while k is still 0,
        // then fades as (1−k) shrinks.
        double k = glideK(t, dur);
        double hop = Math.min(2.0, t) / 2.0;                  // 2 s hop to hover
        double pulse = hop * hop * (3 - 2 * hop);
        double hover = 0.6 * pulse * (1 - k);                 // fades as the arc takes over
        double y = sy + (ey - sy) * k + Math.sin(Math.PI * k) * arc + hover;
        return new double[] { sx + (ex - sx) * k, y, sz + (ez - sz) * k };
    }

    private static void tickGlide(MinecraftServer server) {
        Glide g = glide;
        // The player is looked up by UUID each tick. If they have gone or died, endGlide(null)
        // only clears the glide.
        net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(g.player);
        if (p == null || !p.isAlive()) { endGlide(p); return; }
        g.t++;
        // Ticks become seconds here, the same time base the client got from startGlide.
        double t = g.t / 20.0, dur = g.dur / 20.0;
        double[] pos = glidePos(g.sx, g.sy, g.sz, g.ex, g.ey, g.ez, g.arc, t, dur);
        // The server only teleports when the player is more than 2.5 blocks from the computed
        // point; smaller drift is left alone.
        if (p.distanceToSqr(pos[0], pos[1], pos[2]) > 2.5 * 2.5)
            p.connection.teleport(pos[0], pos[1], pos[2], p.getYRot(), p.getXRot());
        ServerLevel lv = p.level();
        // engine glow + gold dust from the player, soft cyan wake below
        if (g.t % 2 == 0) {
            lv.sendParticles(Fx.WISP, true, true, p.getX(), p.getY() + 0.1, p.getZ(),
                    2, 0.3, 0.05, 0.3, 0.01);
            lv.sendParticles(Fx.STAR, true, true, p.getX(), p.getY() + 0.9, p.getZ(),
                    1, 0.35, 0.5, 0.35, 0.01);
        }
        if (g.t % 5 == 0)
            lv.sendParticles(new DustParticleOptions(GOLD, 1.3f), true, true,
                    p.getX(), p.getY() + 0.05, p.getZ(), 6, 0.4, 0.02, 0.4, 0.0);
        if (g.t % 12 == 0) {
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6 + g.t * 0.1;
                lv.sendParticles(new DustParticleOptions(CYAN, 1.0f), true, true,
                        p.getX() + Math.cos(a) * 0.8, p.getY() - 0.05,
                        p.getZ() + Math.sin(a) * 0.8, 1, 0.0, 0., 0., 0.);
            }
        }
        // Tick 40 is where the 2 s hold ends and glideK starts to move.
        if (g.t == 40) Fx.sound(lv, p.getX(), p.getY(), p.getZ(), "beam", 3, 1.2f);  // thruster
        // Runes appear at the arrival point every 4 ticks for the whole glide.
        if (g.t % 4 == 0)
            lv.sendParticles(Fx.RUNE, true, true, g.ex, g.ey + 0.3, g.ez,
                    3, 1.2, 0.1, 1.2, 0.5);                  // runes gather at the arrival pad
        // On arrival, the player snaps to the spot with its stored yaw and pitch 0. endGlide runs
        // before start, so glide is null by the time start sets cur, and start anchors the show at
        // the spot.
        if (g.t >= g.dur) {
            p.connection.teleport(g.ex, g.ey, g.ez, g.yaw, 0);
            endGlide(p);
            Fx.sound(lv, g.ex, g.ey, g.ez, "step", 3, 1.2f);
            lv.sendParticles(Fx.STAR, true, true, g.ex, g.ey + 0.2, g.ez, 40, 0.5, 0.1, 0.5, 0.2);
            try {
                start(server, p);
            } catch (Exception e) {
                AdminServer.LOG.warn("Eternal ceremony failed to start: {}", e.toString());
                abort(server, "start error");
            }
        }
    }

    /**
     * Clears glide before anything else, so tick stops calling tickGlide even if restoring the
     * abilities fails.
     */
    private static void endGlide(net.minecraft.server.level.ServerPlayer p) {
        Glide g = glide; glide = null;
        if (p != null && g != null) {
            // The player keeps flight permission when they had it before or are now creative or
            // spectator. flying stays on only when it was on before and permission remains.
            p.getAbilities().mayfly = g.mayfly || p.isCreative() || p.isSpectator();
            p.getAbilities().flying = g.flying && p.getAbilities().mayfly;
            p.onUpdateAbilities();
            // Resets the fall distance so the drop from the glide does not turn into fall damage
            // afterwards.
            p.fallDistance = 0;
        }
        // mid-glide abort also tears down the lock the client was holding
        if (p != null && cur == null && ServerPlayNetworking.canSend(p, Cine.TYPE)
                && (p.isRemoved() || !p.isAlive()))
            ServerPlayNetworking.send(p, new Cine("{\"end\":true}"));
    }

    /**
     * Does nothing when no show is running. cur is cleared first, so tick and the damage handler
     * stop treating the player as part of a show while cleanup runs.
     */
    private static void abort(MinecraftServer server, String why) {
        Show s = cur; if (s == null) return;
        cur = null;
        AdminServer.LOG.info("CALRAREL: ETERNAL ceremony ended ({})", why);
        // The warden and the crystals are discarded directly, each guarded so one failure does not
        // stop the rest.
        try { if (s.warden != null && !s.warden.isRemoved()) s.warden.discard(); } catch (Exception ignored) {}
        try { for (EndCrystal c : s.crystals) if (!c.isRemoved()) c.discard(); } catch (Exception ignored) {}
        // Kills every display entity of this show by its aet_<n> tag; the warden and the crystals
        // carry the same tag.
        cmd(server, "kill @e[tag=aet_" + s.n + "]");
        net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(s.player);
        // Tells the client to release the camera, if the player is still online and the channel is
        // open.
        if (p != null && ServerPlayNetworking.canSend(p, Cine.TYPE))
            ServerPlayNetworking.send(p, new Cine("{\"end\":true}"));
    }

    /**
     * A glide, when present, takes the whole tick and the method returns before any show logic.
     * Otherwise the show advances by one real tick and by however many script ticks TIMELINE
     * allows.
     */
    private static void tick(MinecraftServer server) {
        if (glide != null) {
            try { tickGlide(server); }
            catch (Exception e) {
                // Any glide error ends the glide and sends the end packet, leaving the player
                // where they are.
                AdminServer.LOG.warn("Eternal glide error: {}", e.toString());
                net.minecraft.server.level.ServerPlayer p =
                        server.getPlayerList().getPlayer(glide.player);
                endGlide(p);
                if (p != null) ServerPlayNetworking.send(p, new Cine("{\"end\":true}"));
            }
            return;
        }
        Show s = cur; if (s == null) return;
        // real goes up before the frames run, so the first show tick sees real 1 and script(1) is
        // 0, meaning no frame yet.
        s.real++;
        net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(s.player);
        // A missing or dead player aborts the show, which removes its entities and clears cur.
        if (p == null || !p.isAlive()) { abort(server, "player gone"); return; }
        try {
            // keep the player rooted until the script reaches its end
            if (s.t <= 500) lock(p, s);
            // Real-tick beats run before the frames for this tick.
            extra(server, p, s);
            // Runs one frame for each script tick between the last one shown and the target. Every
            // TIMELINE segment has a slope below one, so this adds at most one frame per tick
            // until the tail, where it adds exactly one. At real 250 the target is 60 +
            // floor(90·90/180) = 105.
            int target = script(s.real);
            while (s.t < target) { s.t++; frame(server, p, s); }
        } catch (Exception e) {
            AdminServer.LOG.warn("Eternal ceremony error: {}", e.toString());
            abort(server, "error");
            return;
        }
        // The end packet and the anthem schedule fire only once, guarded by endSent.
        if (s.t >= LENGTH && !s.endSent) {
            s.endSent = true;
            // queue the anthem show, release the client camera
            AnthemShow.schedule(p, 20);
            if (ServerPlayNetworking.canSend(p, Cine.TYPE))
                ServerPlayNetworking.send(p, new Cine("{\"end\":true}"));
        }
        // The show stays live for 32 script ticks after LENGTH, so the late beats up to 530 (icon
        // and halo kills) still run before cur is cleared and any leftovers are killed.
        if (s.t >= LENGTH + 32) {
            cur = null;
            cmd(server, "kill @e[tag=aet_" + s.n + "]");     // any leftovers
        }
    }

    // ── timeline ──────────────────────────────────────────────────────
    // Real ticks map to script ticks through this piecewise-linear curve:
    // slow early beats, a quicker run into the reveal. {real, script}.
    static final int[][] TIMELINE = {
            {0,0},{160,60},{340,150},{520,250},{720,330},{900,440},{1040,530}};

    /**
     * Linear interpolation inside the segment that contains real, floored to whole ticks. 160
     * gives 60, 250 gives 105, 994 gives 500 and 1040 gives 530. At real 0 the first branch
     * returns 0.
     */
    static int script(int real) {
        for (int i = 1; i < TIMELINE.length; i++) {
            if (real <= TIMELINE[i][0]) {
                int[] a = TIMELINE[i-1], b = TIMELINE[i];
                return a[1] + (int) Math.floor((double)(real - a[0]) * (b[1]-a[1]) / (b[0]-a[0]));
            }
        }
        int[] last = TIMELINE[TIMELINE.length-1];
        // Past real 1040 the script runs one to one, so 1042 gives 532 = LENGTH+32.
        return last[1] + (real - last[0]);                   // tail past the last point
    }

    /** Beats driven by real ticks rather than the script clock. */
    private static void extra(MinecraftServer server, net.minecraft.server.level.ServerPlayer p, Show s) {
        // Uses real ticks, not script ticks. Real 420 is script 194, long after the warden spawns
        // at script 110 (real 260), and real 496 is script 236.
        int f = s.real;
        // opening darkness and a low warden rumble
        if (f == 2) cmd(server, at(s, s.cx, s.cy, s.cz) + "effect give @a[distance=..48] minecraft:darkness 5 0 true");
        if (f == 2) snd(s, s.cx, s.cy, s.cz, SoundEvents.WARDEN_NEARBY_CLOSE, 3f, 0.4f);
        double wx = s.cx + s.fx * s.d, wz = s.cz + s.fz * s.d;
        // the roar beat
        if (f == 420 && s.warden != null && !s.warden.isRemoved()) {
            s.warden.setPose(net.minecraft.world.entity.Pose.ROARING);
            my(s, wx, s.cy + 8, wz, "roar", 5, 1.0f);
            snd(s, wx, s.cy + 8, wz, SoundEvents.WARDEN_ROAR, 1.2f, 0.55f);
            screenFx(server, s, "#0B2329", 0, 0, 1.0d, 60);
        }
        // sculk souls pour from the roaring warden; a sonic boom at its throat
        if (f > 426 && f < 470 && f % 4 == 0 && s.warden != null) {
            double t = s.wh * 0.85;
            s.level.sendParticles(ParticleTypes.SCULK_SOUL, wx - s.fx * s.scale * 0.4, s.cy + s.wy + t, wz - s.fz * s.scale * 0.4, 6, 0.6, 0.4, 0.6, 0.08);
        }
        if (f == 430) s.level.sendParticles(ParticleTypes.SONIC_BOOM, wx - s.fx * s.scale * 0.6, s.cy + s.wh * 0.8, wz - s.fz * s.scale * 0.6, 1, 0.0, 0.0, 0.0, 0.0);
        // Real 496 is script 236, so the roar pose goes back to standing ten script ticks before
        // the sniff pose at 246. It only changes while the warden is still roaring.
        if (f == 496 && s.warden != null && !s.warden.isRemoved()
                && s.warden.getPose() == net.minecraft.world.entity.Pose.ROARING)
            s.warden.setPose(net.minecraft.world.entity.Pose.STANDING);
    }

    /** Send a client screen FX to other players on the level within 48 blocks. */
    private static void screenFx(MinecraftServer server, Show s, String color,
                                 int alpha, int flash, double shake, int shakeTicks) {
        // The JSON is built by hand, so color must not contain quotes or backslashes. alpha,
        // flash, shake and shakeTicks are written as plain numbers.
        String json = "{\"type\":\"screenfx\",\"color\":\"" + color
                + "\",\"alpha\":" + alpha + ",\"flash\":" + flash
                + ",\"shake\":" + shake + ",\"shakeTicks\":" + shakeTicks + "}";
        // Skips the ceremony player and sends only to players on the same level object within 48
        // blocks of the anchor.
        for (var p : server.getPlayerList().getPlayers())
            if (!p.getUUID().equals(s.player) && p.level() == s.level
                    && p.distanceToSqr(s.cx, s.cy, s.cz) < 48 * 48) event(p, json);
    }

    // ── magic circles (text_display rune wheels on the floor) ─────────

    /** Glyphs rendered in the alt font. */
    private static final String RUNES = "abcdefghijklmnopqrstuvwxyz";

    /**
     * All the text_display rune wheels: summoned at script ticks 6 and 30, grown, turned every 10
     * ticks, swelled at the surge and removed at 484.
     */
    private static void runeRings(MinecraftServer server, Show s, int f) {
        int[] COUNTS = {12, 20};
        double[] RADS = {3.2, 6.2};
        String[] COLORS = {"#6FFFE9", "#F2C46B"};
        // At 6 the inner ring gets 12 glyphs at radius 3.2 in cyan, and at 30 the outer ring gets
        // 20 glyphs at radius 6.2 in gold.
        if (f == 6 || f == 30) {                       // inner ring, then outer ring
            int ring = (f == 6) ? 0 : 1;
            for (int i = 0; i < COUNTS[ring]; i++) {
                double a = i * Math.PI * 2 / COUNTS[ring];
                double lx = Math.cos(a) * RADS[ring], lz = Math.sin(a) * RADS[ring];
                // The yaw follows the angle, so each glyph keeps the same orientation relative to
                // the centre. The pitch of -90 below lays the text flat.
                float yaw = (float) Math.toDegrees(a) - 90;
                // The glyph index is (i·7 + ring·3) mod 26. For example, inner glyph 1 uses index
                // 7 and outer glyph 0 uses index 3.
                String glyph = String.valueOf(RUNES
                        .charAt((i * 7 + ring * 3) % RUNES.length()));
                // Each glyph carries a ring tag (rune0/rune1) for scaling the whole wheel and a
                // per-glyph tag (rune0_3 and so on) for moving it alone. It starts at scale 0.01
                // so it can grow.
                cmd(server, at(s, s.cx + lx, s.cy + 0.03, s.cz + lz)
                        + "summon minecraft:text_display ~ ~ ~ {Tags:[\"calrarel_fx\",\"aet_" + s.n + "\",\"aet_"
                        + s.n + "_rune" + ring + "\",\"aet_" + s.n + "_rune" + ring + "_" + i + "\"]"
                        + ",Rotation:[" + f(yaw) + "f,-90f],billboard:\"fixed\",brightness:{sky:15,block:15},background:0,shadow:0b,see_through:0b,teleport_duration:10,text:{text:\""
                        + glyph + "\",font:\"minecraft:alt\",color:\"" + COLORS[ring] + "\"}," + tr(0, 0, 0, 0, 0.01, 0.01, 0.01) + "}");
            }
            if (ring == 0) my(s, s.cx, s.cy, s.cz, "rune_ring", 2, 0.9f);
        }
        // The inner wheel grows to scale 3.2 and the outer to 4.2, each over 20 ticks.
        if (f == 8) anim(server, s, "rune0", 20, tr(0, 0, 0, 0, 3.2, 3.2, 3.2));
        if (f == 32) anim(server, s, "rune1", 20, tr(0, 0, 0, 0, 4.2, 4.2, 4.2));
        // Every 10 script ticks between 20 and 460, each glyph is teleported to its angle plus a
        // spin. At f 100 the inner spin is 0.6 rad and the outer -0.35 rad, so the wheels turn in
        // opposite directions.
        if (f > 10 && f < 470 && f % 10 == 0) {        // the rings keep turning in opposite directions
            for (int ring = 0; ring < 2; ring++) {
                // The outer ring only exists from tick 30 and grows from 32, so it is skipped
                // before 34.
                if (ring == 1 && f < 34) continue;
                double spin = (ring == 0 ? 0.06 : -0.035) * (f / 10);
                for (int i = 0; i < COUNTS[ring]; i++) {
                    double a = i * Math.PI * 2 / COUNTS[ring] + spin;
                    double lx = Math.cos(a) * RADS[ring], lz = Math.sin(a) * RADS[ring];
                    cmd(server, "execute in " + s.dim + " run tp " + sel(s, "rune" + ring + "_" + i)
                            + " " + f(s.cx + lx) + " " + f(s.cy + 0.03) + " " + f(s.cz + lz)
                            + " " + f(Math.toDegrees(a) - 90) + " -90");
                }
            }
        }
        // the rings swell around the surge
        if (f == 300 || f == 310) for (int ring = 0; ring < 2; ring++)
            anim(server, s, "rune" + ring, 6, tr(0, 0, 0, 0, ring == 0 ? 4.5 : 5.6, ring == 0 ? 4.5 : 5.6, ring == 0 ? 4.5 : 5.6));
        // At 318 both wheels ease back to 3.2 and 4.2 over 20 ticks, after the swell at 300 and
        // 310 to 4.5 and 5.6.
        if (f == 318) { // settle back
            anim(server, s, "rune0", 20, tr(0, 0, 0, 0, 3.2, 3.2, 3.2));
            anim(server, s, "rune1", 20, tr(0, 0, 0, 0, 4.2, 4.2, 4.2));
        }
        // From 466 both wheels shrink over 16 ticks; they are killed at 484, after the shrink has
        // ended.
        if (f == 466) for (int ring = 0; ring < 2; ring++)   // the circles wind down …
            anim(server, s, "rune" + ring, 16, tr(0, 0, 0, 0, 0.01, 0.01, 0.01));
        if (f == 484) { cmd(server, "kill " + sel(s, "rune0")); cmd(server, "kill " + sel(s, "rune1")); }
    }

    /** Visual-only lightning bolt. */
    private static void lightning(Show s, double x, double y, double z) {
        // Creates a bolt marked visual-only and adds it at the given point. It carries only the
        // shared tag and not aet_<n>, so abort's kill does not select it. Errors are logged.
        try {
            LightningBolt b = EntityTypes.LIGHTNING_BOLT.create(s.level, EntitySpawnReason.COMMAND);
            if (b == null) return;
            b.setVisualOnly(true);
            b.snapTo(x, y, z);
            b.addTag("calrarel_fx");
            s.level.addFreshEntity(b);
        } catch (Exception e) { AdminServer.LOG.warn("Eternal lightning: {}", e.toString()); }
    }

    /** Root the player: teleport back to the anchor when drifting or rising,
     *  and cancel horizontal and upward motion. */
    private static void lock(net.minecraft.server.level.ServerPlayer p, Show s) {
        // A horizontal drift beyond 0.3 blocks (0.09 squared) or a rise of more than 0.6 above the
        // anchor teleports the player back. The teleport keeps the lower of the current and anchor
        // heights, so falling is not undone.
        double dx = p.getX() - s.cx, dz = p.getZ() - s.cz;
        if (dx * dx + dz * dz > 0.09 || p.getY() > s.cy + 0.6)
            p.connection.teleport(s.cx, Math.min(p.getY(), s.cy), s.cz, p.getYRot(), p.getXRot());
        // Horizontal velocity is zeroed and only downward vertical motion is kept.
        p.setDeltaMovement(0, Math.min(0.0, p.getDeltaMovement().y), 0);
    }

    // ── command + string helpers ──────────────────────────────────────

    private static void cmd(MinecraftServer server, String command) {
        // Runs the command from the server source with output suppressed, so nothing is echoed to
        // chat or the console. Exceptions are logged and then ignored.
        try {
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(), command);
        } catch (Exception e) { AdminServer.LOG.warn("Eternal command failed: {}", e.toString()); }
    }
    /**
     * Formats with three decimals and Locale.ROOT, so command numbers always use a dot whatever
     * the JVM locale is.
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.3f", v); }
    /**
     * The prefix makes the following command run in the show's dimension at the given point, so ~
     * ~ ~ in summon or tp resolves there.
     */
    private static String at(Show s, double x, double y, double z) {
        return "execute in " + s.dim + " positioned " + f(x) + " " + f(y) + " " + f(z) + " run ";
    }
    /**
     * With n 4242 and extra "heart", this gives Tags:["calrarel_fx","aet_4242","aet_4242_heart"].
     */
    private static String tags(Show s, String extra) {
        return "Tags:[\"" + TAG + "\",\"aet_" + s.n + "\",\"aet_" + s.n + "_" + extra + "\"]";
    }
    /**
     * Selects all entities carrying the specific tag of this show; for example, rune0 matches
     * every glyph of the inner wheel.
     */
    private static String sel(Show s, String tag) { return "@e[tag=aet_" + s.n + "_" + tag + "]"; }
    /**
     * Display transformation NBT: a left rotation of yaw radians about the Z axis, an identity
     * right rotation, then a translation and a per-axis scale.
     */
    private static String tr(double tx, double ty, double tz, double yaw, double sx, double sy, double sz) {
        return "transformation:{left_rotation:{angle:" + f(yaw) + "f,axis:[0f,0f,1f]},right_rotation:[0f,0f,0f,1f],translation:["
                + f(tx) + "f," + f(ty) + "f," + f(tz) + "f],scale:[" + f(sx) + "f," + f(sy) + "f," + f(sz) + "f]}";
    }

    // ── custom-model ornaments ────────────────────────────────────────

    /** Transformation spun around the Y axis with a uniform scale. */
    private static String trY(double tx, double ty, double tz, double yaw, double s) {
        // Like tr, but the left rotation turns about the Y axis and the scale is the same on all
        // three axes.
        return "transformation:{left_rotation:{angle:" + f(yaw)
                + "f,axis:[0f,1f,0f]},right_rotation:[0f,0f,0f,1f],translation:["
                + f(tx) + "f," + f(ty) + "f," + f(tz) + "f],scale:[" + f(s) + "f," + f(s) + "f," + f(s) + "f]}";
    }
    /** Display laid flat face-up, spun around Y and lifted by dy. */
    private static String trFlat(double dy, double yaw, double s) {
        // The right rotation of -1.5708 rad (−π/2) about X lays the model face-up; the left
        // rotation then spins it about Y by yaw, and it is lifted by dy.
        return "transformation:{left_rotation:{angle:" + f(yaw)
                + "f,axis:[0f,1f,0f]},right_rotation:{angle:-1.5708f,axis:[1f,0f,0f]},translation:[0f,"
                + f(dy) + "f,0f],scale:[" + f(s) + "f," + f(s) + "f," + f(s) + "f]}";
    }
    /**
     * Summons a paper item_display whose look comes from the item_model component. The display
     * gets the show's tags, its yaw and full brightness.
     */
    private static void fxItem(MinecraftServer sv, Show s, String tag, double x, double y, double z,
            String model, String bill, String extra) {
        // The model path gets the calrarel_sync:fx/ prefix, and extra follows a comma, so it must
        // be a non-empty NBT entry.
        cmd(sv, at(s, x, y, z) + "summon minecraft:item_display ~ ~ ~ {" + tags(s, tag)
                + ",billboard:\"" + bill + "\",Rotation:[" + f((float) s.yaw) + "f,0f],brightness:{sky:15,block:15},item_display:\"fixed\",view_range:4f,"
                + "item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_sync:fx/"
                + model + "\"}}," + extra + "}");
    }

    // ── seals, vortex, shockwave and halo ─────────────────────────────

    private static void seals(MinecraftServer server, Show s, int f) {
        // Floor seals, the vortex behind the rift, the shockwave discs at the surge and the halo,
        // each driven by fixed script ticks.
        double cx = s.cx, cy = s.cy, cz = s.cz;
        // two seals on the floor under the player, counter-rotating
        if (f == 10) {
            // The seals start at scale 0.01 slightly above the floor, at 0.11 and 0.13, so the two
            // planes do not sit at the same height.
            fxItem(server, s, "sealA", cx, cy + 0.11, cz, "seal_inner", "fixed", trFlat(0, 0, 0.01));
            fxItem(server, s, "sealB", cx, cy + 0.13, cz, "seal_outer", "fixed", trFlat(0, 0, 0.01));
        }
        // The inner seal swells to 8.5 from 306 to 317, around the surge, and is 5.6 otherwise.
        double innerScale = f >= 306 && f < 318 ? 8.5 : 5.6;
        double outerScale = 14.5;
        // Every 10 ticks from 12 to 462 the seals turn further: the inner by 0.035 rad per tick
        // and the outer by -0.018. The first move takes 40 or 60 ticks to grow in; later moves
        // take 10, the same as the cadence.
        if (f >= 12 && f < 466 && f % 10 == 2) {
            anim(server, s, "sealA", f == 12 ? 40 : 10, trFlat(0, f * 0.035, innerScale));
            anim(server, s, "sealB", f == 12 ? 60 : 10, trFlat(0, -f * 0.018, outerScale));
        }
        // The seals shrink over 16 and 18 ticks and are killed at 486, after both have finished.
        if (f == 466) {
            anim(server, s, "sealA", 16, trFlat(0, f * 0.035, 0.01));
            anim(server, s, "sealB", 18, trFlat(0, -f * 0.018, 0.01));
        }
        if (f == 486) { cmd(server, "kill " + sel(s, "sealA")); cmd(server, "kill " + sel(s, "sealB")); }
        // the vortex behind the rift
        double vx = cx + s.fx * (s.d + 2.0), vz = cz + s.fz * (s.d + 2.0);
        // The vortex is centred at half the rift height, 2 blocks behind the warden's distance.
        double vy = cy + s.rh * 0.5;
        if (f == 64) {
            fxItem(server, s, "vortex", vx, vy, vz, "vortex", "fixed", tr(0, 0, 0, 0, 0.01, 0.01, 0.01));
        }
        // Every 10 ticks from 66 to 436 the vortex turns -0.08 rad per tick about its Z axis,
        // scaled to 0.75·rh wide and tall and 0.2 deep.
        if (f >= 66 && f < 440 && f % 10 == 6) {
            anim(server, s, "vortex", f == 66 ? 50 : 10, tr(0, 0, 0, -f * 0.08d, s.rh * 0.75d, s.rh * 0.75d, 0.2d));
        }
        if (f == 440) anim(server, s, "vortex", 30, tr(0, 0, 0, -f * 0.08d, 0.01d, 0.01d, 0.01d));
        if (f == 476) cmd(server, "kill " + sel(s, "vortex"));
        // shockwave discs at the surge
        if (f == 310) fxItem(server, s, "shock1", cx, cy + 0.25, cz, "shock", "fixed", trFlat(0, 0, 0.5));
        // The middle disc faces the camera (center billboard) while the other two lie flat.
        if (f == 310) fxItem(server, s, "shock2", cx, cy + 1.2, cz, "shock", "center", tr(0, 0, 0, 0, 0.5, 0.5, 0.5));
        if (f == 310) fxItem(server, s, "shock3", cx, cy + 0.6, cz, "shock", "fixed", trFlat(0, 0.6, 0.3));
        // One tick after spawning, the discs expand over 12 to 22 ticks, to scales 38, 22 and 26,
        // and are killed at 330.
        if (f == 311) {
            anim(server, s, "shock1", 16, trFlat(0, 0.4d, 38d));
            anim(server, s, "shock2", 12, tr(0, 0, 0, 0, 22d, 22d, 22d));
            anim(server, s, "shock3", 22, trFlat(0, 1.2d, 26d));
        }
        if (f == 330) for (int k=1;k<=3;k++) cmd(server, "kill " + sel(s, "shock" + k));
        // the halo above the player
        double haloY = cy + 3.45;
        // The halo is spawned at 312 at 3.45 above the anchor, the same height as the icon, with a
        // translation of -0.2 on Z.
        if (f == 312) fxItem(server, s, "halo", cx, haloY, cz, "halo", "center", tr(0, 0, -0.2d, 0, 0.01, 0.01, 0.01));
        // Every 10 ticks it spins 0.05 rad per tick and pulses between 4.2 and 5.0 in width
        // through 4.6 + 0.4·sin(0.2·f).
        if (f >= 314 && f < 516 && f % 10 == 4) {
            anim(server, s, "halo", f == 314 ? 12 : 10, tr(0, 0, -0.2d, f * 0.05d, 4.6 + 0.4 * Math.sin(f * 0.2), 4.6 + 0.4 * Math.sin(f * 0.2), 0.1));
        }
        if (f == 516) anim(server, s, "halo", 12, tr(0, 0, -0.2d, f * 0.05d, 0.01d, 0.01d, 0.01d));
        if (f == 530) cmd(server, "kill " + sel(s, "halo"));
    }

    // ── sound, display and particle helpers ───────────────────────────
    private static void my(Show s, double l, double u, double r, String ev, float vol, float pitch) {
        // Forwards to Fx.sound with the show's level.
        Fx.sound(s.level, l, u, r, ev, vol, pitch);
    }
    /**
     * start_interpolation:0 makes the display interpolate from its current transformation to the
     * new one over dur ticks, starting at once.
     */
    private static void anim(MinecraftServer server, Show s, String tag, int dur, String tr) {
        cmd(server, "data merge entity " + sel(s, tag)
                + " {start_interpolation:0,interpolation_duration:" + dur + "," + tr + "}");
    }
    /**
     * tr and extra are joined directly, so extra must be empty or begin with a comma. model is the
     * full item_model id.
     */
    private static void item(MinecraftServer server, Show s, String tag, double l, double u, double r,
            String model, String billboard, String tr, String extra) {
        cmd(server, at(s, l, u, r) + "summon minecraft:item_display ~ ~ ~ {" + tags(s, tag)
                + ",billboard:\"" + billboard + "\",Rotation:[" + f((float) s.yaw) + "f,0f],brightness:{sky:15,block:15},item_display:\"fixed\",view_range:4f,"
                + "item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"" + model + "\"}}," + tr + extra + "}");
    }
    /**
     * glow adds full sky and block brightness, so the block renders lit whatever the light level
     * around it.
     */
    private static void block(MinecraftServer server, Show s, String tag, double l, double u, double r,
            String id, boolean glow, String tr) {
        cmd(server, at(s, l, u, r) + "summon minecraft:block_display ~ ~ ~ {" + tags(s, tag)
                + ",Rotation:[" + f((float) s.yaw) + "f,0f]," + (glow ? "brightness:{sky:15,block:15}," : "")
                + "block_state:{Name:\"" + id + "\"}," + tr + "}");
    }
    /**
     * A null player means the sound reaches every nearby listener, the ceremony player included.
     * Failures are ignored.
     */
    private static void snd(Show s, double l, double u, double r, SoundEvent ev, float vol, float pitch) {
        try { s.level.playSound(null, l, u, r, ev, SoundSource.PLAYERS, vol, pitch); }
        catch (Exception ignored) {}
    }
    /**
     * Overload for sound events held as registry holders.
     */
    private static void snd(Show s, double l, double u, double r, Holder<SoundEvent> ev, float vol, float pitch) {
        try { s.level.playSound(null, l, u, r, ev, SoundSource.PLAYERS, vol, pitch); }
        catch (Exception ignored) {}
    }
    /**
     * Sends from the server level with no force flag. The glide particles above call sendParticles
     * with the force arguments instead.
     */
    private static void pt(Show s, net.minecraft.core.particles.ParticleOptions p,
            double l, double u, double r, int count, double dl, double du, double dr, double speed) {
        s.level.sendParticles(p, l, u, r, count, dl, du, dr, speed);
    }
    /**
     * Blends each channel linearly and truncates. With t clamped to 0..1, mix(GOLD, CYAN, 0.5)
     * gives (176, 225, 170).
     */
    private static int mix(int a, int b, double t) {
        t = Math.max(0, Math.min(1, t));
        return ((int)(((a>>16)&255)*(1-t) + ((b>>16)&255)*t) << 16)
                | ((int)(((a>>8)&255)*(1-t) + ((b>>8)&255)*t) << 8)
                | (int)((a&255)*(1-t) + (b&255)*t);
    }
    /**
     * Smoothstep on a clamped input: 0 stays 0, 0.5 stays 0.5, 1 stays 1, and the slope is flat at
     * both ends.
     */
    private static double ease(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }
    /** Per-letter gold/cyan shimmer with a travelling white highlight, as a text component list. */
    private static String eternalText(String text, int f, boolean bold) {
        // Returns a JSON-style component list with one entry per code point, each with its own
        // colour, ready to drop into a text field.
        final int GOLD2 = 0xF2C46B, CYAN2 = 0x6FFFE9;
        StringBuilder sb = new StringBuilder("[");
        int[] cps = text.codePoints().toArray();
        // The highlight moves 0.6 letters per frame and wraps every length+12 frames' worth,
        // starting 4 letters before the text. For an 11-letter text at f 0 it sits at -4, off the
        // left edge.
        double wave = (f * 0.6) % (cps.length + 12) - 4;
        for (int i = 0; i < cps.length; i++) {
            // The base colour swings between gold and cyan with a phase offset of 0.55 per letter.
            int base = mix(GOLD2, CYAN2, 0.5 + 0.5 * Math.sin(f * 0.22 - i * 0.55));
            // The white blend is 0.8 at the highlight centre and falls by 0.36 per letter,
            // reaching 0 beyond about 2.2 letters away.
            double w = Math.max(0, 1 - Math.abs(wave - i) * 0.45) * 0.8;
            int c = mix(base, 0xFFFFFF, w);
            // Backslashes and quotes are escaped so the glyph cannot close the quoted text value.
            String ch = new String(Character.toChars(cps[i])).replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append(i > 0 ? "," : "").append("{text:\"").append(ch)
              .append("\",color:\"#").append(String.format(Locale.ROOT, "%06X", c))
              .append("\",bold:").append(bold).append("}");
        }
        return sb.append("]").toString();
    }

    // ── the warden (a real AI-less entity, repositioned every other frame) ──

    private static void spawnWarden(Show s) {
        // Creates an AI-less, invulnerable, silent warden with no gravity and no physics. It
        // stands at distance d in front of the player, turned toward them, scaled to s.scale and
        // in the emerging pose. The entity is added to the level only after all the setup below.
        Warden w = EntityTypes.WARDEN.create(s.level, EntitySpawnReason.COMMAND);
        if (w == null) return;
        double wx = s.cx + s.fx * s.d, wz = s.cz + s.fz * s.d;
        // Adding 180 to the player's yaw turns the warden back toward the player.
        float yaw = (float) s.yaw + 180;                     // facing the player
        w.snapTo(wx, s.cy, wz, yaw, 0);
        // With no AI, gravity or physics, the warden stays wherever placeWarden puts it.
        w.setNoAi(true); w.setInvulnerable(true); w.setSilent(true);
        w.setPersistenceRequired(); w.setNoGravity(true); w.noPhysics = true;
        w.addTag("calrarel_fx"); w.addTag("aet_" + s.n);
        w.setCustomName(Component.literal("Хранитель CALRAREL").withStyle(Style.EMPTY.withColor(CYAN)));
        w.setCustomNameVisible(false);
        var inst = w.getAttribute(Attributes.SCALE);
        // The SCALE attribute is set only when the warden has that attribute.
        if (inst != null) inst.setBaseValue(s.scale);
        // head and body face the player
        w.setYHeadRot(yaw); w.setYBodyRot(yaw);
        w.setPose(net.minecraft.world.entity.Pose.EMERGING);
        // aqua outline glow via a scoreboard team
        try {
            // Reuses the scoreboard team or creates it. The aqua team colour together with the
            // glowing tag gives the outline its colour.
            var sb = s.level.getServer().getScoreboard();
            var team = sb.getPlayerTeam("calrarel_eternal");
            if (team == null) team = sb.addPlayerTeam("calrarel_eternal");
            team.setColor(Optional.of(TeamColor.AQUA));
            sb.addPlayerToTeam(w.getScoreboardName(), team);
            w.setGlowingTag(true);
        } catch (Throwable e) { AdminServer.LOG.warn("Eternal glow: {}", e.toString()); }
        // the heart pulse: raise the client anger level (field looked up by
        // name, so a missing field only logs a warning)
        try {
            for (var fld : net.minecraft.world.entity.monster.warden.Warden.class.getDeclaredFields()) {
                if (fld.getName().equals("CLIENT_ANGER_LEVEL")) {
                    fld.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    var key = (EntityDataAccessor<Integer>) fld.get(null);
                    w.getEntityData().set(key, 150);
                }
            }
        } catch (Throwable e) { AdminServer.LOG.warn("Eternal heart pulse: {}", e.toString()); }
        // Added last, so the pose, team, scale and data values are in place when the entity first
        // appears.
        s.level.addFreshEntity(w);
        s.warden = w;
    }

    /** Park the warden where the cinematic wants it. */
    private static void placeWarden(Show s) {
        // Moves the removed-check and the placement into one place. frame calls this every other
        // frame so that wy and wPitch changes show up.
        Warden w = s.warden;
        if (w == null || w.isRemoved()) return;
        double wx = s.cx + s.fx * s.d, wz = s.cz + s.fz * s.d;
        float yaw = (float) s.yaw + 180f;
        w.snapTo(wx, s.cy + s.wy, wz, yaw, (float) s.wPitch);
        w.setYHeadRot(yaw); w.setYBodyRot(yaw); w.setXRot((float) s.wPitch);
    }

    // ── main frame pump ───────────────────────────────────────────────

    private static void frame(MinecraftServer server, Show s, net.minecraft.server.level.ServerPlayer pl) {
        // Overload with the argument order swapped; it forwards to the main frame.
        frame(server, pl, s);
    }
    private static void frame(MinecraftServer server, net.minecraft.server.level.ServerPlayer p, Show s) {
        // All beats keyed on the script tick t. Each beat is an equality or range test, so running
        // every frame in order, as tick does, triggers each one-shot beat exactly once.
        int t = s.t;
        double cx = s.cx, cy = s.cy, cz = s.cz;
        double wx = cx + s.fx * s.d, wz = cz + s.fz * s.d;
        double rx = cx + s.fx * (s.d + 2.2), rz = cz + s.fz * (s.d + 2.2);
        // The dust options are rebuilt every frame with fixed colours and sizes.
        var cyanDust = new DustParticleOptions(CYAN, 1.2f);
        var tealDust = new DustParticleOptions(TEAL, 0.8f);
        var goldDust = new DustParticleOptions(GOLD, 1.4f);
        var cyanBig = new DustParticleOptions(CYAN, 2.2f);
        var goldBig = new DustParticleOptions(GOLD, 2.2f);

        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        //  OPENING — the cavern wakes around the player.
        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        if (t == 1)  { my(s, cx, cy, cz, "awaken", 5, 1f); snd(s, cx,cy,cz, SoundEvents.WARDEN_NEARBY_CLOSEST, 2, 0.5f); snd(s, cx,cy,cz, SoundEvents.BEACON_AMBIENT, 3, 0.5f); snd(s, cx, cy, cz, net.minecraft.sounds.SoundEvents.AMBIENT_CAVE, 2, 0.5f); }
        // Tick 20 is also when columns builds the hidden column segments underground.
        if (t == 20)  {                                  // the cavern rouses
            snd(s, cx,cy,cz, SoundEvents.CONDUIT_AMBIENT, 3, 0.5f);
        }
        if (t == 30) snd(s, cx,cy,cz, SoundEvents.WARDEN_LISTENING_ANGRY, 3, 0.5f);
        if (t == 45) snd(s, cx,cy,cz, SoundEvents.BEACON_POWER_SELECT, 3, 0.5f);

        // From frame 1 to 469, the floor circle grows to radius 2.8 over the first 40 frames
        // through ease. It uses 8 spokes before frame 60 and 4 after.
        if (t >= 1 && t < 470) {
            // magic circle erupts at the player's feet
            double spread = 2.8 * ease(t / 40.0);
            int spokes = t < 60 ? 8 : 4;
            for (int i = 0; i < spokes; i++) {
                // The spokes turn 0.05 rad per frame.
                double a = t * 0.05 + i * Math.PI * 2 / spokes;
                pt(s, i % 2 == 0 ? cyanDust : tealDust, cx + Math.cos(a) * spread, cy + 0.08, cz + Math.sin(a) * spread, 1, 0, 0, 0, 0);
            }
            if (t % 2 == 0) pt(s, Fx.RUNE, cx, cy + 0.3, cz, 3, spread * 0.6, 0.05, spread * 0.6, 0.6);
            if (t % 3 == 0) {
                double a = t * 0.11;
                pt(s, Fx.RUNE, cx + Math.cos(a) * spread, cy + 0.15, cz + Math.sin(a) * spread, 1, 0.05, 0.4, 0.05, 0.3);
            }
            if (t == 12 || t == 40) my(s, cx, cy, cz, "rune_ring", 3, t == 12 ? 0.8f : 1.0f);
            if (t % 4 == 0) pt(s, Fx.EMBER, cx, cy + 1.2, cz, 1, 3.5, 1.2, 3.5, 0);
            if (t % 5 == 0) pt(s, ParticleTypes.SCULK_CHARGE_POP, cx, cy + 0.15, cz, 2, spread * 0.5, 0, spread * 0.5, 0.01);
            // teal motes stream outward from the player along six spokes
            if (t < 120) {
                for (int i = 0; i < 6; i++) {
                    double ang = Math.toRadians(s.yaw) + i * Math.PI / 3.0;
                    double dist = (t * 0.25 + i * 1.7) % 9.0;
                    pt(s, tealDust, cx + (-Math.sin(ang)) * (1 + dist), cy + 0.05, cz + (Math.cos(ang)) * (1 + dist), 1, 0, 0, 0, 0);
                }
                if (t % 3 == 0) pt(s, net.minecraft.core.particles.ParticleTypes.GLOW, cx, cy + 1.5, cz, 1, 3.0, 1.5, 3.0, 0.01);
            }
        }

        // columns, rune circles and floor seals run on their own schedules
        columns(server, s, t);
        // Sub-schedules run in the same frame and read the same t, so their tick numbers line up
        // with the beats here.
        runeRings(server, s, t);
        seals(server, s, t);

        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        //  CLIMAX 1 — the rift opens and the warden emerges.
        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        if (t == 60) screenFx(server, s, "#1FC8BE", 60, 10, 0.5d, 30);
        // The rift sits 2.2 blocks beyond the warden's distance on the facing line.
        if (t == 60) {
            my(s, rx, cy + 4, rz, "rift_open", 5, 1);
            my(s, rx, cy + 4, rz, "warp", 4, 0.8f);
            snd(s, rx, cy + 4, rz, SoundEvents.SCULK_SHRIEKER_SHRIEK, 3, 0.6f);
            snd(s, rx, cy + 4, rz, SoundEvents.ELDER_GUARDIAN_CURSE, 1.2f, 0.5f);
            snd(s, rx, cy + 4, rz, SoundEvents.WARDEN_SONIC_CHARGE, 2, 0.55f);
            snd(s, cx, cy, cz, SoundEvents.BEACON_ACTIVATE, 3, 0.6f);
            // the rift: light-blue glass with a sea-lantern core
            block(server, s, "rift", rx, cy, rz, "minecraft:light_blue_stained_glass", true,
                    tr(-0.05, 0, -0.05, 0, 0.1, 0.01, 0.1));
            // Both rift displays start at height 0.01 and are stretched to rh at tick 62.
            block(server, s, "riftc", rx, cy, rz, "minecraft:sea_lantern", true,
                    tr(-0.03, 0, -0.03, 0, 0.06, 0.01, 0.06));
            // sculk shards around the tear
            for (int i = 0; i < 8; i++) {
                // Shards alternate left and right of the rift, 1.5 to 1.8 blocks to the side.
                // Their heights step up evenly; with rh 15, shard i sits at 1.2 + i·1.5625.
                double off = (i % 2 == 0 ? 1 : -1) * (1.5 + (i % 3) * 0.15);
                double hh = 1.2 + i * ((s.rh - 2.5) / 8.0);
                block(server, s, "shard", rx + s.rx * off, cy + hh, rz + s.rz * off,
                        i % 3 == 0 ? "minecraft:sculk_catalyst" : "minecraft:sculk", false,
                        tr(-0.2, -0.2, -0.2, 0.785, 0.01, 0.01, 0.01));
            }
        }
        // Over 70 ticks the glass grows to 3.2 wide and rh tall and the core to 0.7 wide, and over
        // 50 ticks the shards grow to 0.5.
        if (t == 62) {
            anim(server, s, "rift", 70, tr(-1.6, 0, -0.08, 0, 3.2, s.rh, 0.16));
            anim(server, s, "riftc", 70, tr(-0.35, 0, -0.05, 0, 0.7, s.rh, 0.1));
            anim(server, s, "shard", 50, tr(-0.25, -0.25, -0.25, 0.785, 0.5, 0.5, 0.5));
        }
        // the call from the tear
        if (t == 90) {
            my(s, rx, cy + 6, rz, "call", 5, 1f);
            snd(s, rx, cy + 4, rz, SoundEvents.WARDEN_AGITATED, 1.5f, 0.5f);
        }
        if (t == 110) snd(s, rx, cy + 4, rz, SoundEvents.WARDEN_NEARBY_CLOSER, 3, 0.5f);
        // the rift breathes souls and cyan dust while open
        if (t >= 60 && t < 445) {
            // Over 70 frames the rift's particle column eases from nothing up to its full height
            // rh.
            double h = s.rh * ease((t - 60) / 70.0);
            if (t % 2 == 0) {
                pt(s, ParticleTypes.SCULK_SOUL, rx, cy + h * 0.5, rz, 2, 0.6, h * 0.35, 0.6, 0.03);
            }
            // Math.random scatters the cyan dust somewhere up the current column each time.
            if (t % 3 == 0) pt(s, cyanDust, rx, cy + h * Math.random(), rz, 2, 0.8, 0.1, 0.8, 0);
            if (t < 140 && t % 4 == 0) pt(s, ParticleTypes.SOUL, rx, cy + h * 0.6, rz, 3, 0.5, h * 0.3, 0.5, 0.05);
        }
        // the warden steps out
        if (t == 110) {
            // The warden appears at frame 110, with wy and wPitch reset so it starts level on the
            // ground.
            my(s, wx, cy, wz, "step", 5, 0.8f);
            my(s, wx, cy, wz, "ground", 5, 0.8f);
            spawnWarden(s);
            // start on the ground, level
            s.wy = 0; s.wPitch = 0;
            snd(s, wx, cy, wz, SoundEvents.WARDEN_EMERGE, 4, 0.7f);
            snd(s, wx, cy, wz, SoundEvents.WARDEN_DIG, 3, 0.5f);
        }
        // Only while a warden exists; after 486 it is null and these effects stop.
        if (s.warden != null && !s.warden.isRemoved()) {
            if (t % 2 == 0) placeWarden(s);
            // souls at both sides of the head, cyan dust just below it
            if (t > 140 && t < 440 && t % 3 == 0) {
                // Head height includes wy, so the soul particles follow the slam and the rise.
                double hy = s.cy + s.wy + s.wh;
                pt(s, ParticleTypes.SCULK_SOUL, wx + s.rx * s.scale * 0.45, hy - s.scale * 0.6, wz + s.rz * s.scale * 0.45, 1, 0.3, 0.3, 0.3, 0.02);
                pt(s, ParticleTypes.SCULK_SOUL, wx - s.rx * s.scale * 0.45, hy - s.scale * 0.6, wz - s.rz * s.scale * 0.45, 1, 0.3, 0.3, 0.3, 0.02);
                pt(s, cyanDust, wx, hy - s.scale * 0.15, wz, 2, s.scale * 0.35, 0.2, s.scale * 0.35, 0);
            }
        }

        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        //  PULSE — heartbeats, the sniff, and the heart carried from the
        //  warden's chest to the player.
        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        if (t == 200 || t == 216 || t == 232 || t == 250 || t == 268 || t == 286) {
            // Six beats between 200 and 286, heard at the warden and, more quietly, at the player,
            // with cyan bursts at the warden's chest.
            my(s, wx, cy + 6, wz, "heartbeat", 5, 1f);
            my(s, wx, cy + 6, wz, "heart_real", 3, 0.9f);
            my(s, cx, cy, cz, "heartbeat", 2.5f, 0.95f);
            double hhh = s.cy + s.wy + s.wh * 0.6;
            pt(s, cyanBig, wx - s.fx * s.scale * 0.35, hhh, wz - s.fz * s.scale * 0.35, 12, 0.4, 0.4, 0.4, 0);
        }
        // Breath sounds are only played while a warden reference exists.
        if ((t == 168 || t == 214 || t == 352 || t == 380) && s.warden != null) {
            my(s, wx, cy + s.wh * 0.8, wz, "breath", 4, t > 300 ? 0.85f : 1f);
        }
        // the sniff: the warden's head tilts down ~30°
        if (t == 246) {
            // The sniff pose starts at 246, the same tick the heart appears and the crystal beams
            // switch off.
            if (s.warden != null) s.warden.setPose(net.minecraft.world.entity.Pose.SNIFFING);
            snd(s, wx, cy + 6, wz, SoundEvents.WARDEN_SNIFF, 3, 0.5f);
        }
        // Eases the head down from 0 to 30° over 30 frames and holds it until 300; the slam at 318
        // starts again from 30.
        if (t >= 246 && t < 300) s.wPitch = 30 * ease((t - 246) / 30.0);
        // the heart rises from the warden's chest
        double hy = s.cy + s.wh * 0.55;
        // bx,bz is just in front of the warden's chest; mx,mz is 45% of the way from the player to
        // the warden.
        double bx = wx - s.fx * s.scale * 0.45, bz = wz - s.fz * s.scale * 0.45;
        double mx = cx + s.fx * s.d * 0.45, mz = cz + s.fz * s.d * 0.45;
        // The docking height is capped at 4.2 above the anchor and at 2 below the ceiling; a
        // ceiling at 5 docks it at 3.0.
        double heartHeight = s.cy + Math.min(4.2, s.ceil - 2.0);
        // The heart spawns at the chest with teleport_duration 28, so the tp at 260 glides it to
        // the midpoint over 28 ticks.
        if (t == 246) {
            snd(s, bx, hy, bz, SoundEvents.CONDUIT_ACTIVATE, 3, 0.6f);
            snd(s, bx, hy, bz, SoundEvents.BEACON_POWER_SELECT, 3, 0.7f);
            pt(s, ParticleTypes.END_ROD, bx, hy, bz, 40, 0.3, 0.3, 0.3, 0.12);
            pt(s, cyanBig, bx, hy, bz, 30, 0.8, 0.8, 0.8, 0);
            my(s, bx, hy, bz, "heart_rise", 4, 1f);
            item(server, s, "heart", bx, hy, bz, "calrarel_sync:fx/heart3d", "fixed",
                    trY(0,0,0,0, 0.01), ",teleport_duration:28,glow_color_override:7340009");
            // The data merge sets item_display to fixed once more after the summon.
            cmd(server, "data merge entity " + sel(s, "heart") + " {item_display:\"fixed\"}");
        }
        // From 248 the heart is shown at scale 2.4; 290 raises it to 3.0 and 296 lowers it to 2.2,
        // each applied by the next 6-tick spin update.
        if (t == 248) s.heartScale = 2.4;
        // Every 6 frames until 306 the heart spins, at 0.13 rad per script tick, at the current
        // heartScale.
        if (t >= 248 && t < 310 && t % 6 == 0) anim(server, s, "heart", 6, trY(0,0,0, t * 0.13d, s.heartScale));
        // the heart docks midway between the warden and the player
        if (t > 262 && t < 300 && t % 3 == 0) pt(s, Fx.WISP, mx, heartHeight, mz, 2, 0.8, 0.8, 0.8, 0.02);
        // One tp is enough here; teleport_duration makes the client animate the move.
        if (t == 260) cmd(server, at(s, mx, heartHeight, mz) + "tp " + sel(s, "heart") + " ~ ~ ~");
        if (t >= 260 && t < 300 && t % 2 == 0) pt(s, ParticleTypes.END_ROD, mx, heartHeight, mz, 1, 0.4, 0.4, 0.4, 0.02);
        // two rings orbit the docked heart
        if (t >= 262 && t < 300) {
            // One ring of four dots orbits in the plane across the player's view, using rx/rz with
            // y; the other orbits flat around the heart and bobs 0.3.
            for (int ring = 0; ring < 2; ring++) for (int i = 0; i < 4; i++) {
                double a = t * (ring == 0 ? 0.25 : -0.32) + i * Math.PI / 2;
                double rr = 1.4 + ring * 0.5;
                if (ring == 0) {
                    pt(s, i % 2 == 0 ? cyanDust : goldDust, mx + s.rx * Math.cos(a) * rr, heartHeight + Math.sin(a) * rr, mz + s.rz * Math.cos(a) * rr, 1, 0, 0, 0, 0);
                } else {
                    pt(s, i % 2 == 0 ? goldDust : cyanDust, mx + Math.cos(a) * rr, heartHeight + Math.sin(a * 2) * 0.3, mz + Math.sin(a) * rr, 1, 0, 0, 0, 0);
                }
            }
        }
        // the heart swells, then settles and flies to the player
        if (t == 290) { snd(s, mx, heartHeight, mz, SoundEvents.BELL_RESONATE, 3, 0.5f); s.heartScale = 3.0; }
        // Shortening teleport_duration to 9 makes the tp at 300 reach the player in 9 ticks.
        if (t == 296) { s.heartScale = 2.2; cmd(server, "data merge entity " + sel(s, "heart") + " {teleport_duration:9}"); }
        // The sniff pose ends and the heart is sent to 1.2 above the anchor.
        if (t == 300) {
            if (s.warden != null) s.warden.setPose(net.minecraft.world.entity.Pose.STANDING);   // the sniff ends
            snd(s, cx, cy, cz, SoundEvents.WARDEN_SONIC_CHARGE, 3, 1.4f);
            cmd(server, at(s, cx, cy + 1.2, cz) + "tp " + sel(s, "heart") + " ~ ~ ~");
        }
        // Frames 301 to 309 draw a trail that starts 2.7 blocks ahead and 2.25 up and closes in on
        // the player as t reaches 310.
        if (t > 300 && t < 310) pt(s, cyanDust, cx + s.fx * (310 - t) * 0.3, cy + 1.3 + (310 - t) * 0.25, cz + s.fz * (310 - t) * 0.3, 3, 0.15, 0.15, 0.15, 0);
        // The surge: the heart is removed and the burst, screen flash and pillar happen together.
        // Other schedules also key on 310: the shocks, the beams and the rune swell.
        if (t == 310) {
            my(s, cx, cy, cz, "impact", 6, 1f);
            my(s, cx, cy, cz, "beam", 4, 1f);
            pt(s, Fx.STAR, cx, cy + 1.6, cz, 80, 0.2, 0.2, 0.2, 0.35);
            pt(s, Fx.WISP, cx, cy + 1.2, cz, 40, 1.5, 1.0, 1.5, 0.1);
            cmd(server, "kill " + sel(s, "heart"));
            screenFx(server, s, "#BFFFF6", 170, 18, 2.2d, 28);
            snd(s, cx, cy, cz, SoundEvents.BEACON_ACTIVATE, 3, 1.2f);
            // the burst at the player
            pt(s, ParticleTypes.END_ROD, cx, cy + 1.2, cz, 120, 0.1, 0.1, 0.1, 0.45);
            pt(s, ParticleTypes.TOTEM_OF_UNDYING, cx, cy + 1.2, cz, 80, 0.3, 0.5, 0.3, 0.7);
            pt(s, goldBig, cx, cy + 1.2, cz, 60, 1.2, 1.2, 1.2, 0);
            pt(s, ParticleTypes.SONIC_BOOM, cx, cy + 1.2, cz, 1, 0, 0, 0, 0);
            // light pillar: white core and a wider light-blue shell, up to the ceiling
            double pillarH = Math.min(14, s.ceil - 0.5);
            // Both pillar blocks start at scale 0.1 centred on the anchor and stretch up to
            // pillarH, at most 14 and 0.5 below the ceiling.
            block(server, s, "pillar", cx, cy, cz, "minecraft:white_stained_glass", true,
                    tr(-0.05, 0, -0.05, 0, 0.1, 0.1, 0.1));
            block(server, s, "pillar2", cx, cy, cz, "minecraft:light_blue_stained_glass", true,
                    tr(-0.05, 0, -0.05, 0, 0.1, 0.1, 0.1));
            // A merge is issued right after the summon, and tick 311 repeats it through anim.
            cmd(server, "data merge entity " + sel(s, "pillar")
                    + " {start_interpolation:0,interpolation_duration:5,"
                    + tr(-0.45, 0, -0.45, 0, 0.9, pillarH, 0.9) + "}");
        }
        // The outer shell grows wider, to 1.6, and 90% as tall as the core.
        if (t == 311) {
            double pillarH = Math.min(14, s.ceil - 0.5);
            anim(server, s, "pillar", 5, tr(-0.45, 0, -0.45, 0, 0.9, pillarH, 0.9));
            anim(server, s, "pillar2", 6, tr(-0.8, 0, -0.8, 0, 1.6, pillarH * 0.9, 1.6));
        }
        // Over 20 ticks the core thins to 0.04 and the shell drops to 0.5 tall; both are killed at
        // 352.
        if (t == 330) {                         // the pillar thins out
            anim(server, s, "pillar", 20, tr(-0.02, 0, -0.02, 0, 0.04, Math.min(14, s.ceil - 0.5), 0.04));
            anim(server, s, "pillar2", 18, tr(-0.02, 0, -0.02, 0, 0.04, 0.5, 0.04));
        }
        if (t == 352) { cmd(server, "kill " + sel(s, "pillar")); cmd(server, "kill " + sel(s, "pillar2")); }
        // shockwave: three expanding light rings from the player
        if (t > 310 && t < 345) {
            // Three waves start 5 ticks apart, and each lives for 23 ticks. At t 320 their radii
            // are 6.3, 3.55 and 0.8, each 0.35 higher than the one before.
            for (int w = 0; w < 3; w++) {
                // A negative age means the wave has not started yet; an age over 22 means it has
                // ended.
                int age = t - 310 - w * 5;
                if (age >= 0 && age <= 22) {
                    double rr = 0.8 + age * 0.55;
                    int n = 16;
                    for (int i = 0; i < n; i++) {
                        double a = i * Math.PI * 2 / n + w;
                        pt(s, (i + w) % 2 == 0 ? cyanBig : goldBig, cx + Math.cos(a) * rr, cy + 0.2 + w * 0.35, cz + Math.sin(a) * rr, 1, 0, 0, 0, 0);
                    }
                }
            }
            // Until 334, a column of end rods and gold dust rises above the player.
            if (t < 335 && t % 2 == 0) pt(s, ParticleTypes.END_ROD, cx, cy + 3, cz, 6, 0.3, 3, 0.3, 0.03);
            if (t < 335 && t % 2 == 0) pt(s, goldDust, cx, cy + 2, cz, 6, 1.5, 2, 1.5, 0);
        }
        // The slam beat sounds at 322, and its motion runs over frames 318 to 341 below.
        if (t == 322) {                          // slam: the warden sinks and tilts forward
            my(s, wx, cy, wz, "step", 5, 0.7f);
            snd(s, wx, cy, wz, SoundEvents.WARDEN_STEP, 4, 0.5f);
            snd(s, wx, cy, wz, SoundEvents.WARDEN_ATTACK_IMPACT, 2, 0.5f);
        }
        // Over 24 frames the warden sinks to -17% of its height and its pitch goes from 30 to 50.
        if (t >= 318 && t < 342) {
            double k = ease((t - 318) / 24.0);
            // With wh 7.5, the warden sinks by up to 1.275 blocks.
            s.wy = -s.wh * 0.17 * k;                 // lower ~17 % of height on impact
            s.wPitch = 30 + 20 * k;
        }
        if (t == 342) {
            my(s, wx, cy, wz, "step", 5, 0.6f);
            snd(s, wx, cy, wz, SoundEvents.WARDEN_STEP, 4, 0.4f);
            pt(s, ParticleTypes.SCULK_CHARGE_POP, wx, cy + 0.2, wz, 30, s.scale * 0.5, 0.1, s.scale * 0.5, 0.05);
        }

        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        //  CLIMAX 2 — wings, crown, icon, title and name.
        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        double crownY = cy + 2.3;
        // dust spirals in to where the crown will appear
        if (t >= 336 && t < 356) {
            // From 336 to 355 the spiral radius shrinks from 2.7 to 0.3 and falls toward the crown
            // height.
            double rr = 2.4 * (1 - ease((t - 336) / 20.0)) + 0.3;
            for (int i = 0; i < 6; i++) {
                double a = t * 0.3 + i * Math.PI / 3;
                pt(s, i % 2 == 0 ? goldDust : cyanDust, cx + Math.cos(a) * rr, crownY + (356 - t) * 0.03, cz + Math.sin(a) * rr, 1, 0, 0, 0, 0);
            }
        }
        // The four wings spawn tiny (grow 0.05) at 340 and open to full size over 14 ticks from
        // 342.
        if (t == 340) {
            snd(s, cx, cy, cz, SoundEvents.ENDER_DRAGON_FLAP, 2.5f, 0.7f);
            for (int k = 0; k < 4; k++) wing(server, s, k, true);
        }
        // grow=false here sends the data merge to full size rather than summoning again.
        if (t == 342) for (int k = 0; k < 4; k++) wing(server, s, k, false);
        // the crown appears above the player
        if (t == 356) {
            // The crown spawns at 2.3 above the anchor at scale 0.01; the spin from 358 sets it to
            // 1.25.
            snd(s, cx, cy, cz, SoundEvents.PLAYER_LEVELUP, 2, 0.5f);
            snd(s, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_CHIME, 3, 0.6f);
            snd(s, cx, cy, cz, SoundEvents.BELL_BLOCK, 2, 0.7f);
            my(s, cx, cy, cz, "crown", 4, 1f);
            my(s, cx, cy + 2, cz, "ice", 3, 1.1f);
            item(server, s, "crown", cx, crownY, cz, "calrarel_sync:fx/crown3d", "fixed",
                    trY(0,0,0,0, 0.01), ",glow_color_override:15909995");
            cmd(server, "data merge entity " + sel(s, "crown") + " {item_display:\"fixed\"}");
            pt(s, goldBig, cx, crownY, cz, 25, 0.4, 0.2, 0.4, 0);
        }
        // Every 6 frames until 452 the crown spins, 0.1 rad per script tick.
        if (t >= 358 && t < 458 && t % 6 == 0) anim(server, s, "crown", 6, trY(0,0,0, t * 0.1, 1.25));
        if (t >= 358 && t < 450 && t % 4 == 0) pt(s, Fx.STAR, cx, crownY + 0.2, cz, 1, 0.4, 0.15, 0.4, 0.01);
        // A gold flash for onlookers, 6 ticks after the crown appears.
        if (t == 362) screenFx(server, s, "#FFE3A0", 110, 14, 0.6d, 12);
        // the eternal icon above the player
        double iconY = cy + 3.45;
        // The icon uses item_display gui and a center billboard, so it always faces the viewer. It
        // shares its height with the halo.
        if (t == 312) {
            snd(s, cx, cy, cz, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 3, 0.8f);   // achievement chime
            snd(s, cx, cy, cz, SoundEvents.AMETHYST_CLUSTER_BREAK, 3, 0.5f);
            cmd(server, at(s, cx, iconY, cz) + "summon minecraft:item_display ~ ~ ~ {" + tags(s, "icon")
                    + ",billboard:\"center\",brightness:{sky:15,block:15},item_display:\"gui\",view_range:4f,"
                    + "item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_sync:fx/eternal_icon\"}},"
                    + tr(0, 0, 0, 0, 0.01, 0.01, 0.01) + "}");
            pt(s, ParticleTypes.END_ROD, cx, iconY, cz, 70, 0.1, 0.1, 0.1, 0.32);
            pt(s, ParticleTypes.TOTEM_OF_UNDYING, cx, iconY, cz, 50, 0.2, 0.2, 0.2, 0.55);
            pt(s, cyanBig, cx, iconY, cz, 30, 0.7, 0.7, 0.7, 0);
        }
        // The icon pops to 2.6 over 7 ticks, then settles to 2.0 over 16 ticks.
        if (t == 314) anim(server, s, "icon", 7, tr(0, 0, 0, 0, 2.6, 2.6, 2.6));
        if (t == 322) anim(server, s, "icon", 16, tr(0, 0, 0, 0, 2.0, 2.0, 2.0));
        // Every 6 frames until 516, dust gathers at the icon, alternating gold and cyan every 6.
        if (t >= 322 && t < 520 && t % 6 == 0) pt(s, t % 12 == 0 ? goldDust : cyanDust, cx, iconY, cz, 3, 0.55, 0.55, 0.55, 0);
        // The title, subtitle and timing go to players within 64 blocks whose name is not the
        // ceremony player's.
        if (t == 320) {
            // title for nearby onlookers (not the ceremony player)
            String who = s.name;
            // Fade-in 10, stay 70 and fade-out 20 ticks.
            cmd(server, at(s, cx, cy, cz) + "title @a[distance=..64,name=!" + who + "] times 10 70 20");
            cmd(server, at(s, cx, cy, cz) + "title @a[distance=..64,name=!" + who + "] subtitle [{text:\"" + who
                    + " — \",color:\"#E9FBF8\"},{text:\"Страж CALRAREL\",color:\"#6FFFE9\",bold:true}]");
            cmd(server, at(s, cx, cy, cz) + "title @a[distance=..64,name=!" + who + "] title "
                    + "[{text:\"✦ ВЕЧНОЕ ✦\",color:\"#F2C46B\",bold:true}]");
        }
        // The rarity line spawns at 4.3 up and the name plate at 4.62 up, both at scale 0.01. They
        // grow at 318 and 326.
        if (t == 316) { // the rarity line, gently animated
            cmd(server, at(s, cx, cy + 4.3, cz) + "summon minecraft:text_display ~ ~ ~ {" + tags(s, "rar")
                    + ",billboard:\"center\",brightness:{sky:15,block:15},background:0,shadow:1b,alignment:\"center\",line_width:400,"
                    + "text:" + eternalText("✦ ВЕЧНОЕ ✦", t, true)
                    + "," + tr(0, 0, 0, 0, 0.01, 0.01, 0.01) + "}");
        }
        if (t == 318) anim(server, s, "rar", 8, tr(0, 0, 0, 0, 1.1, 1.1, 1.1));
        // The name plate also sends the chat line to the whole server through broadcast, exactly
        // once since this frame runs once.
        if (t == 324) { // the title name on a dark plate
            cmd(server, at(s, cx, cy + 4.62, cz) + "summon minecraft:text_display ~ ~ ~ {" + tags(s, "name")
                    + ",billboard:\"center\",brightness:{sky:15,block:15},background:1426063360,shadow:1b,alignment:\"center\",line_width:400,"
                    + "text:" + eternalText("СТРАЖ CALRAREL", t, true)
                    + "," + tr(0, 0, 0, 0, 0.01, 0.01, 0.01) + "}");
            snd(s, cx, cy, cz, SoundEvents.PLAYER_LEVELUP, 2, 0.9f);
            // Goes to every player on the server, including the ceremony player.
            broadcast(server, s);
        }
        if (t == 326) anim(server, s, "name", 10, tr(0, 0, 0, 0, 1.45, 1.45, 1.45));
        // Every 3 frames from 318 to 519 both texts are rebuilt with eternalText for the current
        // t, which moves the shimmer. The name only starts at 326, after it has grown.
        if (t >= 318 && t < 520 && t % 3 == 0) {
            // the texts shimmer letter by letter
            cmd(server, "data merge entity " + sel(s, "rar") + " {text:" + eternalText("✦ ВЕЧНОЕ ✦", t, true) + "}");
            if (t >= 326) cmd(server, "data merge entity " + sel(s, "name") + " {text:" + eternalText("СТРАЖ CALRAREL", t, true) + "}");
        }
        // Until 449, gold dust stays on the crown while souls and cyan dust drift behind the
        // player.
        if (t >= 356 && t < 450 && t % 3 == 0) {
            pt(s, goldDust, cx, crownY + 0.3, cz, 1, 0.35, 0.1, 0.35, 0);
            pt(s, ParticleTypes.SCULK_SOUL, cx - s.fx * 0.8, cy + 2.4, cz - s.fz * 0.8, 1, 1.6, 1, 1.6, 0.01);
            pt(s, cyanDust, cx - s.fx * 0.7, cy + 1.6, cz - s.fz * 0.7, 2, 1.8, 1.2, 1.8, 0);
        }

        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        //  FINALE — wing beat, roar, blast, dissolve and cleanup.
        // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
        if (t == 380) for (int k=0;k<4;k++) wingBeat(server, s, k, 0.18d);
        // At 380 the upper wings lift by 0.18 rad and the lower ones by 0.108, each over 18 ticks;
        // at 400 they settle back to 0.
        if (t == 400) for (int k=0;k<4;k++) wingBeat(server, s, k, 0d);

        // the warden rises back up and throws its head back for the roar
        if (t >= 386 && t < 400) {
            // From 386 to 399 the warden rises from -17% to -5.1% of its height, and its pitch
            // goes from 50 to -20, so it leans back.
            double k = ease((t - 386) / 14.0);
            // At k 0 this is -0.17·wh; at k 1 it is -0.051·wh, so the warden never quite gets back
            // to ground level.
            s.wy = -s.wh * 0.17 * (1 - k * 0.7);   // standing back up (17 % lower)
            s.wPitch = 50 - 70 * k;            // arching back
        }
        // The roar at 392 is followed by the sonic boom line at 412 and the ring from 413 to 431.
        if (t == 392) {
            if (s.warden != null) s.warden.setPose(net.minecraft.world.entity.Pose.ROARING);
            my(s, wx, cy + 8, wz, "roar", 5, 0.9f);      // roar + resonant undertone
            snd(s, wx, cy + 8, wz, SoundEvents.WARDEN_ROAR, 1.2f, 0.65f);
            snd(s, wx, cy + 8, wz, SoundEvents.ENDER_DRAGON_GROWL, 2.5f, 0.5f);
        }
        // Eight booms from the warden toward the player. hy is the chest height without wy.
        // Horizontally the line runs 30% past the player: at i 8 it sits at wx + 1.3·(cx − wx).
        if (t == 412) { // a line of sonic booms from the warden's chest toward the player
            snd(s, cx, cy, cz, SoundEvents.BEACON_ACTIVATE, 2, 1.4f);
            screenFx(server, s, "#A8FFF2", 90, 12, 1.0d, 16);
            for (int i = 1; i <= 8; i++) {
                double k = i / 8.0;
                pt(s, ParticleTypes.SONIC_BOOM,
                        wx + (cx - wx) * k * 1.3, hy + (cy + 1.4 - hy) * k,
                        wz + (cz - wz) * k * 1.3, 1, 0, 0, 0, 0);
            }
        }
        // A 30-point ring around the warden grows 0.7 per frame from radius 1 and sinks 0.12 per
        // frame, ending at radius 14.3.
        if (t > 412 && t < 432) { // an expanding ring around the warden, sinking as it grows
            int age = t - 412;
            double rrr = 1.0 + age * 0.7d;
            int nn = 30;
            for (int i = 0; i < nn; i++) {
                double a = i * Math.PI * 2 / nn;
                pt(s, i % 2 == 0 ? goldBig : cyanBig,
                        wx + Math.cos(a) * rrr, hy - age * 0.12d, wz + Math.sin(a) * rrr,
                        1, 0, 0, 0, 0);
            }
        }
        // Leaves the roar pose, 4 frames before the dig-away at 440.
        if (t == 436 && s.warden != null) {
            s.warden.setPose(net.minecraft.world.entity.Pose.STANDING);
        }
        // The warden digs out while the rift and its core shrink toward their middle height and
        // the shards shrink to nothing. They are killed at 486.
        if (t == 440) {         // the warden digs away and the rift closes
            my(s, wx, cy + 6, wz, "dissolve", 5, 1f);
            snd(s, wx, cy + 6, wz, SoundEvents.WARDEN_DEATH, 3, 0.6f);
            snd(s, wx, cy + 6, wz, SoundEvents.BEACON_DEACTIVATE, 3, 0.6f);
            snd(s, rx, cy + 6, rz, SoundEvents.CONDUIT_DEACTIVATE, 3, 0.5f);
            if (s.warden != null) s.warden.setPose(net.minecraft.world.entity.Pose.DIGGING);
            anim(server, s, "rift", 40, tr(-0.02, s.rh * 0.5, -0.02, 0, 0.04, 0.01, 0.04));
            anim(server, s, "riftc", 36, tr(-0.02, s.rh * 0.5, -0.02, 0, 0.04, 0.01, 0.04));
            anim(server, s, "shard", 30, tr(0, 0, 0, 0.785, 0.01, 0.01, 0.01));
        }
        // a particle ring climbs the warden's height while it digs away
        if (t >= 440 && t < 486) {
            // From 440 to 485 a ring of ten particles at half the warden's scale climbs from the
            // anchor to its full height.
            double k = ease((t - 440) / 44.0);
            double sh = s.cy + s.wh * k;
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5 + t * 0.2;
                double rr = s.scale * 0.5;
                pt(s, i % 3 == 0 ? ParticleTypes.SCULK_SOUL : (i%3==1 ? cyanDust : ParticleTypes.END_ROD),
                        wx + Math.cos(a) * rr, sh, wz + Math.sin(a) * rr, 1, 0.1, 0.1, 0.1, 0.02);
            }
        }

        // The wings shrink to grow 0.01 over 12 ticks and are killed at 460.
        if (t == 448) for (int k=0;k<4;k++) cmd(server, "data merge entity " + sel(s, "wing" + k)
                + " {start_interpolation:0,interpolation_duration:12," + wingT(s, k, 0.01d, 0) + "}");
        // Wings and crown go at 460, after the shrink from 448 has ended.
        if (t == 460) {                             // wings and crown vanish
            for (int k=0;k<4;k++) cmd(server, "kill " + sel(s, "wing" + k));
            cmd(server, "kill " + sel(s, "crown"));
            pt(s, goldBig, cx, crownY, cz, 40, 0.4, 0.3, 0.4, 0);
            pt(s, ParticleTypes.WAX_ON, cx, crownY, cz, 25, 0.5, 0.4, 0.5, 0.2);
            snd(s, cx, cy, cz, SoundEvents.AMETHYST_CLUSTER_BREAK, 2, 1.2f);
        }
        // The warden is discarded here and the reference cleared, so later frames skip every
        // warden beat; abort then has nothing to discard.
        if (t == 486) {                             // the warden is gone
            if (s.warden != null && !s.warden.isRemoved()) {
                pt(s, ParticleTypes.SCULK_SOUL, wx, cy + 1, wz, 40, s.scale * 0.4, 1, s.scale * 0.4, 0.05);
                s.warden.discard();
            }
            s.warden = null;
            cmd(server, "kill " + sel(s, "rift"));          // the rift returns to nothing
            cmd(server, "kill " + sel(s, "riftc"));
            cmd(server, "kill " + sel(s, "shard"));
        }
        if (t == 494) snd(s, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_CHIME, 2, 1f);
        // Both texts rise 0.6 while shrinking over 8 ticks and are killed at 516.
        if (t == 506) { // rarity line + name lift and shrink away
            anim(server, s, "rar", 8, tr(0, 0.6, 0, 0, 0.01, 0.01, 0.01));
            anim(server, s, "name", 8, tr(0, 0.6, 0, 0, 0.01, 0.01, 0.01));
        }
        if (t == 516) {
            cmd(server, "kill " + sel(s, "rar"));
            cmd(server, "kill " + sel(s, "name"));
        }
        // The icon rises 0.8 while shrinking over 10 ticks and is killed at 529.
        if (t == 518) anim(server, s, "icon", 10, tr(0, 0.8, 0, 0, 0.01, 0.01, 0.01));
        if (t == 529) {
            cmd(server, "kill " + sel(s, "icon"));
            pt(s, ParticleTypes.END_ROD, cx, cy + 5, cz, 20, 0.2, 0.2, 0.2, 0.08);
        }
    }

    // ── columns with crystals ─────────────────────────────────────────

    // Six columns ring the player at radius 6, leaving the direction of the
    // warden open. Built as stacked block segments so they can rise out of
    // and sink back into the ground.
    private static final double[] COL_ANGLES = {50, 95, 140, 220, 265, 310};

    /**
     * Uses the same frame as the facing vector, so an angle of 0 would lie on the warden's line.
     * The angles from 50 to 310 leave a 100° gap around it, and every column stands at radius 6.
     */
    private static double[] colPos(Show s, int idx) {
        double rad = Math.toRadians(s.yaw + COL_ANGLES[idx]), r = 6.0;
        return new double[] { s.cx - Math.sin(rad) * r, s.cz + Math.cos(rad) * r };
    }
    /** Column height, 3..5 blocks and at least 4 below the ceiling when possible. */
    private static int colH(Show s) { return (int) Math.max(3, Math.min(5, s.ceil - 4)); }

    /**
     * Columns are built hidden below the floor at 20, rise one by one, get crystals whose beams
     * are redirected at fixed ticks, then lose the crystals, sink and are killed at 490.
     */
    private static void columns(MinecraftServer server, Show s, int t) {
        // colH clamps ceil − 4 to 3..5, so a ceiling at 24 gives 5 and a ceiling at 6 gives 3.
        int H = colH(s);
        if (t == 20) { // the columns are built underground
            snd(s, s.cx, s.cy, s.cz, SoundEvents.WARDEN_DIG, 3, 0.55f);
            snd(s, s.cx, s.cy, s.cz, SoundEvents.ELDER_GUARDIAN_CURSE, 0.8f, 0.4f);
            for (int i = 0; i < 6; i++) {
                double[] p = colPos(s, i);
                for (int k = 0; k <= H; k++) {
                    // Segment 0 is the chiseled base and segment H the quartz top; between them,
                    // polished deepslate and tiles alternate.
                    String id = k == 0 ? "minecraft:chiseled_deepslate"
                            : k == H ? "minecraft:chiseled_quartz_block"
                            : (k % 2 == 0 ? "minecraft:polished_deepslate" : "minecraft:deepslate_tiles");
                    // Segment k starts at translation k − H − 1.2, so with H 5 the top segment
                    // sits 1.2 below the anchor and the rest lie lower.
                    block(server, s, "c" + i + "h" + k, p[0], s.cy, p[1], id, false,
                            tr(-0.5, k - H - 1.2, -0.5, 0, 1, 1, 1));
                }
                // glowing sea-lantern cap and gold ring
                block(server, s, "colg" + i, p[0], s.cy, p[1], "minecraft:sea_lantern", true,
                        tr(-0.55, H + 0.92 - H - 1.2, -0.55, 0, 1.1, 0.16, 1.1));
                block(server, s, "colr" + i, p[0], s.cy, p[1], "minecraft:gold_block", true,
                        tr(-0.56, 1.0 - H - 1.2, -0.56, 0, 1.12, 0.12, 1.12));
            }
        }
        // the columns rise one at a time
        for (int i = 0; i < 6; i++) {
            // Columns rise at 24, 29, 34, 39, 44 and 49, each over 30 ticks, and get their crystal
            // 34 ticks later, from 58 to 83.
            int rise = 24 + i * 5;
            if (t == rise) {
                riseColumn(server, s, i, H);
                double[] p = colPos(s, i);
                my(s, p[0], s.cy, p[1], "column", 3, 0.9f + i * 0.04f);
                if (i % 2 == 0) my(s, p[0], s.cy, p[1], "ground", 3, 0.9f + i * 0.03f);
                pt(s, ParticleTypes.SCULK_CHARGE_POP, p[0], s.cy + 0.2, p[1], 20, 0.6, 0.1, 0.6, 0.05);
            }
            // an end crystal appears above each risen column
            if (t == rise + 34) {
                double[] p = colPos(s, i);
                try {
                    // The crystal floats 1.6 above the column top and is added to s.crystals, so
                    // the beam changes, the cleanup at 444 and abort all reach it.
                    EndCrystal c = new EndCrystal(s.level, p[0], s.cy + H + 1.6, p[1]);
                    c.setShowBottom(false);     // a hovering gem, no bedrock base
                    c.setInvulnerable(true); c.setNoGravity(true); c.setSilent(true);
                    c.addTag("calrarel_fx"); c.addTag("aet_" + s.n);
                    s.level.addFreshEntity(c);
                    s.crystals.add(c);
                } catch (Exception e) { AdminServer.LOG.warn("Eternal crystal: {}", e.toString()); }
                pt(s, ParticleTypes.END_ROD, p[0], s.cy + H + 2.0, p[1], 30, 0.2, 0.2, 0.2, 0.18);
                my(s, p[0], s.cy + H, p[1], "crystal", 3, 0.9f + i * 0.06f);
                snd(s, p[0], s.cy + H, p[1], SoundEvents.END_PORTAL_FRAME_FILL, 1.5f, 0.7f + i * 0.08f);
                snd(s, p[0], s.cy + H, p[1], SoundEvents.BEACON_POWER_SELECT, 1.5f, 1.2f);
            }
        }
        // At 130 and again at 200, every crystal beam targets the block at the warden's chest
        // height.
        if (t == 130 || t == 200) {                             // the beams find the warden's chest
            BlockPos gaze = BlockPos.containing(s.cx + s.fx * s.d, s.cy + s.wh * 0.55, s.cz + s.fz * s.d);
            for (EndCrystal c : s.crystals) if (!c.isRemoved()) c.setBeamTarget(gaze);
        }
        if (t == 246) {                                         // …and rest
            for (EndCrystal c : s.crystals) if (!c.isRemoved()) c.setBeamTarget(null);
        }
        if (t == 310) my(s, s.cx, s.cy + 3, s.cz, "ice", 4, 0.8f);

        if (t == 310) {                                         // the surge: beams turn down under the player
            // At the surge, the beams point at the block under the player; before 246 they were
            // cleared.
            BlockPos boss = BlockPos.containing(s.cx, s.cy - 1, s.cz);
            for (EndCrystal c : s.crystals) if (!c.isRemoved()) c.setBeamTarget(boss);
        }
        // Until 439, every 5 frames, an end rod puffs above each remaining crystal.
        if (t > 310 && t < 440 && t % 5 == 0) {
            for (EndCrystal c : s.crystals) if (!c.isRemoved())
                pt(s, ParticleTypes.END_ROD, c.getX(), c.getY() + 0.8, c.getZ(), 1, 0.2, 0.2, 0.2, 0.04);
        }

        // embers and runes on the columns
        if (t > 20 && t < 446 && t % 6 == 0) {
            // Every 6 frames until 444, embers rise from each column top and runes drift along its
            // height.
            for (int i = 0; i < 6; i++) {
                double[] p = colPos(s, i);
                pt(s, Fx.EMBER, p[0], s.cy + H + 0.9, p[1], 1, 0.4, 0.3, 0.4, 0);
                pt(s, Fx.RUNE, p[0], s.cy + H * 0.5, p[1], 1, 0.6, H * 0.4, 0.6, 0.2);
            }
        }

        if (t == 130) my(s, s.cx, s.cy, s.cz, "beam", 3, 0.8f);
        // The crystals are discarded and the list cleared, so later loops and abort find nothing
        // to remove.
        if (t == 444) {                                         // the crystals go out
            for (EndCrystal c : s.crystals) if (!c.isRemoved()) {
                pt(s, ParticleTypes.END_ROD, c.getX(), c.getY() + 1.0, c.getZ(), 30, 0.2, 0.2, 0.2, 0.18);
                c.discard();
            }
            s.crystals.clear();
            snd(s, s.cx, s.cy, s.cz, SoundEvents.AMETHYST_CLUSTER_BREAK, 3, 0.6f);
        }
        // The columns sink at 450 over 30 ticks, back to their hidden offsets, and are killed at
        // 490.
        if (t == 450) for (int i = 0; i < 6; i++) sinkColumn(server, s, i, H);
        if (t == 490) for (int i = 0; i < 6; i++) {
            for (int k = 0; k <= H; k++) cmd(server, "kill " + sel(s, "c" + i + "h" + k));
            cmd(server, "kill " + sel(s, "colg" + i));
            cmd(server, "kill " + sel(s, "colr" + i));
        }
    }

    /** Move a whole column (segments, cap and ring) to the vertical offset dy. */
    private static void riseColumn(MinecraftServer server, Show s, int i, int H) {
        // An offset of 0 puts segment k at translation k, so the column stands on the anchor
        // floor.
        moveColumn(server, s, i, H, 0, 30);
    }
    /**
     * Using -H − 1.2 restores the exact translations given when the column was built at tick 20.
     */
    private static void sinkColumn(MinecraftServer server, Show s, int i, int H) {
        moveColumn(server, s, i, H, -H - 1.2, 30);
    }
    /**
     * Moves all H+1 segments, the lantern cap and the gold ring with the same dy and duration, so
     * the column stays aligned while it moves.
     */
    private static void moveColumn(MinecraftServer server, Show s, int i, int H, double dy, int dur) {
        for (int k = 0; k <= H; k++)
            cmd(server, "data merge entity " + sel(s, "c" + i + "h" + k)
                    + " {start_interpolation:0,interpolation_duration:" + dur + ","
                    + tr(-0.5, k + dy, -0.5, 0, 1, 1, 1) + "}");
        cmd(server, "data merge entity " + sel(s, "colg" + i)
                + " {start_interpolation:0,interpolation_duration:" + dur + ","
                + tr(-0.55, H + 0.92 + dy, -0.55, 0, 1.1, 0.16, 1.1) + "}");
        cmd(server, "data merge entity " + sel(s, "colr" + i)
                + " {start_interpolation:0,interpolation_duration:" + dur + ","
                + tr(-0.56, 1.0 + dy, -0.56, 0, 1.12, 0.12, 1.12) + "}");
    }

    // ── the wings behind the player (four planes: upper/lower, left/right) ──

    private static String wingT(Show s, int k, double grow, double beat) {
        // Even k are left wings and k below 2 are upper. For k 0 at grow 1: span 3.4, pitch 0.3,
        // translation x ≈ 0.18 + 1.7·cos 0.3 ≈ 1.80, and y ≈ 0.35 + 1.7·sin 0.3 ≈ 0.85. k 1
        // mirrors this to x ≈ −1.80 at the same y.
        boolean left = k % 2 == 0, up = k < 2;
        double span = (up ? 3.4 : 2.4) * grow;
        double pitch = (up ? 0.3 : -0.4) + (up ? beat : -beat * 0.6);
        double sx = left ? span : -span;
        double dy = up ? 0.35 : -0.1, dz = 0;
        // The right wings negate the pitch, so a positive beat lifts both sides together.
        if (!left) pitch = -pitch;                 // mirrored wings tilt the other way
        // offset the translation so each wing grows and flaps from its inner end
        double stay = -sx / 2;
        // A 0.18 sideways nudge keeps the left and right wing roots apart.
        double px = left ? 0.18 : -0.18;
        dy -= stay * Math.sin(pitch);
        // The x scale is −sx, so left wings get a negative x scale; span sets y, and the z scale
        // never drops below 0.01.
        return tr(px - stay * Math.cos(pitch), dy, dz, pitch, -sx, span, Math.max(0.01, grow));
    }
    /**
     * Wings are anchored 0.45 behind the anchor and 1.25 up. grow=true summons a tiny wing, and
     * grow=false opens it to full span over 14 ticks.
     */
    private static void wing(MinecraftServer server, Show s, int k, boolean grow) {
        // anchored just behind the player at shoulder height
        double wingX = s.cx - s.fx * 0.45, wingZ = s.cz - s.fz * 0.45;
        double wingY = s.cy + 1.25;
        if (grow) {
            item(server, s, "wing" + k, wingX, wingY, wingZ, "calrarel_sync:fx/wing", "fixed",
                    wingT(s, k, 0.05, 0.0), ",glow_color_override:7340009");
        } else {
            cmd(server, "data merge entity " + sel(s, "wing" + k)
                + " {start_interpolation:0,interpolation_duration:14,"
                + wingT(s, k, 1.0, 0.0) + "}");
        }
    }
    /**
     * Re-applies full span with the given beat added to the pitch, interpolated over 18 ticks.
     */
    private static void wingBeat(MinecraftServer server, Show s, int k, double beat) {
        cmd(server, "data merge entity " + sel(s, "wing" + k) + " {start_interpolation:0,interpolation_duration:18,"
                + wingT(s, k, 1, beat) + "}");
    }

    // ── server-wide proclamation (once, at the reveal) ────────────────

    private static void broadcast(MinecraftServer server, Show s) {
        // Builds one chat line and sends it to every online player.
        MutableComponent line = Component.empty()
                .append(Component.literal("✦ ").withStyle(Style.EMPTY.withColor(CYAN)));
        line.append(Component.literal("Древний Хранитель признал ").withStyle(ChatFormatting.GRAY));
        line.append(Component.literal(s.name).withStyle(ChatFormatting.WHITE));
        line.append(Component.literal(" достойным — ").withStyle(ChatFormatting.GRAY));
        // Each code point of the title gets its own bold colour, so no pair of letters is split
        // into separate components.
        int[] cps = "«СТРАЖ CALRAREL»".codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            // The gradient goes from gold at the first letter toward cyan at the last: i/length
            // never reaches 1, so the last letter stops one step short of pure cyan.
            int c = mix(GOLD, CYAN, (double) i / cps.length);
            line.append(Component.literal(new String(Character.toChars(cps[i])))
                    .withStyle(Style.EMPTY.withColor(c).withBold(true)));
        }
        line.append(Component.literal("  ВЕЧНОЕ").withStyle(Style.EMPTY.withColor(GOLD)));
        for (var p : server.getPlayerList().getPlayers()) p.sendSystemMessage(line);
    }
}
