/*
 * Keeps summoned familiar entities in step with their stored records. Each player's wanted list
 * (FamiliarStore.Player.summoned, with active kept as its head) decides what gets summoned, and
 * ACTIVE maps slot keys to live entities, at most MAX_SUMMON per owner. Server events drive the
 * flow: a join re-summons, a leave or server stop despawns without forgetting, the tick loop
 * leashes, unsticks, heals and re-summons, and a mob death credits XP through antiFarm and addXp.
 * Paid level-ups post to the site on a worker thread and are applied back on the server thread
 * only after an ok reply. Menu packets and admin commands reuse the same summon, despawn and level
 * paths and answer through sendList or JSON packets sent with MenuServer.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Familiars on the server: summoning, the nametag above the head
 * ("Name · Lvl"), paid level-ups through the site, kill XP with
 * anti-farm limits, effects, the menu and admin commands.
 */
final class FamiliarServer {

    /** Active familiar entities by slot key. */
    static final Map<UUID, FamiliarEntity> ACTIVE = new ConcurrentHashMap<>();
    /** Recent kills per familiar for the anti-farm checks. */
    private static final Map<String, Deque<long[]>> KILLS = new HashMap<>();

    /**
     * Set on SERVER_STARTED, on every tick and in onMenu, so it is null only before the server
     * starts. onDeath, addXp, levelChanged and grant check it for null before they look up the
     * owner.
     */
    private static MinecraftServer server;
    /**
     * Counts END_SERVER_TICK calls. The loop derives its 20-, 100- and 600-tick schedules from it,
     * and STUCK stores it to measure how long a familiar has stayed in place.
     */
    private static long ticks;
    /** Familiar IDs with a level-up request in flight. */
    private static final Set<String> LEVELING = ConcurrentHashMap.newKeySet();
    /**
     * One daemon worker thread, so level-up HTTP calls run one at a time off the server tick and
     * don't keep the JVM alive at shutdown. Each task hands its result back with
     * MinecraftServer.execute, and all store changes happen there.
     */
    private static final ExecutorService WEB = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CALRAREL-Familiar-Level");
        t.setDaemon(true);
        return t;
    });
    /** How many familiars one player may have summoned at once. */
    static final int MAX_SUMMON = 3;

    /**
     * Only static members; the class is never instantiated.
     */
    private FamiliarServer() {}

    /** Map key for ACTIVE: slot 0 is the owner's own UUID, the other slots
     *  live under stable UUIDs derived from the owner and the slot index. */
    static UUID slotKey(UUID owner, int slot) {
        // nameUUIDFromBytes builds a name-based UUID from the text, so the same owner and slot
        // always give the same key, across restarts too. For slot 2 the hashed text is the owner
        // UUID followed by "#fam2". Slot 0 reuses the owner UUID itself, which is why killCmd and
        // evolveTest can find the first slot with ACTIVE.get(owner).
        return slot == 0 ? owner : UUID.nameUUIDFromBytes((owner + "#fam" + slot).getBytes(StandardCharsets.UTF_8));
    }

    /** Entities the owner controls right now, in slot order up to the cap. */
    static List<FamiliarEntity> activeOf(UUID owner) {
        // Checks only the keys for slots 0 to MAX_SUMMON-1. The result can hold dead or removed
        // entities that haven't been swept yet, so callers such as summon and sendList test
        // isAlive themselves.
        List<FamiliarEntity> live = new ArrayList<>();
        for (int s = 0; s < MAX_SUMMON; s++) {
            FamiliarEntity e = ACTIVE.get(slotKey(owner, s));
            if (e != null) live.add(e);
        }
        return live;
    }

    /** The live entity of a specific familiar, or null. */
    static FamiliarEntity activeById(UUID owner, String famId) {
        // A null id returns before the loop, so equals is never called on a null id.
        if (famId == null) return null;
        for (FamiliarEntity e : activeOf(owner)) if (famId.equals(e.famId)) return e;
        return null;
    }

    /** Add ({@code add}) or remove a familiar in the wanted set.
     *  Every mutation of {@code Player.summoned} funnels through here. */
    private static void remember(FamiliarStore.Player p, String famId, boolean add) {
        // A missing record means there is nothing to change. The method then returns without
        // marking the store dirty.
        if (p == null) return;
        if (p.summoned == null) p.summoned = new ArrayList<>();
        // Records with `active` set but an empty wanted set —
        // adopt it first so it isn't silently dropped.
        if (p.active != null && !p.summoned.contains(p.active)) p.summoned.add(0, p.active);
        if (add) {
            // Duplicates are ignored, so the list stays an ordered set and re-summoning an id
            // doesn't move it.
            if (!p.summoned.contains(famId)) p.summoned.add(famId);
        } else {
            p.summoned.remove(famId);
        }
        while (p.summoned.size() > MAX_SUMMON) p.summoned.remove(0);
        // active always mirrors the head after a change, or null when nothing is wanted, so later
        // reads through wanted() see the same order.
        p.active = p.summoned.isEmpty() ? null : p.summoned.get(0);
        FamiliarStore.dirty();
    }

    /** The wanted set in slot order: wanted is the source of truth; {@code active}
     *  is just its head (kept in sync by {@link #remember}), folded in for
     *  records not touched since. */
    static List<String> wanted(FamiliarStore.Player p) {
        // Returns a new list, so the join handler can call summon for each id, which edits
        // p.summoned through remember, while it iterates this copy. A null record gives an empty
        // list.
        List<String> out = new ArrayList<>();
        if (p == null) return out;
        if (p.summoned != null) out.addAll(p.summoned);
        if (p.active != null && !out.contains(p.active)) out.add(0, p.active);
        return out;
    }

    /** Silently take ONE familiar out of the world; {@code keepRecord}
     *  leaves it in the wanted set, otherwise it is forgotten. */
    static void despawnOne(UUID owner, String famId, boolean keepRecord) {
        // The entity goes first, so its health share is stored on the record. The wanted list is
        // edited afterwards, and only when the record is not kept.
        FamiliarEntity e = activeById(owner, famId);
        if (e != null) despawnEntity(e);
        if (!keepRecord) remember(FamiliarStore.peek(owner), famId, false);
    }

    static void init() {
        // Definitions and the store are loaded before any handler is registered, so the event
        // callbacks and commands see loaded config.
        FamiliarDefs.load();
        FamiliarStore.load();
        ServerLifecycleEvents.SERVER_STARTED.register(s -> server = s);
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            // Despawn silently; the owner summons them again on the next
            // login (the wanted set stays).
            for (FamiliarEntity e : new ArrayList<>(ACTIVE.values())) despawnEntity(e);
            // Runs after the despawns so the saved data includes the health shares they just
            // wrote.
            FamiliarStore.save(true);
        });
        ServerTickEvents.END_SERVER_TICK.register(FamiliarServer::tick);
        // The work is queued with execute, so it runs as a later task on the server thread.
        // Markers come first so the new client knows about familiars already in the world,
        // including its own before they are re-summoned.
        ServerPlayerEvents.JOIN.register(p -> p.level().getServer().execute(() -> {
            // Send markers of all live familiars to the joining client.
            for (FamiliarEntity e : ACTIVE.values())
                if (e.isAlive()) MenuServer.send(p, marker(e));
            // Re-summon the familiars the player had out on every join.
            FamiliarStore.Player fp = FamiliarStore.peek(p.getUUID());
            if (fp != null) {
                // Refreshes the stored nickname on every join.
                fp.nick = p.getGameProfile().name();
                // silent is true, so an already summoned familiar doesn't produce a message. Error
                // strings from summon are dropped here, and a failed id may be removed from the
                // wanted list by summon itself.
                for (String fid : wanted(fp)) summon(p, fid, true);
            }
        }));
        ServerPlayerEvents.LEAVE.register(p -> {
            FamiliarStore.peek(p.getUUID());
            // keepRecord is true, so the entities leave the world but the wanted list and active
            // stay unchanged.
            despawn(p.getUUID(), true);   // wanted set persists for the next login
        });
        // Every living-entity death reaches onMobDeath, which filters for kills a familiar took
        // part in.
        ServerLivingEntityEvents.AFTER_DEATH.register(FamiliarServer::onMobDeath);
        registerCommands();
        // Runs after the command and event registration above.
        FamiliarSite.init();
    }

    // ------------------------------------------------------------- summon

    /** May the familiar attack this target? Never players, other
     *  familiars, owned pets or peaceful stuff. */
    static boolean safeTarget(FamiliarEntity self, LivingEntity t) {
        // Dead targets, null and the familiar itself are rejected first, so the instanceof checks
        // below only see other living targets.
        if (t == null || !t.isAlive() || t == self) return false;
        if (t instanceof Player || t instanceof FamiliarEntity || t instanceof ArmorStand) return false;
        if (t instanceof AbstractVillager || t instanceof AbstractGolem) return false;
        // A tamed animal is off limits only while it has an owner reference; an untamed one of the
        // same type falls through to the Mob rules.
        if (t instanceof TamableAnimal ta && ta.getOwnerReference() != null) return false;
        if (t instanceof Mob m) {
            // Hostiles are always fair game; neutrals only once they
            // target the owner or the familiar.
            if (t instanceof Enemy) return true;
            LivingEntity owner = self.getOwner();
            // A neutral mob counts only while its current target is the owner or this familiar.
            // Example: a wolf attacking the owner is fair game, and the same wolf idle or
            // attacking another mob is not.
            return m.getTarget() != null && (m.getTarget() == owner || m.getTarget() == self);
        }
        // Living entities that are not Mobs and weren't rejected above are never targets.
        return false;
    }

    /** Summon a familiar from the player's collection into a free slot.
     *  Returns an error message, or null on success. */
    static String summon(ServerPlayer player, String famId, boolean silent) {
        // The Springtrap check runs before any store lookup, so a blocked summon leaves the wanted
        // list unchanged.
        if (Springtrap.blockedSummon(player, famId)) return "Спрингтрап закреплён за другим игроком.";
        FamiliarStore.Player fp = FamiliarStore.player(player.getUUID());
        FamiliarStore.Fam fam = FamiliarStore.find(player.getUUID(), famId);
        if (fam == null) {
            // An id missing from the collection is taken out of the wanted list, so joins and the
            // tick loop stop trying to summon it.
            remember(fp, famId, false);   // self-heal the set
            return "Такого фамильяра нет в твоей коллекции.";
        }
        FamiliarDefs.Species sp = FamiliarDefs.species(fam.species);
        if (sp == null || !sp.enabled) return "Этот вид фамильяров сейчас отключён администрацией.";
        // respawnAt is an absolute wall-clock time in ms; zero or a past time gives left ≤ 0 and
        // the summon goes ahead.
        long left = fam.respawnAt - System.currentTimeMillis();
        // A familiar still recovering is dropped from the wanted list, so the next join doesn't
        // retry it. The time is shown with mmss, which rounds up to whole seconds.
        if (left > 0) { remember(fp, famId, false); return "Фамильяр восстанавливается: ещё " + mmss(left) + "."; }
        if (player.isSpectator()) return "В режиме наблюдателя призвать нельзя.";
        FamiliarEntity already = activeById(player.getUUID(), fam.id);
        // With silent set, an already live familiar counts as success, so the re-summon loops
        // treat it as done.
        if (already != null && already.isAlive()) return silent ? null : sp.name + " уже призван.";
        // A dead entity still found in a slot is cleaned up before a new one is spawned, which
        // frees its ACTIVE entry.
        if (already != null) despawnEntity(already);
        // First free slot below the cap; a live entity holds its slot
        // (dead/removed ones are just swept).
        UUID key = null;
        // Takes the lowest slot that is empty or holds a dead entity. Example: slot 0 live, slot 1
        // dead, slot 2 empty gives slot 1, and its old entry is removed first.
        for (int s = 0; s < MAX_SUMMON; s++) {
            UUID k = slotKey(player.getUUID(), s);
            FamiliarEntity at = ACTIVE.get(k);
            if (at == null || !at.isAlive()) {
                if (at != null) ACTIVE.remove(k, at);   // sweep a dead/removed record
                key = k;
                break;
            }
        }
        // All MAX_SUMMON slots hold live entities; the record and world are untouched.
        if (key == null) return "Уже призвано " + MAX_SUMMON + " фамильяра — сначала отзови одного.";

        ServerLevel level = player.level();
        FamiliarEntity fe = new FamiliarEntity(level);
        fe.ownerId = player.getUUID();
        fe.famId = fam.id;
        fe.speciesId = fam.species;
        fe.lvl = fam.level;
        // multiply zeroes the vertical part of the look vector, so the spot is 1.5 blocks ahead in
        // the horizontal plane. The Y comes from the player's feet, and the yaw is turned 180° so
        // the familiar faces the player.
        Vec3 spot = player.position().add(player.getLookAngle().multiply(1.5, 0, 1.5));
        fe.snapTo(spot.x, player.getY(), spot.z, player.getYRot() + 180f, 0f);
        fe.setOwner(player);
        fe.applyStats();
        // The stored health share is clamped to 0.05..1 and then to at least 1 HP. Example: max 20
        // with share 0.02 gives 20 × 0.05 = 1; share 0.5 gives 10.
        fe.setHealth(Math.max(1f, fe.getMaxHealth() * Math.max(0.05f, Math.min(1f, fam.health))));
        fe.setCustomName(name(sp, fam));
        fe.setCustomNameVisible(false);
        // Keeps the game from despawning the familiar on its own; only despawnEntity, death or
        // removal take it out.
        fe.setPersistenceRequired();
        // On failure no slot, ACTIVE entry or wanted-list change has been made yet, so a retry
        // from another spot starts clean.
        if (!level.addFreshEntity(fe)) return "Не получилось призвать здесь — отойди на открытое место.";

        // The slot is stored on the entity and in ACTIVE only after a successful spawn, so
        // despawnEntity can later remove exactly this key.
        fe.slot = key;
        ACTIVE.put(key, fe);
        remember(fp, fam.id, true);
        // Distance -1 sends the marker to every online player, in any dimension.
        broadcast(level, marker(fe), -1, null);
        // Summon effect chosen by the equipped cosmetic.
        fx(fe, "summon", CosmeticServer.equipped(player.getUUID(), "fam_summon"));
        level.sendParticles(ParticleTypes.SCULK_SOUL, fe.getX(), fe.getY() + 0.4, fe.getZ(),
                14 + sp.rarity * 6, 0.5, 0.3, 0.5, 0.02);
        level.playSound(null, fe.getX(), fe.getY(), fe.getZ(),
                SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.NEUTRAL, 0.3f, 1.4f + 0.1f * sp.rarity);
        if (!silent) MenuServer.notify(player, "ok", sp.name + " призван.");
        return null;
    }

    /** Nametag above the head: tier marker + name + · Lvl. */
    static Component name(FamiliarDefs.Species sp, FamiliarStore.Fam f) {
        // Only stage 2 adds the star prefix. The colour always comes from the species rarity, not
        // the level.
        int stage = FamiliarDefs.stage(f.level);
        return Component.literal((stage == 2 ? "✦ " : "") + sp.name
                        + " · " + f.level + " ур.")
                .withStyle(s -> s.withColor(TextColor.fromRgb(
                        FamiliarDefs.rarityColor(sp.rarity))));
    }

    /** Take every summoned familiar of the owner out of the world;
     *  {@code keepRecord} leaves the wanted set intact. */
    static void despawn(UUID owner, boolean keepRecord) {
        // Despawns every live slot entity. The wanted list and active are cleared only when the
        // record is not kept, and the store is marked dirty only then.
        for (FamiliarEntity e : activeOf(owner)) despawnEntity(e);
        FamiliarStore.Player fp = FamiliarStore.peek(owner);
        if (fp != null && !keepRecord) {
            fp.active = null;
            if (fp.summoned != null) fp.summoned.clear();
            FamiliarStore.dirty();
        }
    }

    /** Despawn one specific entity (others keep working); its health is
     *  remembered on the record. */
    static void despawnEntity(FamiliarEntity e) {
        // The two-argument remove deletes the entry only if it still maps to this entity, so a
        // newer familiar in the same slot is left alone.
        if (e.slot != null) ACTIVE.remove(e.slot, e);
        // Also drops this entity from any other key it might be stored under.
        ACTIVE.values().remove(e);   // safety net — drop the entity under any key
        FamiliarStore.Fam f = e.fam();
        // The health share is stored only for a living entity, so the full share written by
        // onDeath is not overwritten. max(1, maxHealth) keeps the division away from zero.
        if (f != null && e.isAlive()) {
            f.health = e.getHealth() / Math.max(1f, e.getMaxHealth());
            FamiliarStore.dirty();
        }
        if (e.level() instanceof ServerLevel sl) {
            JsonObject clear = new JsonObject();
            clear.addProperty("type", "fam_gone");
            // fam_gone carries the network entity id, so clients drop the marker they got from the
            // matching fam_ent packet.
            clear.addProperty("id", e.getId());
            broadcast(sl, clear, -1, null);
            if (e.isAlive()) sl.sendParticles(ParticleTypes.SCULK_SOUL,
                    e.getX(), e.getY() + 0.4, e.getZ(), 10, 0.4, 0.3, 0.4, 0.02);
        }
        // Only a living entity is discarded; a dead one is already on its way out of the world.
        if (e.isAlive()) e.discard();
    }

    /** Called when a familiar dies: starts the respawn timer and forgets it. */
    static void onDeath(FamiliarEntity e) {
        FamiliarStore.Fam f = e.fam();
        if (f != null) {
            // Example: respawn_seconds = 300 sets respawnAt to now + 300 000 ms. summon refuses
            // until then, and the tick loop resets it and notifies the owner once it passes.
            f.respawnAt = System.currentTimeMillis()
                    + FamiliarDefs.cfg.respawn_seconds * 1000L;
            // The share is reset to full, so the first summon after recovery starts at full
            // health.
            f.health = 1f;
        }
        if (e.slot != null) ACTIVE.remove(e.slot, e);
        ACTIVE.values().remove(e);   // defensive: drop the entity under any key, not just its own slot key
        // Removes the id from the wanted list, so neither the join handler nor the tick loop
        // brings it back; the owner has to summon it again by hand.
        remember(FamiliarStore.peek(e.ownerId), e.famId, false);   // a dead one isn't auto-resummoned
        FamiliarStore.dirty();
        fx(e, "death", null);
        if (e.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SCULK_SOUL,
                    e.getX(), e.getY() + 0.5, e.getZ(), 30, 0.5, 0.5, 0.5, 0.04);
            JsonObject clear = new JsonObject();
            clear.addProperty("type", "fam_gone");
            clear.addProperty("id", e.getId());
            clear.addProperty("death", true);
            broadcast(sl, clear, -1, null);
        }
        // The owner may be offline; the notice and list refresh are then skipped.
        ServerPlayer op = server == null ? null : server.getPlayerList().getPlayer(e.ownerId);
        if (op != null) {
            FamiliarDefs.Species sp = e.species();
            MenuServer.notify(op, "error", (sp == null ? "Фамильяр" : sp.name) + " пал. "
                    + "Восстановится через " + mmss(FamiliarDefs.cfg.respawn_seconds * 1000L) + ".");
            sendList(op);
        }
    }

    /** Familiars whose XP changed, per owner, waiting to be pushed to the client. */
    private static final Map<UUID, Set<String>> XP_DIRTY = new HashMap<>();

    static void markXp(UUID owner, String famId) {
        // A LinkedHashSet per owner removes repeats and keeps the order of changes until flushXp
        // sends them on the next tick.
        XP_DIRTY.computeIfAbsent(owner, k -> new LinkedHashSet<>()).add(famId);
    }

    /** Ship the XP/ready patches of changed entries (one batch
     *  per player per tick, no full list). */
    static void flushXp(MinecraftServer server) {
        // XP_DIRTY is a plain HashMap, filled and emptied from the same server-thread paths.
        if (XP_DIRTY.isEmpty() || server == null) return;
        // -Dcalrarel.noXpPush=true turns the XP pushes off.
        if (Boolean.getBoolean("calrarel.noXpPush")) { XP_DIRTY.clear(); return; }
        for (var en : XP_DIRTY.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            // Offline owners are skipped, and the clear at the end drops their entries too.
            if (p == null) continue;
            JsonArray l = new JsonArray();
            for (String fid : en.getValue()) {
                FamiliarStore.Fam f = FamiliarStore.find(en.getKey(), fid);
                if (f == null) continue;
                JsonObject e = new JsonObject();
                e.addProperty("id", f.id);
                e.addProperty("level", f.level);
                e.addProperty("xp", f.xp);
                e.addProperty("need", FamiliarDefs.need(f.level));
                // Same readiness rule as sendList: below max level and xp at or above the need for
                // the current level.
                e.addProperty("ready", f.level < FamiliarDefs.cfg.max_level
                        && f.xp >= FamiliarDefs.need(f.level));
                e.addProperty("kills", f.kills);
                l.add(e);
            }
            if (l.isEmpty()) continue;
            JsonObject pkt = new JsonObject();
            pkt.addProperty("type", "fam_xp");
            pkt.add("list", l);
            MenuServer.send(p, pkt);
        }
        // Cleared after every owner is handled, so each change is sent at most once.
        XP_DIRTY.clear();
    }

    // ---------------------------------------------------------------- loop

    private static void tick(MinecraftServer s) {
        // Refreshed every tick, so server is set even if SERVER_STARTED fired before init.
        server = s;
        ticks++;
        // XP patches go out every tick. Everything below runs once per 20 ticks, about once a
        // second at normal tick rate.
        flushXp(s);
        if (ticks % 20 != 0) return;
        // Iterates a copy because despawnEntity and summon add and remove ACTIVE entries inside
        // the loop.
        for (var en : new ArrayList<>(ACTIVE.entrySet())) {
            FamiliarEntity e = en.getValue();
            ServerPlayer owner = e.ownerId == null ? null : s.getPlayerList().getPlayer(e.ownerId);
            // An offline owner's familiar is despawned without touching the wanted list, matching
            // the LEAVE handler.
            if (owner == null) { despawnEntity(e); continue; }
            // An entity the world removed without onDeath (for example unloaded) is re-summoned
            // for an online owner if its id is still wanted.
            if (!e.isAlive() && e.isRemoved()) {
                ACTIVE.remove(en.getKey(), e);
                // Re-summon it if the owner still wants it out.
                FamiliarStore.Player dp = FamiliarStore.peek(owner.getUUID());
                if (dp != null && wanted(dp).contains(e.famId)) summon(owner, e.famId, true);
                continue;
            }
            if (!owner.isAlive() || owner.isSpectator()) continue;   // ожидает хозяина
            // Dimension change: re-summon next to the owner.
            if (e.level() != owner.level()) {
                String fid = e.famId;
                despawnEntity(e);
                summon(owner, fid, true);
                continue;
            }
            double dist = e.distanceToSqr(owner);
            // Compared as squared distances. With leash_distance 24 the limit is 576, so a
            // familiar more than 24 blocks away is pulled in.
            if (dist > FamiliarDefs.cfg.leash_distance * FamiliarDefs.cfg.leash_distance) {
                // vanilla teleport + snap
                e.tryToTeleportToOwner();
                // 400 is 20 blocks squared. If the vanilla teleport found no spot and the familiar
                // is still that far, it is placed on the owner directly.
                if (e.distanceToSqr(owner) > 400) e.snapTo(owner.getX(), owner.getY(), owner.getZ());
            }
            // Stuck: over 8 seconds in place without a target while away
            // from the owner — move back to the owner.
            UUID id = en.getKey();
            long[] pos = STUCK.get(id);
            // Positions are stored in tenths of a block, so a change of more than 5 units (half a
            // block) on either axis counts as movement and restarts the timer.
            long gx = Math.round(e.getX() * 10), gz = Math.round(e.getZ() * 10);
            if (pos == null || Math.abs(pos[1] - gx) > 5 || Math.abs(pos[2] - gz) > 5) {
                STUCK.put(id, new long[]{ticks, gx, gz});
            } else if (ticks - pos[0] > 160 && dist > 36 && e.getTarget() == null) {
                unstuck(e);
                STUCK.remove(id);
            }
            // A familiar inside a block is moved right away, without waiting for the stuck timer.
            if (e.isInWall()) unstuck(e);
        }
        // Periodic save every 600 ticks (30 s).
        if (ticks % 600 == 0) FamiliarStore.save(false);
        // Familiars that are not summoned slowly heal back; finished
        // respawn timers notify the owner.
        if (ticks % 100 == 0) for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            FamiliarStore.Player fp = FamiliarStore.peek(p.getUUID());
            if (fp == null) continue;
            long greenNow = System.currentTimeMillis();
            for (FamiliarStore.Fam f : fp.list) {
                if (f.respawnAt <= 0 && f.health < 1f
                        && activeById(p.getUUID(), f.id) == null) {
                    f.health = Math.min(1f, f.health + 0.05f);
                    FamiliarStore.dirty();
                }
                // A finished timer is reset to 0 before the notice, so each recovery is announced
                // once. From the next pass the heal branch above applies.
                if (f.respawnAt > 0 && f.respawnAt <= greenNow) {
                    f.respawnAt = 0;
                    FamiliarStore.dirty();
                    FamiliarDefs.Species sp = FamiliarDefs.species(f.species);
                    MenuServer.notify(p, "ok", (sp == null ? "Фамильяр" : sp.name)
                            + " восстановился и снова готов к призыву.");
                }
            }
        }
    }

    /**
     * Keyed by slot key and holding {tick, x × 10, z × 10} from the last time the familiar moved.
     */
    private static final Map<UUID, long[]> STUCK = new HashMap<>();

    /** Teleport to the owner and reset the path. */
    static void unstuck(FamiliarEntity e) {
        // Without a living owner there is nowhere to go.
        LivingEntity o = e.getOwner();
        if (o == null) return;
        // The path is stopped first so the navigation doesn't walk back to the old spot after the
        // teleport.
        e.getNavigation().stop();
        e.tryToTeleportToOwner();
        // 16 is 4 blocks squared. If the vanilla teleport didn't bring it within that range, or it
        // is still inside a block, it is placed on the owner.
        if (e.distanceToSqr(o) > 16 || e.isInWall())
            e.snapTo(o.getX(), o.getY(), o.getZ());
    }

    // ----------------------------------------------------------- kill xp

    private static void onMobDeath(LivingEntity victim, DamageSource src) {
        // Deaths of players and familiars never give familiar XP.
        if (victim instanceof Player || victim instanceof FamiliarEntity) return;
        if (ACTIVE.isEmpty()) return;
        if (!(victim.level() instanceof ServerLevel sl)) return;
        // The registry key as text, such as "minecraft:zombie", is what FamiliarDefs.killXp
        // receives together with the hostile flag.
        String type = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()));
        int baseXp = FamiliarDefs.killXp(type, victim instanceof Enemy);
        if (baseXp <= 0) return;
        // The participation window is in game ticks: participation_seconds 10 gives 200 ticks
        // between the familiar's last hit and the kill.
        int sight = FamiliarDefs.cfg.participation_seconds;
        long now = sl.getGameTime();
        // Credit every familiar that hit the mob recently.
        for (FamiliarEntity fe : ACTIVE.values()) {
            // remove clears the hit record whether or not it still counts, so a victim entity id
            // is credited at most once per familiar.
            Long hit = fe.hits.remove(victim.getId());
            if (hit == null || now - hit > 20L * sight) continue;
            // A dead familiar earns nothing for the kill, even if it hit the victim in time.
            if (!fe.isAlive()) continue;
            FamiliarStore.Fam f = fe.fam();
            if (f == null) continue;
            int xp = antiFarm(f, fe.ownerId, baseXp, victim.getX(), victim.getZ());
            // The kill counter grows even when antiFarm returns 0 XP.
            f.kills++;
            if (xp > 0) addXp(fe.ownerId, f, xp, fe);
        }
    }

    /** XP after the anti-farm penalties and the hourly cap; 0 = no XP. */
    static int antiFarm(FamiliarStore.Fam f, UUID player, int baseXp,
                        double x, double z) {
        // Each familiar keeps a deque of {time, x, z} for its recent kills. Entries older than
        // farm_window_minutes are dropped from the front, which works because entries are appended
        // in time order.
        FamiliarDefs.Config cfg = FamiliarDefs.cfg;
        long now = System.currentTimeMillis();
        long dayMs = cfg.farm_window_minutes * 60_000L;
        Deque<long[]> ring = KILLS.computeIfAbsent(f.id, k -> new ArrayDeque<>());
        while (!ring.isEmpty() && now - ring.peekFirst()[0] > dayMs) ring.pollFirst();
        // total and spot count earlier kills only; the current kill is appended after counting. It
        // is appended even when the result below is 0.
        int total = ring.size();
        int spot = 0;
        for (long[] k : ring)
            if (Math.hypot(k[1] - x, k[2] - z) <= cfg.spot_radius) spot++;
        ring.addLast(new long[]{now, (long) x, (long) z});

        double scaled = baseXp;
        // Order matters: the hard limit returns 0 before any scaling. The soft and spot factors
        // then multiply together. Example: base 10 with factors 0.5 and 0.5 gives 2.5.
        if (total >= cfg.farm_hard) return 0;
        if (total >= cfg.farm_soft) scaled *= cfg.farm_soft_factor;
        if (spot >= cfg.spot_limit) scaled *= cfg.spot_factor;
        // Hourly XP cap per player.
        FamiliarStore.Player fp = FamiliarStore.player(player);
        // The hour runs from the first kill after the previous hour ended, not on clock hours.
        if (now - fp.hourStart > 3600_000L) { fp.hourStart = now; fp.hourXp = 0; }
        // floor(x + U × 0.999) with U in [0,1) rounds 2.5 to 3 a little under half the time and to
        // 2 otherwise. Whole numbers never round up, since the added value stays below 1.
        int xp = (int) Math.floor(scaled + Math.random() * 0.999);   // random rounding
        // Limited to what is left of xp_per_hour_cap, and never below 0. Example: cap 500 with 495
        // used leaves at most 5.
        xp = Math.max(0, Math.min(xp, cfg.xp_per_hour_cap - fp.hourXp));
        fp.hourXp += xp;
        return xp;
    }

    static void addXp(UUID owner, FamiliarStore.Fam f, int xp, FamiliarEntity fe) {
        // Scaled by DeepNight.famMult() before the level checks, so the value reported by addXpCmd
        // uses the same factor.
        if (xp > 0) xp *= DeepNight.famMult();
        int max = FamiliarDefs.cfg.max_level;
        // At max level XP is not stored and no change is marked.
        if (f.level >= max) return;
        boolean wasReady = f.xp >= FamiliarDefs.need(f.level);
        // Added in long and capped at xpToMax for the current level, so large grants can't
        // overflow an int or pile up past what the remaining levels need.
        f.xp = (int) Math.min((long) f.xp + xp, FamiliarDefs.xpToMax(f.level));
        FamiliarStore.dirty();
        markXp(owner, f.id);
        // The notice fires only on the change from not ready to ready. Example: need 100 and xp 90
        // + 15 = 105 notifies; a later +15 doesn't.
        if (!wasReady && f.xp >= FamiliarDefs.need(f.level)) {
            ServerPlayer p = server == null ? null
                    : server.getPlayerList().getPlayer(owner);
            FamiliarDefs.Species sp = FamiliarDefs.species(f.species);
            if (p != null) {
                MenuServer.notify(p, "ach", (sp == null ? "Фамильяр" : sp.name)
                        + " набрал опыт для " + (f.level + 1) + " уровня — "
                        + "повышение за " + money(FamiliarDefs.cost(f.level))
                        + " в R → Фамильяры.");
                sendList(p);
            }
        }
    }

    /** Number with spaces as the thousands separator (4 000 ◈). */
    static String money(long n) {
        // Locale.ROOT groups with commas, which are then replaced with spaces: 4000 becomes "4 000
        // ◈".
        return String.format(Locale.ROOT, "%,d", n).replace(',', ' ') + " ◈";
    }

    // ------------------------------------------------------------ levelup

    /** Paid level-up: the site charges the player, and only after its
     *  confirmation is the new level applied. */
    static void levelUp(ServerPlayer p, String famId) {
        // All checks below run before anything is sent, so a refused request never reaches the
        // site.
        FamiliarStore.Fam f = FamiliarStore.find(p.getUUID(), famId);
        if (f == null) { MenuServer.notify(p, "error", "Такого фамильяра нет в твоей коллекции."); return; }
        if (f.level >= FamiliarDefs.cfg.max_level) { MenuServer.notify(p, "info", "Это уже максимальный уровень."); return; }
        if (f.xp < FamiliarDefs.need(f.level)) {
            MenuServer.notify(p, "error", "Сначала набери опыт: " + f.xp + " / "
                    + FamiliarDefs.need(f.level) + " XP.");
            return;
        }
        if (CalrarelSync.HTTP == null) { MenuServer.notify(p, "error", "Связь с сайтом не настроена на сервере."); return; }
        // add returns false while the same familiar already has a request in flight, so repeated
        // clicks are ignored without a message.
        if (!LEVELING.add(f.id)) return;   // already dispatched

        // Values are copied before the task is submitted. The reply is matched against from, not
        // against the live record, which can change while the request runs.
        int from = f.level;
        String grant = f.grant, fid = f.id;
        UUID owner = p.getUUID();
        // The server captured here is the one the reply is handed back to with execute.
        MinecraftServer s = server;
        JsonObject body = new JsonObject();
        body.addProperty("action", "level_up");
        JsonObject who = new JsonObject();
        who.addProperty("name", p.getGameProfile().name());
        who.addProperty("uuid", owner.toString());
        body.add("player", who);
        body.addProperty("grant", grant);
        body.addProperty("species", f.species);
        body.addProperty("from", from);
        body.addProperty("xp", f.xp);
        body.addProperty("need", FamiliarDefs.need(from));
        WEB.submit(() -> {
            JsonObject res = null;
            String err = null;
            // Any exception from the post leaves res null and keeps the message for the log; the
            // failure branch below handles it.
            try { res = CalrarelSync.HTTP.post("ingame_familiars.php", body); }
            catch (Exception e) { err = String.valueOf(e.getMessage()); }
            final JsonObject r = res;
            final String ce = err;
            s.execute(() -> {
                // Cleared before the result is applied, so the sendList that follows shows the
                // familiar as no longer leveling.
                LEVELING.remove(fid);
                ServerPlayer pl = s.getPlayerList().getPlayer(owner);
                if (r != null && r.has("ok") && r.get("ok").getAsBoolean()) {
                    applyLevelUp(owner, fid, from);   // first money, then level
                    if (pl != null && r.has("balance")) MenuServer.notify(pl, "info",
                            "Списано " + money(r.has("cost") ? r.get("cost").getAsLong() : 0)
                                    + ". Баланс: " + money(r.get("balance").getAsLong()));
                } else {
                    // Uses the site's message when the reply has one; otherwise a network error or
                    // an empty reply gets the generic text.
                    String msg = r != null && r.has("message") ? r.get("message").getAsString()
                            : "Сайт недоступен, попробуй позже.";
                    if (ce != null) AdminServer.LOG.warn("Familiar level-up {}: {}", grant, ce);
                    if (pl != null) {
                        MenuServer.notify(pl, "error", msg);
                        sendList(pl);
                    }
                }
            });
        });
    }

    /** Apply a paid level-up. Only the expected level is raised, so a
     *  repeated confirmation can't level the familiar twice. */
    static boolean applyLevelUp(UUID owner, String famId, int expected) {
        // Checks level and XP again, since admin commands or kills can change the record while the
        // payment is pending. Example: level 4, need 200, xp 250 becomes level 5 with 50 xp.
        FamiliarStore.Fam f = FamiliarStore.find(owner, famId);
        if (f == null || f.level != expected || f.level >= FamiliarDefs.cfg.max_level) return false;
        int need = FamiliarDefs.need(f.level);
        if (f.xp < need) return false;
        int oldLevel = f.level, oldStage = FamiliarDefs.stage(oldLevel);
        f.xp -= need;
        f.level++;
        FamiliarStore.dirty();
        FamiliarStore.log("level_up " + f.species + " " + oldLevel + "→" + f.level + " (" + f.grant + ")");
        // Saved right away so a charged level-up is written out without waiting for the 30-second
        // save.
        FamiliarStore.save(true);
        levelChanged(owner, f, null, oldLevel, oldStage);
        return true;
    }

    // ------------------------------------------------------------ effects

    /** After a level change: update the live entity and its nametag,
     *  tell the owner about unlocked abilities/health bonus/evolution,
     *  and play the effects. */
    static void levelChanged(UUID owner, FamiliarStore.Fam f,
                             FamiliarEntity maybe, int oldLevel, int oldStage) {
        // Without species data there is no name or ability list, so nothing is updated or
        // announced.
        FamiliarDefs.Species sp = FamiliarDefs.species(f.species);
        if (sp == null) return;
        int newStage = FamiliarDefs.stage(f.level);
        ServerPlayer p = server == null ? null
                : server.getPlayerList().getPlayer(owner);
        FamiliarEntity e = maybe != null ? maybe : activeById(owner, f.id);
        // Only touch the summoned familiar with the same id.
        if (e != null && !f.id.equals(e.famId)) e = null;
        if (e != null) {
            e.lvl = f.level;
            e.applyStats();
            e.setCustomName(name(sp, f));
            if (e.level() instanceof ServerLevel sl) broadcast(sl, marker(e), -1, null);
            // Moving into a higher stage plays the ceremony and the evolve effect instead of the
            // plain level-up effect. A jump of several levels through setlevel still plays it
            // once.
            if (newStage > oldStage) {
                e.ceremony(newStage);
                fx(e, "evolve", String.valueOf(newStage));
            } else {
                fx(e, "levelup", null);
            }
        }
        if (p != null) {
            StringBuilder msg = new StringBuilder(sp.name + ": " + f.level + " уровень!");
            for (int i = 0; i < sp.abilities.size(); i++) {
                int unlockAt = FamiliarDefs.unlockLevel(i);
                // Announces abilities whose unlock level lies in (oldLevel, newLevel]. Example:
                // unlock levels 5, 10, 20 and a move from 9 to 10 announce the second ability
                // only; a jump from 1 to 20 through setlevel announces all three.
                if (unlockAt > oldLevel && unlockAt <= f.level) {
                    FamiliarDefs.Ability a = FamiliarDefs.ability(sp.abilities.get(i));
                    if (a != null) msg.append(" Новая способность: ").append(a.name).append('.');
                }
            }
            // The health notice fires only when health_bonus_level is crossed, not on every level
            // above it.
            if (oldLevel < FamiliarDefs.cfg.health_bonus_level
                    && f.level >= FamiliarDefs.cfg.health_bonus_level) {
                msg.append(" Здоровье +15 %.");
            }
            if (newStage > oldStage) {
                msg.append(newStage == 2
                        ? " ФИНАЛЬНАЯ ЭВОЛЮЦИЯ — пробуждение завершено!"
                        : " ПРОБУЖДЕНИЕ — первая эволюция!");
            }
            // Evolutions use the "ach" notice type; plain level-ups use "ok".
            MenuServer.notify(p, newStage > oldStage ? "ach" : "ok", msg.toString());
            sendList(p);
        }
    }

    /** Marker packet for clients: species, texture (with the owner's
     *  equipped skin), animation, rarity, level, stage, parts and behaviour. */
    static JsonObject marker(FamiliarEntity e) {
        // Works for partly loaded entities: a missing species or record falls back to default
        // texture, rarity 1 and behaviour 1.
        FamiliarDefs.Species sp = e.species();
        FamiliarStore.Fam fam = e.fam();
        JsonObject o = new JsonObject();
        o.addProperty("type", "fam_ent");
        o.addProperty("id", e.getId());
        // Skin cosmetics apply only to species with a base model texture
        // (see FamiliarDefs.BASE_MODEL_TEXTURES).
        String egg = e.ownerId == null ? null : CosmeticServer.equipped(e.ownerId, "fam_skin");
        String base = sp == null ? "sculk_mite" : sp.texture;
        // Skins apply only to base model textures; any other species shows its own texture
        // whatever is equipped.
        if (!FamiliarDefs.BASE_MODEL_TEXTURES.contains(base)) egg = null;
        // Only the three known skin ids change the texture; any other equipped value keeps the
        // base texture.
        String mapped = "fam_skin_exclusive".equals(egg) ? "fam_crimson"
                : "fam_skin_spirit".equals(egg) ? "fam_spirit"
                : "fam_skin_shadow".equals(egg) ? "fam_shadow" : base;
        o.addProperty("species", e.speciesId);
        o.addProperty("texture", mapped);
        // Equipped animation cosmetic.
        String anim = e.ownerId == null ? null : CosmeticServer.equipped(e.ownerId, "fam_anim");
        if (anim != null) o.addProperty("anim", anim);
        o.addProperty("rarity", sp == null ? 1 : sp.rarity);
        o.addProperty("level", e.lvl);
        o.addProperty("stage", FamiliarDefs.stage(e.lvl));
        // An owner-less entity is sent with an empty owner string.
        o.addProperty("owner", e.ownerId == null ? "" : e.ownerId.toString());
        JsonArray parts = new JsonArray();
        if (sp != null) for (String part : sp.parts) parts.add(part);
        o.add("parts", parts);
        o.addProperty("behavior", fam == null ? 1 : fam.behavior);
        return o;
    }

    /** One-off effect events: summon / levelup / evolve / death. */
    static void fx(FamiliarEntity e, String kind, String arg) {
        // Effects are sent only from server levels, to players within fx_distance of the familiar
        // in the same level (see broadcast).
        if (!(e.level() instanceof ServerLevel sl)) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "fam_fx");
        o.addProperty("id", e.getId());
        o.addProperty("kind", kind);
        if (arg != null) o.addProperty("arg", arg);
        FamiliarDefs.Species sp = e.species();
        o.addProperty("rarity", sp == null ? 1 : sp.rarity);
        o.addProperty("stage", FamiliarDefs.stage(e.lvl));
        o.addProperty("x", e.getX());
        o.addProperty("y", e.getY());
        o.addProperty("z", e.getZ());
        broadcast(sl, o, FamiliarDefs.cfg.fx_distance, e.position());
    }

    /** Jumpscare for players within 14 blocks of the familiar, at most
     *  once per 45 seconds per player. */
    private static final Map<UUID, Long> SCREAMED = new ConcurrentHashMap<>();
    /**
     * 196 is 14 blocks squared. The cooldown map is keyed by the viewer only, so the 45 s limit
     * applies across all familiars.
     */
    static void screamer(FamiliarEntity e) {
        if (!(e.level() instanceof ServerLevel sl)) return;
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("type", "fam_scream");
        o.addProperty("face", e.look());
        for (ServerPlayer q : sl.getServer().getPlayerList().getPlayers()) {
            if (q.level() != sl || q.distanceToSqr(e) > 196) continue;
            Long last = SCREAMED.get(q.getUUID());
            if (last != null && now - last < 45_000) continue;
            SCREAMED.put(q.getUUID(), now);
            MenuServer.send(q, o);
        }
    }

    /**
     * A dist of 0 or less sends to every online player in any dimension. Otherwise only players in
     * the same level within dist blocks of point receive it.
     */
    private static void broadcast(ServerLevel sl, JsonObject pkt, double dist, Vec3 point) {
        for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
            if (dist > 0 && (p.level() != sl || p.position().distanceToSqr(point) > dist * dist)) continue;
            MenuServer.send(p, pkt);
        }
    }

    // ------------------------------------------------------------ menu op

    static void onMenu(MinecraftServer s, ServerPlayer p, JsonObject d) {
        // Menu calls also refresh server, so handlers that use it work even if a menu packet
        // arrives first.
        server = s;
        // With no op the request is a plain list refresh; with no id, id stays null, which recall
        // treats as "all".
        String op = d.has("op") ? d.get("op").getAsString() : "list";
        String id = d.has("id") ? d.get("id").getAsString() : null;
        // Anti-spam: 700ms gap between operations from the same player
        // (list is requested automatically, don't gate it).
        if (!op.equals("list")) {
            long now = System.currentTimeMillis();
            Long last = LAST_ACTION.get(p.getUUID());
            if (last != null && now - last < 700) {
                MenuServer.notify(p, "info", "Не так быстро.");
                return;
            }
            LAST_ACTION.put(p.getUUID(), now);
        }
        switch (op) {
            case "cast" -> {
                // Mode defaults to 0 when missing; a non-null reply from Springtrap.manual is
                // shown as info.
                String msg = Springtrap.manual(p, d.has("mode") ? d.get("mode").getAsInt() : 0);
                if (msg != null) MenuServer.notify(p, "info", msg);
            }
            case "summon" -> {
                String err = summon(p, id, false);
                if (err != null) MenuServer.notify(p, "error", err);
            }
            // An id that isn't summoned, or no id while nothing is summoned, does nothing and
            // shows no message; the list is still resent below.
            case "recall" -> {
                // Targeted when the id is given and summoned; without an id
                // recall everything.
                if (id != null && activeById(p.getUUID(), id) != null) {
                    despawnOne(p.getUUID(), id, false);
                    MenuServer.notify(p, "info", "Фамильяр отозван.");
                } else if (id == null && !activeOf(p.getUUID()).isEmpty()) {
                    despawn(p.getUUID(), false);
                    MenuServer.notify(p, "info", "Фамильяры отозваны.");
                }
            }
            case "levelup" -> levelUp(p, id);
            case "behavior" -> {
                FamiliarStore.Fam f = FamiliarStore.find(p.getUUID(), id);
                int mode = d.has("mode") ? d.get("mode").getAsInt() : 1;
                // Modes outside 0..3 or an unknown familiar change nothing and send no notice. The
                // index also selects the label below: 0 follow, 1 defend, 2 attack, 3 passive.
                if (f != null && mode >= 0 && mode <= 3) {
                    f.behavior = mode;
                    FamiliarStore.dirty();
                    FamiliarEntity e = activeById(p.getUUID(), f.id);
                    if (e != null) {
                        // Modes 0 and 3 drop the current target right away; the others keep it.
                        if (mode == 3 || mode == 0) e.setTarget(null);
                        // The marker carries the behaviour, so clients get the new mode at once.
                        if (e.level() instanceof ServerLevel sl) broadcast(sl, marker(e), -1, null);
                    }
                    MenuServer.notify(p, "ok", "Поведение: " + new String[]{
                            "Следовать", "Защищать", "Атаковать", "Пассивный"}[mode] + ".");
                }
            }
            default -> { /* "list" */ }
        }
        // Every op that passes the rate limit ends with a full list, including failed ones, so the
        // client state is refreshed.
        sendList(p);
    }

    /** Time of each player's last menu action (anti-spam). */
    private static final Map<UUID, Long> LAST_ACTION = new ConcurrentHashMap<>();

    /** Sends the familiar section of the menu to the player. */
    static void sendList(ServerPlayer p) {
        // The list shows stored records for online and offline familiars alike; entries whose
        // species is no longer defined are skipped.
        JsonObject o = new JsonObject();
        o.addProperty("type", "fam");
        FamiliarStore.Player fp = FamiliarStore.peek(p.getUUID());
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        if (fp != null) {
            // Summon cap for the menu.
            o.addProperty("maxSummon", MAX_SUMMON);
            for (FamiliarStore.Fam f : fp.list) {
                FamiliarEntity live = activeById(p.getUUID(), f.id);
                FamiliarDefs.Species sp = FamiliarDefs.species(f.species);
                if (sp == null) continue;
                JsonObject e = new JsonObject();
                e.addProperty("id", f.id);
                e.addProperty("species", f.species);
                e.addProperty("texture", sp.texture);
                e.addProperty("name", sp.name);
                e.addProperty("desc", sp.desc);
                e.addProperty("rarity", sp.rarity);
                e.addProperty("level", f.level);
                e.addProperty("xp", f.xp);
                e.addProperty("need", FamiliarDefs.need(f.level));
                e.addProperty("cost", FamiliarDefs.cost(f.level));
                e.addProperty("costToMax", FamiliarDefs.costToMax(f.level));
                e.addProperty("ready", f.level < FamiliarDefs.cfg.max_level
                        && f.xp >= FamiliarDefs.need(f.level));
                e.addProperty("leveling", LEVELING.contains(f.id));
                e.addProperty("stage", FamiliarDefs.stage(f.level));
                e.addProperty("behavior", f.behavior);
                e.addProperty("kills", f.kills);
                // Display HP = level-scaled max; summoned → live health, else the stored share.
                boolean out = live != null && f.id.equals(live.famId) && live.isAlive();
                double maxHp = FamiliarDefs.maxHealth(sp, f.level);
                e.addProperty("maxHp", Math.round(maxHp));
                e.addProperty("hp", Math.round(out ? live.getHealth() : maxHp * f.health));
                e.addProperty("summoned", out);
                e.addProperty("respawnIn", Math.max(0, f.respawnAt - now));
                // Rounded to one decimal: 7.25 becomes 72.5, rounds to 73, and shows as 7.3.
                e.addProperty("damage", Math.round(FamiliarDefs.damage(sp, f.level) * 10) / 10.0);
                JsonArray parts = new JsonArray();
                for (String part : sp.parts) parts.add(part);
                e.add("parts", parts);
                JsonArray abilities = new JsonArray();
                for (int i = 0; i < sp.abilities.size(); i++) {
                    FamiliarDefs.Ability a = FamiliarDefs.ability(sp.abilities.get(i));
                    if (a == null) continue;
                    JsonObject ab = FamiliarDefs.abilityJson(a);
                    // Unlock levels for the list come from Springtrap.unlockForList, and open
                    // compares them with the stored level.
                    int unlock = Springtrap.unlockForList(i, sp);
                    ab.addProperty("unlock", unlock);
                    ab.addProperty("open", f.level >= unlock);
                    if (out) {   // remaining cooldown in seconds of the summoned familiar
                        Long ready = live.cooldownUntil.get(a.id);
                        long t = ready == null ? 0 : ready - live.level().getGameTime();
                        // Cooldown ends are in game ticks; the remaining ticks are divided by 20
                        // with integer division, so 39 ticks show as 1 s and a past end shows 0.
                        ab.addProperty("cd", Math.max(0, t / 20));
                    }
                    abilities.add(ab);
                }
                e.add("abilities", abilities);
                list.add(e);
            }
        }
        o.add("list", list);
        JsonObject cfg = new JsonObject();
        cfg.addProperty("max", FamiliarDefs.cfg.max_level);
        cfg.addProperty("hpBonus", FamiliarDefs.cfg.health_bonus_level);
        cfg.addProperty("evo1", FamiliarDefs.cfg.evolution1_level);
        cfg.addProperty("evo2", FamiliarDefs.cfg.evolution2_level);
        JsonArray unlock = new JsonArray();
        for (int u : FamiliarDefs.cfg.unlock_levels) unlock.add(u);
        cfg.add("unlock", unlock);
        o.add("cfg", cfg);
        MenuServer.send(p, o);
    }

    // ----------------------------------------------------- extern / cases

    /** Grant a familiar; a species the player already has turns into XP. */
    static String grant(UUID owner, String nick, String speciesId, String source,
                        String grantId, long paid) {
        // Default form: not a case reel and no case pool.
        return grant(owner, nick, speciesId, source, grantId, paid, false);
    }

    /** {@code reel} — the case opening is shown in the world, so the
     *  «Новый фамильяр!» chat notice and the duplicate toast are skipped. */
    static String grant(UUID owner, String nick, String speciesId, String source,
                        String grantId, long paid, boolean reel) {
        return grant(owner, nick, speciesId, source, grantId, paid, reel, null);
    }

    static String grant(UUID owner, String nick, String speciesId, String source,
                        String grantId, long paid, boolean reel, Set<String> pool) {
        // Эксклюзив выдаётся только админом.
        if (Springtrap.blockedGrant(speciesId, grantId)) return "exclusive_admin_only";
        if (FamiliarDefs.species(speciesId) == null
                || FamiliarStore.REMOVED.contains(speciesId))
            return "unknown_species";
        // A grant id already recorded returns duplicate, so the same grant can't be applied twice.
        if (FamiliarStore.granted(grantId)) return "duplicate";
        FamiliarStore.Player fp = FamiliarStore.peek(owner);
        FamiliarStore.Fam dup = null;
        // The first familiar of the same species counts as the duplicate.
        if (fp != null) for (FamiliarStore.Fam f : fp.list)
            if (speciesId.equals(f.species)) { dup = f; break; }
        if (dup != null) {   // повтор — не второй фамильяр, а XP
            // Админская выдача — никакой молчаливой конвертации в опыт.
            if (source != null && source.startsWith("admin"))
                return "у игрока уже есть такой фамильяр";
            // A missing or empty grant id is replaced with a random auto: id, so markGrant always
            // has a key.
            String g = grantId == null || grantId.isEmpty() ? "auto:" + UUID.randomUUID() : grantId;
            FamiliarStore.markGrant(g, owner, "repeat " + speciesId + " → XP");
            // A repeat is worth one full level of XP at the current level, at least 1. Example:
            // need(3) = 150 gives +150 before DeepNight.famMult(); at max level addXp stores
            // nothing.
            int xp = Math.max(1, FamiliarDefs.need(dup.level));
            addXp(owner, dup, xp, activeById(owner, dup.id));
            FamiliarStore.save(true);
            ServerPlayer opp = server == null ? null : server.getPlayerList().getPlayer(owner);
            if (opp != null) {
                FamiliarDefs.Species sp = FamiliarDefs.species(speciesId);
                String msg = "«" + sp.name + "» у тебя уже есть — повтор превратился в +"
                        + xp + " опыта для него.";
                // Case openings show the repeat in the world with its own subtitle; other grants
                // get the drop toast and a chat notice.
                if (reel) { caseWorld(opp, sp, "Повтор → +" + xp + " опыта"); }
                else {
                    sendDrop(opp, sp, false, pool);
                    MenuServer.notify(opp, "ach", msg);
                }
                sendList(opp);
            }
            return "ok";
        }
        // A null from FamiliarStore.grant stops here before any save or notice.
        if (FamiliarStore.grant(owner, nick, speciesId, source, grantId, paid) == null)
            return "error";
        FamiliarStore.save(true);
        ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(owner);
        if (p != null) {
            FamiliarDefs.Species sp = FamiliarDefs.species(speciesId);
            // For reel grants the world effect replaces the chat notice; sendDrop still runs for
            // both paths.
            if (!reel) MenuServer.notify(p, "ach", "Новый фамильяр: " + sp.name
                    + " (" + FamiliarDefs.rarityName(sp.rarity)
                    + ")! Открой R → Фамильяры.");
            sendDrop(p, sp, reel, pool);
            sendList(p);
        }
        return "ok";
    }

    /** Фиксированный пул кейса из d.pool, или null (не массив / пустой). */
    static Set<String> poolOf(JsonObject d) {
        // Returns null when there is no array, so callers fall back to all enabled species.
        if (d == null || !d.has("pool") || !d.get("pool").isJsonArray()) return null;
        HashSet<String> s = new HashSet<>();
        // Elements that can't be read as strings are skipped.
        for (JsonElement e : d.getAsJsonArray("pool")) try { s.add(e.getAsString()); } catch (Exception ig) {}
        return s.isEmpty() ? null : s;
    }

    /** Notify the player about their new familiar (toast in the menu,
     *  or the case opening in the world for {@code reel}). */
    static void sendDrop(ServerPlayer p, FamiliarDefs.Species sp, boolean reel) {
        // Without a pool every enabled species counts as a choice.
        sendDrop(p, sp, reel, null);
    }

    static void sendDrop(ServerPlayer p, FamiliarDefs.Species sp, boolean reel,
                         Set<String> pool) {
        JsonObject r = new JsonObject();
        r.addProperty("type", "fam_drop");
        r.addProperty("name", sp.name);
        r.addProperty("rarity", sp.rarity);
        r.addProperty("texture", sp.texture == null ? "" : sp.texture);
        r.addProperty("reel", reel);
        if (reel) {
            // Enabled species of the case pool (all enabled ones without a pool).
            JsonArray choices = new JsonArray();
            // For a reel, choices holds every enabled species, or only those in the pool when a
            // non-empty pool is given.
            for (FamiliarDefs.Species s : FamiliarDefs.cfg.species.values())
                if (s.enabled && (pool == null || pool.isEmpty() || pool.contains(s.id))) {
                    JsonObject pe = new JsonObject();
                    pe.addProperty("name", s.name);
                    pe.addProperty("rarity", s.rarity);
                    pe.addProperty("texture", s.texture == null ? "" : s.texture);
                    choices.add(pe);
                }
            r.add("pool", choices);
        }
        if (reel) caseWorld(p, sp);   // кейсы — в мире (см. caseWorld)
        else MenuServer.send(p, r);
    }

    /** Кейс — в мире: эффект открытия перед игроком, который видят все
     *  игроки поблизости (до 48 блоков). */
    static void caseWorld(ServerPlayer p, FamiliarDefs.Species sp) {
        caseWorld(p, sp, "Новый фамильяр! Открой R → Фамильяры");
    }
    static void caseWorld(ServerPlayer p, FamiliarDefs.Species sp, String sub) {
        try {
            Vec3 look = p.getLookAngle();
            // Horizontal length of the look vector; the 0.001 floor keeps the division finite when
            // the player looks straight up or down.
            double hl = Math.max(0.001, Math.sqrt(look.x * look.x + look.z * look.z));
            // The case spot is 2.2 blocks ahead of the player on the horizontal plane, at foot
            // height.
            double px = p.getX() + look.x / hl * 2.2;
            double pz = p.getZ() + look.z / hl * 2.2;
            double py = p.getY();
            JsonObject w = new JsonObject();
            w.addProperty("type", "case_world");
            w.addProperty("x", px); w.addProperty("y", py); w.addProperty("z", pz);
            w.addProperty("yaw", p.getYRot() + 180f);
            w.addProperty("texture", sp.texture == null ? "" : sp.texture);
            w.addProperty("rarity", sp.rarity);
            w.addProperty("owner", p.getGameProfile().name());
            w.addProperty("label", sp.name);
            w.addProperty("header", "CALRAREL · КЕЙС ФАМИЛЬЯРОВ");
            w.addProperty("case", "Кейс фамильяров");
            w.addProperty("sub", sub == null ? "" : sub);
            Component.literal("✦ " + p.getGameProfile().name()
                    + " открывает кейс: " + sp.name + " (" + FamiliarDefs.rarityName(sp.rarity) + ")!");
            for (ServerPlayer q : p.level().getServer().getPlayerList().getPlayers())
                if (q.level() == p.level() && q.distanceToSqr(px, py, pz) < 48 * 48) MenuServer.send(q, w);
        } catch (Throwable t) { CalrarelSync.LOG.warn("CALRAREL case world effect: {}", t.toString()); }
    }

    /** Кейс скинов/эффектов в мире. */
    static void cosCaseWorld(ServerPlayer p, String kd, String label, int rarity, String sub) {
        try {
            Vec3 look = p.getLookAngle();
            double hl = Math.max(0.001, Math.sqrt(look.x * look.x + look.z * look.z));
            double px = p.getX() + look.x / hl * 2.2, pz = p.getZ() + look.z / hl * 2.2, py = p.getY();
            JsonObject w = new JsonObject();
            w.addProperty("type", "case_world");
            w.addProperty("x", px); w.addProperty("y", py); w.addProperty("z", pz);
            w.addProperty("yaw", p.getYRot() + 180f);
            w.addProperty("texture", "");
            // Only the exact value "skins" selects the skin case; any other kd is shown as the
            // effects case.
            w.addProperty("chest", "skins".equals(kd) ? "case_skins" : "case_effects");
            // Rarity is clamped to 1..5 for the packet.
            w.addProperty("rarity", Math.max(1, Math.min(5, rarity)));
            w.addProperty("label", label);
            w.addProperty("sub", sub == null ? "" : sub);
            w.addProperty("header", "skins".equals(kd) ? "CALRAREL · КЕЙС СКИНОВ" : "CALRAREL · КЕЙС ЭФФЕКТОВ");
            w.addProperty("case", "skins".equals(kd) ? "Кейс скинов" : "Кейс эффектов");
            w.addProperty("owner", p.getGameProfile().name());
            Component.literal("✦ " + p.getGameProfile().name() + " открывает "
                    + ("skins".equals(kd) ? "Кейс скинов" : "Кейс эффектов") + ": " + label + "!");
            for (ServerPlayer q : p.level().getServer().getPlayerList().getPlayers())
                if (q.level() == p.level() && q.distanceToSqr(px, py, pz) < 48 * 48) MenuServer.send(q, w);
        } catch (Throwable t) { CalrarelSync.LOG.warn("CALRAREL cosmetic case effect: {}", t.toString()); }
    }

    // ------------------------------------------------------------- debug

    /** Test of the case animation with a random species of the given
     *  rarity; nothing is granted. */
    private static int dropTest(CommandSourceStack src, int rarity) {
        // Needs a player source; from the console it returns 0.
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        List<FamiliarDefs.Species> pool = new ArrayList<>();
        for (FamiliarDefs.Species s : FamiliarDefs.cfg.species.values())
            if (s.enabled && s.rarity == rarity && !FamiliarStore.REMOVED.contains(s.id)) pool.add(s);
        // If no enabled species has the wanted rarity, any enabled species not removed is used
        // instead.
        if (pool.isEmpty()) for (FamiliarDefs.Species s : FamiliarDefs.cfg.species.values())
            if (s.enabled && !FamiliarStore.REMOVED.contains(s.id)) pool.add(s);
        if (pool.isEmpty()) return 0;
        // A new Random per call picks evenly from the pool.
        FamiliarDefs.Species winner = pool.get(new Random().nextInt(pool.size()));
        sendDrop(p, winner, true);   // только анимация, без выдачи записи
        src.sendSuccess(() -> Component.literal("Тест анимации кейса (без выдачи фамильяра).").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    // ---------------------------------------------------------- commands

    private static void registerCommands() {
        // Suggests the names of all online players.
        SuggestionProvider<CommandSourceStack> nicks = (ctx, b) -> {
            for (ServerPlayer sp : ctx.getSource().getServer().getPlayerList().getPlayers())
                b.suggest(sp.getGameProfile().name());
            return b.buildFuture();
        };
        SuggestionProvider<CommandSourceStack> species = (ctx, b) -> {
            // Removed species ids are left out of the suggestions.
            for (String id : FamiliarDefs.cfg.species.keySet()) if (!FamiliarStore.REMOVED.contains(id)) b.suggest(id);
            return b.buildFuture();
        };
        // The check sits on each branch: the dispatcher merges every "calrarel" root into the first
        // one registered and keeps that node's requirement, not this one.
        Predicate<CommandSourceStack> admin = src -> src.getPlayer() == null
                || AdminServer.canUse(src.getServer(), src.getPlayer());
        // Springtrap registers its commands first, inside the same callback.
        CommandRegistrationCallback.EVENT.register((dp, ra, env) -> {
            Springtrap.registerCommands(dp);
            // Each subcommand under familiar, and reload, carries the admin requirement. setlevel
            // takes 1..30, addxp takes 1..100 000, evolve-test takes stage 1 or 2, and drop-test
            // without an argument uses rarity 3.
            dp.register(Commands.literal("calrarel")
                    .then(Commands.literal("familiar").requires(admin)
                    .then(Commands.literal("give")
                    .then(arg("player", nicks).then(Commands.argument("species", StringArgumentType.word())
                    .suggests(species).executes(c -> give(c.getSource(), sa(c, "player"), sa(c, "species"))))))
                    .then(Commands.literal("list")
                    .then(arg("player", nicks).executes(c -> list(c.getSource(), sa(c, "player")))))
                    .then(Commands.literal("revoke")
                    .then(arg("player", nicks).then(Commands.argument("id", StringArgumentType.word())
                    .executes(c -> revoke(c.getSource(), sa(c, "player"), sa(c, "id"))))))
                    .then(Commands.literal("setlevel")
                    .then(arg("player", nicks).then(Commands.argument("level", IntegerArgumentType.integer(1, 30))
                    .executes(c -> setLevel(c.getSource(), sa(c, "player"),
                            IntegerArgumentType.getInteger(c, "level"))))))
                    .then(Commands.literal("addxp")
                    .then(arg("player", nicks).then(Commands.argument("xp", IntegerArgumentType.integer(1, 100_000))
                    .executes(c -> addXpCmd(c.getSource(), sa(c, "player"),
                            IntegerArgumentType.getInteger(c, "xp"))))))
                    .then(Commands.literal("revive")
                    .then(arg("player", nicks).executes(c -> revive(c.getSource(), sa(c, "player")))))
                    .then(Commands.literal("kill")
                    .then(arg("player", nicks).executes(c -> killCmd(c.getSource(), sa(c, "player")))))
                    .then(Commands.literal("evolve-test")
                    .then(Commands.argument("stage", IntegerArgumentType.integer(1, 2))
                            .executes(c -> evolveTest(c.getSource(), IntegerArgumentType.getInteger(c, "stage")))))
                    .then(Commands.literal("drop-test")
                            .executes(c -> dropTest(c.getSource(), 3))
                    .then(Commands.argument("rarity", IntegerArgumentType.integer(1, 5))
                            .executes(c -> dropTest(c.getSource(), IntegerArgumentType.getInteger(c, "rarity")))))
                    .then(Commands.literal("log").executes(c -> log(c.getSource()))))
                    .then(Commands.literal("reload").requires(admin)
                    .executes(c -> {
                        // Reloads only the definitions; stored familiars and live entities are not
                        // changed.
                        FamiliarDefs.load();
                        c.getSource().sendSuccess(() -> Component.literal("Настройки фамильяров перечитаны.")
                                .withStyle(ChatFormatting.GRAY), true);
                        return 1;
                    })));
        });
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> arg(
            String name, SuggestionProvider<CommandSourceStack> sug) {
        // A single-word string argument with the given suggestions.
        return Commands.argument(name, StringArgumentType.word()).suggests(sug);
    }

    private static String sa(CommandContext<CommandSourceStack> c, String a) {
        return StringArgumentType.getString(c, a);
    }

    private static String actor(CommandSourceStack src) {
        // Console and other sources without a player are logged as "Console".
        return src.getPlayer() != null ? src.getPlayer().getGameProfile().name() : "Console";
    }

    private static ServerPlayer online(CommandSourceStack src, String nick) {
        // Characters other than letters, digits and underscore are removed before the lookup; the
        // failure message shows the nick as typed.
        ServerPlayer p = src.getServer().getPlayerList().getPlayerByName(
                nick.replaceAll("[^A-Za-z0-9_]", ""));
        if (p == null) src.sendFailure(Component.literal("Игрок " + nick + " не в сети."));
        return p;
    }

    /** The familiar a command applies to: the active one, otherwise the
     *  last one obtained (dead ones included). */
    private static FamiliarStore.Fam target(ServerPlayer p) {
        // Commands act on the current active familiar; without one, or if its id is gone from the
        // list, they use the last entry in the list.
        FamiliarStore.Player fp = FamiliarStore.peek(p.getUUID());
        if (fp == null || fp.list.isEmpty()) return null;
        if (fp.active != null) {
            FamiliarStore.Fam f = FamiliarStore.find(p.getUUID(), fp.active);
            if (f != null) return f;
        }
        return fp.list.get(fp.list.size() - 1);   // последний полученный
    }

    private static int give(CommandSourceStack src, String nick, String sp) {
        ServerPlayer p = online(src, nick);
        if (p == null) return 0;
        // Через единый гейт Springtrap.adminGrant.
        String err = Springtrap.adminGrant(p.getUUID(), p.getGameProfile().name(), sp,
                "admin", "cmd:" + UUID.randomUUID(), 0);
        if (!err.equals("ok")) {
            src.sendFailure(Component.literal("Не выдано: " + err));
            return 0;
        }
        FamiliarStore.log("admin give " + sp + " → " + p.getGameProfile().name() + " by " + actor(src));
        src.sendSuccess(() -> Component.literal("Выдан фамильяр " + sp + " игроку "
                + p.getGameProfile().name()).withStyle(ChatFormatting.GRAY), true);
        return 1;
    }

    private static int list(CommandSourceStack src, String nick) {
        ServerPlayer p = online(src, nick);
        if (p == null) return 0;
        FamiliarStore.Player fp = FamiliarStore.peek(p.getUUID());
        if (fp == null || fp.list.isEmpty()) {
            src.sendSuccess(() -> Component.literal("Коллекция пуста."), false);
            return 1;
        }
        long now = System.currentTimeMillis();
        for (FamiliarStore.Fam f : fp.list) {
            // The first 8 characters of the id are shown; revoke matches by prefix, so this short
            // form can be passed to it.
            String line = f.id.substring(0, 8) + "  " + f.species + "  ур." + f.level
                    + " (" + f.xp + "/" + FamiliarDefs.need(f.level) + ")  " + f.source
                    + (wanted(fp).contains(f.id) ? "  [призван]" : "")
                    + (f.respawnAt > now ? "  [мёртв]" : "");
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int revoke(CommandSourceStack src, String nick, String prefix) {
        ServerPlayer p = online(src, nick);
        if (p == null) return 0;
        FamiliarStore.Player fp = FamiliarStore.peek(p.getUUID());
        if (fp == null) return 0;
        // Iterates a copy because FamiliarStore.revoke changes fp.list. Only the first id with the
        // prefix is revoked.
        for (FamiliarStore.Fam f : new ArrayList<>(fp.list)) {
            if (f.id.startsWith(prefix)) {
                despawnOne(p.getUUID(), f.id, false);
                FamiliarStore.revoke(p.getUUID(), f.id, actor(src));
                FamiliarStore.save(true);
                sendList(p);
                src.sendSuccess(() -> Component.literal("Отозван " + f.species
                        + " (" + f.id.substring(0, 8) + ")").withStyle(ChatFormatting.GRAY), true);
                return 1;
            }
        }
        src.sendFailure(Component.literal("Нет фамильяра с таким id — смотри /calrarel familiar list " + nick));
        return 0;
    }

    private static int setLevel(CommandSourceStack src, String nick, int level) {
        ServerPlayer p = online(src, nick);
        if (p == null) return 0;
        FamiliarStore.Fam f = target(p);
        if (f == null) { src.sendFailure(Component.literal("У игрока нет фамильяров.")); return 0; }
        int oldLevel = f.level, oldStage = FamiliarDefs.stage(oldLevel);
        // The level is set as given and XP is reset to 0; levelChanged then announces every unlock
        // and stage crossed between the old and new level.
        f.level = level;
        f.xp = 0;
        FamiliarStore.dirty();
        FamiliarStore.log("admin setlevel " + f.species + " " + oldLevel + "→" + level
                + " for " + p.getGameProfile().name() + " by " + actor(src));
        levelChanged(p.getUUID(), f, null, oldLevel, oldStage);
        src.sendSuccess(() -> Component.literal("Уровень " + f.species + ": " + level)
                .withStyle(ChatFormatting.GRAY), true);
        return 1;
    }

    private static int addXpCmd(CommandSourceStack src, String nick, int xp) {
        ServerPlayer p = online(src, nick);
        if (p == null) return 0;
        FamiliarStore.Fam f = target(p);
        if (f == null) { src.sendFailure(Component.literal("У игрока нет фамильяров.")); return 0; }
        FamiliarStore.log("admin addxp " + xp + " " + f.species + " for "
                + p.getGameProfile().name() + " by " + actor(src));
        addXp(p.getUUID(), f, xp, null);   // the DeepNight multiplier applies here too
        // The message shows xp × DeepNight.famMult(), which can differ from what was stored when
        // the record is capped or already at max level.
        src.sendSuccess(() -> Component.literal("+" + xp * DeepNight.famMult() + " XP → " + f.species
                + " (ур. " + f.level + ")").withStyle(ChatFormatting.GRAY), true);
        return 1;
    }

    private static int revive(CommandSourceStack src, String nick) {
        ServerPlayer p = online(src, nick);
        if (p == null) return 0;
        FamiliarStore.Player fp = FamiliarStore.peek(p.getUUID());
        if (fp == null) return 0;
        // Every timer is cleared at once. The tick loop's notice checks respawnAt > 0, so no
        // recovery message follows, and healing of unsummoned familiars resumes on its next pass.
        for (FamiliarStore.Fam f : fp.list) f.respawnAt = 0;
        FamiliarStore.dirty();
        sendList(p);
        src.sendSuccess(() -> Component.literal("Таймеры возрождения сброшены.")
                .withStyle(ChatFormatting.GRAY), true);
        return 1;
    }

    private static int killCmd(CommandSourceStack src, String nick) {
        ServerPlayer p = online(src, nick);
        if (p == null) return 0;
        // ACTIVE.get with the owner UUID finds only slot 0, since slot 0 uses the owner UUID as
        // its key.
        FamiliarEntity e = ACTIVE.get(p.getUUID());
        if (e == null) { src.sendFailure(Component.literal("Фамильяр не призван.")); return 0; }
        // Magic damage of Float.MAX_VALUE is used to trigger the familiar's death for testing.
        e.hurtServer((ServerLevel) e.level(), e.damageSources().magic(), Float.MAX_VALUE);
        src.sendSuccess(() -> Component.literal("Тест смерти фамильяра.")
                .withStyle(ChatFormatting.GRAY), true);
        return 1;
    }

    /** Visual evolution test of our own familiar — without changing its level. */
    private static int evolveTest(CommandSourceStack src, int stage) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        // Also looks only at slot 0.
        FamiliarEntity e = ACTIVE.get(p.getUUID());
        if (e == null) { src.sendFailure(Component.literal("Сначала призови фамильяра.")); return 0; }
        e.ceremony(stage);
        fx(e, "evolve", String.valueOf(stage));
        src.sendSuccess(() -> Component.literal("Тестовая церемония пробуждения (стадия "
                + stage + ") — уровень не меняется.").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int log(CommandSourceStack src) {
        // Shows at most the last 15 log lines, oldest first.
        var l = FamiliarStore.data.log;
        for (int i = Math.max(0, l.size() - 15); i < l.size(); i++) {
            String line = l.get(i);
            src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /** The owner's cosmetics changed — resend the markers of all
     *  their live familiars. */
    static void cosmeticsChanged(UUID owner) {
        // Markers carry the skin and animation cosmetics, so each live familiar's marker is sent
        // again to all players.
        for (FamiliarEntity e : activeOf(owner)) {
            if (e.isAlive() && e.level() instanceof ServerLevel sl) broadcast(sl, marker(e), -1, null);
        }
    }

    static String mmss(long ms) {
        // Rounds up to whole seconds: 61 001 ms gives 62 s and "1:02"; 0 ms gives "0:00".
        long s = (ms + 999) / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    private static boolean isEntity(Entity e) { return e != null; }
}
