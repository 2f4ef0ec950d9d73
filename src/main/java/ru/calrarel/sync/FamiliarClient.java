/*
 * Keeps the client-side picture of familiars and draws their visual effects. Server JSON messages
 * enter through on(), which dispatches by "type" into three stores: the latest whole collection, a
 * per-entity Info map keyed by entity id, and a capped list of timed effects. The tick handler
 * prunes Info entries whose entity is gone and effects that have run their length. The render
 * handler draws each queued effect at its entity's interpolated position, or at the message
 * coordinates, and then draws orbit rings and halos for living familiars. The effect list is
 * shared by fx(), the tick and render, so every access locks on it, and request() sends "fam"
 * actions back through MenuClient.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class FamiliarClient {
    /**
     * Entries are created by a "fam_ent" message and removed by "fam_gone" without "death", by the
     * tick sweep, or all at once when the client has no level.
     */
    static final Map<Integer, Info> INFO = new ConcurrentHashMap<>();
    /**
     * Last full "fam" message; "fam_xp" patches the elements of its "list" in place, and list()
     * reads that array.
     */
    static volatile JsonObject collection;
    /**
     * Wall-clock milliseconds at which the current collection object was stored.
     */
    static volatile long collectionAt;
    /**
     * Effects still playing, guarded by synchronizing on the list itself; fx() caps it at 48
     * entries.
     */
    private static final List<Fx> FX = new ArrayList<>();
    /**
     * Once set by a render failure, nothing in this class clears it, so effects stay off until the
     * class is reloaded.
     */
    private static boolean broken;
    /**
     * Set on every "fam_xp" message, even when no collection was there to patch.
     */
    static volatile long lastXpAt;

    private FamiliarClient() {}

    /**
     * Each call registers another render and tick handler, so this belongs in one-time client
     * setup.
     */
    static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            if (broken) return;
            // Catching Throwable keeps a drawing error out of the level render; the error is
            // logged once and later frames skip rendering.
            try { render(ctx); } catch (Throwable t) {
                broken = true;
                AdminServer.LOG.error("CALRAREL familiar effects disabled after an error", t);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Level level = client.level;
            // Without a level, all familiar state is dropped so ids from the previous world cannot
            // match entities in the next one.
            if (level == null) {
                INFO.clear();
                synchronized (FX) { FX.clear(); }
            } else {
                long tick = level.getGameTime();
                // Every 40 game ticks, removes entries whose entity is not loaded and whose
                // summonAt is over 3000 ms old; the grace period keeps data that arrives before
                // the entity spawns on the client. The null check covers an entry removed between
                // the two lookups.
                if (tick % 40 == 0) INFO.keySet().removeIf(id -> level.getEntity(id) == null
                        && INFO.get(id) != null && System.currentTimeMillis() - INFO.get(id).summonAt > 3000);
                synchronized (FX) {
                    // Removes effects whose elapsed seconds exceed their length; by then fade has
                    // already reached zero in render.
                    FX.removeIf(f -> f.t() > f.len());
                }
            }
        });
    }

    /**
     * Returns null for a null entity or for one that has no Info yet.
     */
    static Info info(Entity entity) {
        return entity == null ? null : INFO.get(entity.getId());
    }

    /**
     * Unknown message types fall to the empty default and are ignored.
     */
    static void on(JsonObject object) {
        String type = TitleLook.str(object, "type");
        switch (type) {
            case "fam" -> {
                collection = object;
                collectionAt = System.currentTimeMillis();
            }
            case "fam_xp" -> {
                // Reads the volatile field once so the checks and the loops below use the same
                // object even if a new "fam" message replaces it.
                JsonObject collect = collection;
                if (collect != null && collect.has("list") && object.has("list")) {
                    for (var patchElement : object.getAsJsonArray("list")) {
                        JsonObject patch = patchElement.getAsJsonObject();
                        String id = TitleLook.str(patch, "id");
                        // Every collection element whose id matches gets patched, including
                        // duplicates; only the five listed keys are copied and only when the patch
                        // has them, so other fields keep their old values.
                        for (var elementElement : collect.getAsJsonArray("list")) {
                            JsonObject element = elementElement.getAsJsonObject();
                            if (id.equals(TitleLook.str(element, "id"))) {
                                for (String key : new String[] { "level", "xp", "need", "ready", "kills" })
                                    if (patch.has(key)) element.add(key, patch.get(key));
                            }
                        }
                    }
                }
                lastXpAt = System.currentTimeMillis();
            }
            case "fam_ent" -> {
                // summonAt is set only when the entry is new, so a refresh of a known familiar
                // keeps its original summon time while every other field is overwritten below.
                Info info = INFO.computeIfAbsent(TitleLook.num(object, "id"), k -> {
                    Info created = new Info();
                    created.summonAt = System.currentTimeMillis();
                    return created;
                });
                info.id = TitleLook.num(object, "id");
                // Rarity below 1 becomes 1, so a message with rarity 0 gives rarity 1 for colors
                // and effect lengths.
                info.rarity = Math.max(1, TitleLook.num(object, "rarity"));
                info.level = TitleLook.num(object, "level");
                info.stage = TitleLook.num(object, "stage");
                info.behavior = TitleLook.num(object, "behavior");
                info.species = TitleLook.str(object, "species");
                info.texture = TitleLook.str(object, "texture");
                info.owner = TitleLook.str(object, "owner");
                info.anim = TitleLook.str(object, "anim");
                // Parts are replaced, not merged, with the set from this message.
                info.parts.clear();
                if (object.has("parts")) for (var e : object.getAsJsonArray("parts")) info.parts.add(e.getAsString());
                // A fresh entity message clears a pending death flag.
                info.dying = false;
            }
            case "fam_gone" -> {
                int id = TitleLook.num(object, "id");
                // With "death" the entry stays, flagged dying so render stops its decorations; the
                // tick sweep removes it later once the entity is gone. Without "death" it is
                // removed at once.
                if (object.has("death")) {
                    Info info = INFO.get(id);
                    if (info != null) info.dying = true;
                } else INFO.remove(id);
            }
            case "fam_fx" -> fx(object);
            default -> { }
        }
    }

    /** Familiar effect: animation timestamps, a queued 3D effect, sounds and particles. */
    private static void fx(JsonObject object) {
        // SpringtrapRender gets the message first; when it accepts, nothing below runs.
        if (SpringtrapRender.accept(object)) return;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        int id = TitleLook.num(object, "id");
        String kind = TitleLook.str(object, "kind");
        int rarity = Math.max(1, TitleLook.num(object, "rarity"));
        Info info = INFO.get(id);
        long now = System.currentTimeMillis();
        double x = object.get("x").getAsDouble(), y = object.get("y").getAsDouble(), z = object.get("z").getAsDouble();
        boolean cheap = MenuClient.lowPerformance();
        Vec3 cam = client.player == null ? null : client.player.position();
        // Culling radius is 24 blocks in low-performance mode, otherwise fxDistance but never
        // under 16: a setting of 10 gives 16, 40 gives 40. With no player, nothing is culled.
        if (cam != null && cam.distanceTo(new Vec3(x, y, z)) > (cheap ? 24 : Math.max(16, MenuClient.settings.fxDistance))) return;
        // dedicated animations reset from this moment
        switch (kind) {
            // A bite only stamps the timestamp and returns, so it queues no effect and plays no
            // sound; the other kinds fall through.
            case "bite" -> { if (info != null) info.biteAt = now; return; }
            case "ability" -> { if (info != null) info.abilityAt = now; }
            case "evolve" -> { if (info != null) info.ceremonyAt = now; }
            case "summon" -> { if (info != null) info.summonAt = now; }
            default -> { }
        }
        // Effect length in seconds; a summon grows with rarity, so rarity 1 lasts 1.8 s and rarity
        // 3 lasts 1.2 + 1.8 = 3.0 s.
        float len = switch (kind) {
            case "summon" -> 1.2f + 0.6f * rarity;
            case "evolve" -> 4.2f;
            case "death" -> 1.8f;
            case "levelup" -> 1.4f;
            default -> 0.9f;
        };
        synchronized (FX) {
            // Beyond 48 queued effects, new ones are dropped while their sounds and particles
            // below still play.
            if (FX.size() < 48) FX.add(new Fx(kind, id, rarity, TitleLook.num(object, "stage"),
                    TitleLook.str(object, "arg"), x, y, z, now, len));
        }
        float volume = AchFx3D.volume() * 0.7f;
        // Any failure from sounds or particles is swallowed; the effect is already queued by then.
        try {
            if (kind.equals("evolve")) client.level.playLocalSound(x, y, z,
                    SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.NEUTRAL, volume, 0.8f, false);
            if (kind.equals("summon") && rarity >= 4) client.level.playLocalSound(x, y, z,
                    SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.NEUTRAL, volume * 0.8f, 1.2f, false);
            if (kind.equals("death")) client.level.playLocalSound(x, y, z,
                    SoundEvents.SCULK_SHRIEKER_BREAK, SoundSource.NEUTRAL, volume, 0.7f, false);
            if (kind.equals("levelup")) client.level.playLocalSound(x, y, z,
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, volume, 1.5f, false);
            // soul particles on death
            if (kind.equals("death") && !cheap) for (int i = 0; i < 18; i++)
                client.level.addParticle(ParticleTypes.SCULK_SOUL, x + (Math.random() - 0.5), y + Math.random(),
                        z + (Math.random() - 0.5), 0, 0.03, 0);
        } catch (Throwable ignored) { }
    }

    /** Rarity color from FamiliarDefs. */
    static int color(int rarity) {
        return FamiliarDefs.rarityColor(rarity);
    }

    /**
     * A null or unknown ability gives 0x5ef0dc; a known one is colored by its kind, with attack,
     * defense and every other kind each mapped to its own color.
     */
    static int kindColor(String ability) {
        var ab = ability == null ? null : FamiliarDefs.ability(ability);
        if (ab == null) return 0x5ef0dc;
        return switch (ab.kind) {
            case "attack" -> 0xff8a6a;
            case "defense" -> 0x6fb6ff;
            default -> 0x7cffb0;
        };
    }

    /**
     * Copies the effect list under the lock and draws from the copy, so fx() and the tick are not
     * blocked while drawing.
     */
    private static void render(LevelRenderContext ctx) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf cameraOri = ctx.levelState().cameraRenderState.orientation;
        float delta = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        boolean cheap = MenuClient.lowPerformance();
        int quality = AchFx3D.quality();
        ArrayList<Fx> local;
        synchronized (FX) { local = new ArrayList<>(FX); }
        for (Fx f : local) {
            Entity entity = client.level.getEntity(f.id());
            // Interpolates between the entity's last and current tick positions by the partial
            // tick; an entity that is not loaded uses the coordinates carried by the message.
            Vec3 center = entity != null ? new Vec3(
                    entity.xo + (entity.getX() - entity.xo) * delta,
                    entity.yo + (entity.getY() - entity.yo) * delta,
                    entity.zo + (entity.getZ() - entity.zo) * delta)
                    : new Vec3(f.x(), f.y(), f.z());
            PoseStack pose = ctx.poseStack();
            pose.pushPose();
            // Offsets are taken from the camera position, so each effect is drawn relative to the
            // camera.
            pose.translate((float) (center.x - cam.x), (float) (center.y - cam.y), (float) (center.z - cam.z));
            float t = f.t(), len = f.len();
            // Fade ramps up over the first 0.25 s and down over the last 0.5 s, clamped to 0..1;
            // for a 1.8 s death, t = 0.1 gives 0.4 and t = 1.6 gives (1.8 - 1.6) / 0.5 = 0.4.
            float fade = Math.max(0, Math.min(1, Math.min(t / 0.25f, (len - t) / 0.5f)));
            AchFx3D.Draw d = new AchFx3D.Draw(ctx, pose, cameraOri, quality, t, len);
            int c = color(f.rarity());
            switch (f.kind()) {
                case "summon" -> {
                    d.ring(0, 0.03f, 0.3f + 1.1f * Math.min(1, t / 0.6f), 0.12f, c, 0.8f * fade);
                    // Spark count grows with rarity: rarity 2 gives 10 + 12 = 22.
                    if (f.rarity() >= 2) d.sparks(10 + f.rarity() * 6, 0.9f, 1.6f, c, 0.8f * fade, 0.9f, f.id());
                    if (f.rarity() >= 4) {
                        d.tiltRing(0.9f, 0.6f, 0.06f, t * 90, 70, c, 0.7f * fade);
                        d.beam(0, 0, 0.35f, 2.2f * fade, c, 0.35f * fade, 10);
                    }
                    if (f.rarity() >= 5 && !cheap) {
                        d.seal(0.04f, 1.6f, t * 25, c, 0.6f * fade);
                        d.flare(0, 0.6f, 0, 1.4f * (1 - Math.min(1, t / 0.5f)), 0xffffff, 0.9f * fade);
                    }
                    // basic summon: tilted ring and sparks
                    if ("fam_summon_basic".equals(f.arg())) {
                        d.tiltRing(0.8f, 0.5f, 0.06f, t * 160, 40, 0x7cffb0, 0.8f * fade);
                        d.sparks(18, 0.7f, 1.4f, 0x7cffb0, 0.8f * fade, 1.2f, f.id() + 7);
                    }
                    // heart summon: beam, counter-rotating seal and a pulsing flare
                    if ("fam_summon_heart".equals(f.arg())) {
                        d.beam(0, 0, 0.45f, 3.2f * fade, 0x2fbfae, 0.5f * fade, 12);
                        d.seal(0.04f, 1.9f, -t * 40, 0x5ef0dc, 0.75f * fade);
                        d.flare(0, 0.7f, 0, 0.9f + 0.6f * (float) Math.abs(Math.sin(t * 6)), 0x5ef0dc, 0.8f * fade);
                    }
                }
                case "evolve" -> {
                    d.ring(0, 0.03f, 0.6f + 0.5f * Math.min(1, t / 0.8f), 0.14f, c, 0.9f * fade);
                    // The ring stage starts after 0.6 s, with one tilted ring at quality 0 and
                    // three otherwise, each larger and faster.
                    if (t > 0.6f) for (int i = 0; i < (quality == 0 ? 1 : 3); i++)
                        d.tiltRing(0.75f + i * 0.12f, 0.9f + i * 0.25f, 0.05f,
                                t * (120 + i * 40), 55 + i * 15, c, 0.7f * fade);
                    if (t > 0.6f) d.sparks(quality == 0 ? 14 : 36, 0.9f, 2.4f, c, 0.9f * fade, 1.4f, f.id());
                    // flash peaking at 3.1s, then a seal from stage 2
                    if (t > 2.8f && t < 3.6f) {
                        // boom falls linearly from 1 at t = 3.1 s to 0 half a second either side;
                        // the window opens at 2.8 s, where it is already 0.4, and closes at 3.6 s,
                        // where it is 0.
                        float boom = 1f - Math.abs(t - 3.1f) / 0.5f;
                        d.flare(0, 1f, 0, 2.6f * boom, 0xffffff, 0.95f * boom);
                        d.beam(0, 0, 0.5f * boom, 4f, c, 0.6f * boom, 12);
                    }
                    if (f.stage() >= 2 && t > 3.1f) d.seal(0.04f, 1.8f, t * 30, c, 0.7f * fade);
                }
                case "death" -> {
                    // The death ring shrinks from radius 1.1 to 0.1 across the effect's length.
                    d.ring(0, 0.03f, 0.1f + 1.0f * (1 - Math.min(1, t / len)), 0.1f, c, 0.7f * fade);
                    d.sparks(quality == 0 ? 8 : 22, 0.6f, 1.5f, 0x2fbfae, 0.8f * fade, 1.1f, f.id());
                }
                case "levelup" -> {
                    d.sparks(quality == 0 ? 8 : 18, 0.6f, 1.6f, 0xffffff, 0.8f * fade, 1.2f, f.id());
                    d.ring(0, 0.03f, 0.4f + 0.6f * Math.min(1, t), 0.08f, c, 0.6f * fade);
                }
                // The ability ring expands from 0.4 to 2.6 over 0.6 s, colored by the ability
                // named in arg.
                case "ability" -> d.ring(0, 0.05f, 0.4f + 2.2f * Math.min(1, t / 0.6f),
                        0.1f, kindColor(f.arg()), 0.75f * fade);
                default -> { }
            }
            // Each push above is matched here, so the shared pose stack is left as it was found.
            pose.popPose();
        }
        // orbit rings and stage halos around living familiars
        if (cheap || quality == 0) return;
        // Reads the concurrent map directly; entries may change while iterating without raising an
        // error.
        for (Info info : INFO.values()) {
            if (info.dying) continue;
            if ("fam_anim_orbit".equals(info.anim)) {
                Entity entity = client.level.getEntity(info.id);
                // A missing entity skips the whole entry, halo included.
                if (entity == null) continue;
                Vec3 center = new Vec3(
                        entity.xo + (entity.getX() - entity.xo) * delta,
                        entity.yo + (entity.getY() - entity.yo) * delta,
                        entity.zo + (entity.getZ() - entity.zo) * delta);
                if (center.distanceTo(cam) < 24) {
                    PoseStack pose = ctx.poseStack();
                    pose.pushPose();
                    pose.translate((float) (center.x - cam.x), (float) (center.y - cam.y), (float) (center.z - cam.z));
                    // Time in seconds comes from game ticks plus partial tick, and the huge length
                    // passed to Draw keeps these decorations from ever ending.
                    float time = (client.level.getGameTime() + delta) / 20f;
                    AchFx3D.Draw d = new AchFx3D.Draw(ctx, pose, cameraOri, quality, time, 1e9f);
                    d.tiltRing(0.75f, 0.45f, 0.035f, time * 90, 65, color(info.rarity), 0.55f);
                    d.sparks(8, 0.6f, 1.0f, 0xffffff, 0.5f, 0.6f, info.id);
                    pose.popPose();
                }
            }
            if (info.stage >= 2) {
                Entity entity = client.level.getEntity(info.id);
                if (entity == null) continue;
                Vec3 center = new Vec3(
                        entity.xo + (entity.getX() - entity.xo) * delta,
                        entity.yo + (entity.getY() - entity.yo) * delta,
                        entity.zo + (entity.getZ() - entity.zo) * delta);
                if (center.distanceTo(cam) > 24) continue;
                PoseStack pose = ctx.poseStack();
                pose.pushPose();
                // The halo sits 0.35 blocks above the top of the entity's bounding box.
                pose.translate((float) (center.x - cam.x),
                        (float) (center.y - cam.y + entity.getBbHeight() + 0.35),
                        (float) (center.z - cam.z));
                // pulsing halo above the head from stage 2
                float time = (client.level.getGameTime() + delta) / 20f;
                AchFx3D.Draw spirit = new AchFx3D.Draw(ctx, pose, cameraOri, quality, time, 1e9f);
                // Alpha pulses between 0.40 and 0.70 with a period of about 3.1 s.
                spirit.ring(0, 0, 0.28f, 0.05f, color(info.rarity), 0.55f + 0.15f * (float) Math.sin(time * 2));
                pose.popPose();
            }
        }
    }

    /**
     * Returns a new empty array when there is no collection or no "list"; otherwise returns the
     * collection's own array, so changes to it change the stored collection.
     */
    static JsonArray list() {
        JsonObject object = collection;
        return object == null || !object.has("list") ? new JsonArray() : object.getAsJsonArray("list");
    }

    /**
     * Builds {"action":"fam","op":op} and adds "id" and "mode" only when they are not null.
     */
    static void request(String op, String id, Integer mode) {
        JsonObject object = new JsonObject();
        object.addProperty("action", "fam");
        object.addProperty("op", op);
        if (id != null) object.addProperty("id", id);
        if (mode != null) object.addProperty("mode", mode);
        MenuClient.request(object.toString());
    }

    /**
     * at is wall-clock milliseconds, and t() converts the time since then to seconds, so effects
     * advance with real time rather than game ticks.
     */
    private record Fx(String kind, int id, int rarity, int stage, String arg, double x, double y, double z,
                      long at, float len) {
        float t() { return (System.currentTimeMillis() - at) / 1000f; }
    }

    /**
     * Mutable per-familiar state; the defaults apply until the first "fam_ent" message for that id
     * overwrites them.
     */
    static final class Info {
        int id;
        int rarity = 1;
        int level = 1;
        int stage;
        int behavior = 1;
        String species = "sculk_mite";
        String texture = "sculk_mite";
        String owner = "";
        String anim = "";
        Set<String> parts = new HashSet<>();
        // effect start times
        long biteAt;
        long abilityAt;
        long ceremonyAt;
        long summonAt;
        /**
         * Set by a "fam_gone" death message and cleared by a later "fam_ent"; render skips dying
         * entries.
         */
        boolean dying;
    }
}
