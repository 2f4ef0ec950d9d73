/*
 * Runs the server side of a per-player character "legacy" system. It keeps each player's level,
 * XP, ability ranks and trial progress through LegacyStore, and takes JSON actions from clients
 * over a custom payload. From those it casts abilities, buys upgrades and manages alliances. Each
 * tick it applies passives, refills energy and runs scheduled ability steps, and its damage and
 * death hooks change incoming damage and credit kills. Shared state sits in static maps keyed by
 * UUID or by "uuid|name" strings. Work from network threads and the web executor is handed back to
 * the server thread through execute before any of that state is touched.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * Static-only holder: the private constructor blocks instances, and all behaviour lives in static
 * methods over the static fields below.
 */
final class LegacyServer {

    private LegacyServer() {}

    /**
     * Runs every blocking HTTP post (upgrade payments and mirroring) on one daemon thread.
     * Requests are therefore handled one at a time in submission order, and the thread cannot keep
     * the JVM alive. Results are passed back to the server thread with execute before any state
     * changes.
     */
    private static final ExecutorService WEB = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CALRAREL-Legacy-Web");
        t.setDaemon(true);
        return t;
    });

    /**
     * Fixed modifier ids let addOrUpdateTransientModifier replace an existing modifier instead of
     * stacking a second one. They also let clearAttrs find and remove exactly these modifiers.
     */
    static final Identifier MOD_SPEED = Identifier.fromNamespaceAndPath("calrarel_sync", "legacy_speed");
    static final Identifier MOD_HP = Identifier.fromNamespaceAndPath("calrarel_sync", "legacy_hp");
    static final Identifier MOD_ATK = Identifier.fromNamespaceAndPath("calrarel_sync", "legacy_atk");

    /**
     * Captured on server start, on every tick and on every join. It is null before the first of
     * these, which is why afterDeath and forEachOnline check it.
     */
    static MinecraftServer srv;
    /**
     * Current energy per player, kept only in memory. tick refills it by 0.1 per tick up to
     * maxEnergy(stage). A missing entry counts as full in tick but as zero in cast and state.
     */
    static final Map<UUID, Double> ENERGY = new HashMap<>();
    /**
     * Cooldown ends as epoch milliseconds, keyed "uuid|abilityId". cast writes them, state reports
     * the remaining time, and testGrant wipes the player's entries.
     */
    static final Map<String, Long> READY = new HashMap<>();
    /**
     * Named timers keyed "uuid|name" in epoch milliseconds, such as memory, feather, medic,
     * nofall, transmute and ult_until. For rearming passives the timer means "ready once now has
     * passed it". For active windows such as transmute it means "in effect while now is before
     * it".
     */
    static final Map<String, Long> TIMER = new HashMap<>();
    // victim -> { attacker uuid, time of the ability hit }
    static final Map<UUID, Object[]> LAST_HIT = new HashMap<>();
    /**
     * Counts qualifying hits per attacker for vir_static; afterDamage resets it to 0 each time the
     * threshold is reached.
     */
    static final Map<UUID, Integer> HITS = new HashMap<>();
    /**
     * Whether the player stood in shade (raw brightness 7 or lower) at the last 10-tick check in
     * passives; read by allowDamage and passiveOn.
     */
    static final Map<UUID, Boolean> VEIL = new HashMap<>();
    /**
     * Time of the player's last accepted cast key press, used by cast to drop presses under 250 ms
     * apart.
     */
    static final Map<UUID, Long> PRESS = new HashMap<>();
    /**
     * Scheduled ability steps; tick copies and clears this list each tick and re-adds only the
     * tasks that should continue.
     */
    static final List<Task> TASKS = new ArrayList<>();
    /**
     * Holds entity ids rather than UUIDs of players with the menu open; the whole set is broadcast
     * to every client whenever it changes.
     */
    static final Set<Integer> IN_MENU = new HashSet<>();
    /**
     * Epoch millis of each player's latest ultimate cast. ultCast uses it to find who else cast
     * within the 6-second combo or fusion window.
     */
    static final Map<UUID, Long> ULT_AT = new HashMap<>();
    /**
     * Earliest epoch millis at which a full Fusion may start again; ultCast sets it ten minutes
     * ahead when a fusion begins.
     */
    static long fusionReadyAt = 0;

    /**
     * Entries "uuid|abilityId" for paid upgrades still waiting for the web reply. Each one
     * reserves a talent point in upgrade and is listed as pending in state. Every access is
     * wrapped in synchronized on the list itself.
     */
    private static final List<String> PENDING = new ArrayList<>();
    // set while re-applying reduced damage so the event does not handle it again
    private static boolean guard;
    /**
     * Counts server ticks since class load. It drives all periodic work and is the clock for Task
     * deadlines.
     */
    private static long tick;
    /**
     * Epoch millis before which mirror will not post. It is set 60 s ahead while a request is in
     * flight, 5 min ahead after an exception, and reset to 0 on any reply.
     */
    private static long mirrorBusyUntil;
    // while set, other players are never treated as enemies
    static boolean SAFE = false;
    static final Set<String> MIXED = Set.of("vir_storm", "bard_roots", "bard_gate", "az_ray", "az_rebirth",
            "mira_lily", "mira_spirit", "ivan_transmute", "ivan_opus", "uri_dark", "uri_seal");
    // invited player -> inviting player
    static final Map<UUID, UUID> ALLY_REQ = new HashMap<>();

    /**
     * The step runs while the owner is online and alive and the tick counter has not passed until.
     * every is the period in ticks, at least 1. age is a one-element array so the count can change
     * inside the immutable record. safe is the SAFE value at scheduling time, restored while the
     * step runs.
     */
    record Task(UUID owner, long until, int every, Step step, int[] age, boolean safe) {}

    /**
     * Receives the task's age in ticks since scheduling. Returning true keeps the task scheduled,
     * and false or a thrown exception drops it.
     */
    interface Step {
        boolean run(int age);
    }


    /**
     * Registers the serverbound action payload and the clientbound message payload. Fabric
     * requires a payload type to be registered before a receiver is added or a send is made, so
     * this has to run before init.
     */
    static void registerPayloads() {
        PayloadTypeRegistry.serverboundPlay().register(LegacyNet.Act.TYPE, LegacyNet.Act.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LegacyNet.Msg.TYPE, LegacyNet.Msg.CODEC);
    }

    /**
     * Loads stored records first, then subscribes to every server event, network channel and
     * command the system needs. It must be called once, because each call registers the handlers
     * again.
     */
    static void init() {
        LegacyStore.load();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            srv = server;
            CeremonyServer.onStart(server);
        });
        // Stores any pending changes on shutdown, after the ceremony has been stopped.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            CeremonyServer.onStop(server);
            LegacyStore.save();
        });
        ServerTickEvents.END_SERVER_TICK.register(LegacyServer::tick);

        // The join work is queued with execute so that it runs on the server thread.
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> server.execute(() ->
        {
            onJoin(h.player);
            CeremonyServer.onJoin(h.player);
        }));
        // Drops this system's attribute modifiers from the leaving player. Menus are rebroadcast
        // only if the player was actually in the open-menu set.
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> {
            CeremonyServer.onLeave(h.player);
            clearAttrs(h.player);
            if (IN_MENU.remove(h.player.getId()))
                server.execute(() -> broadcastMenus(server));
        });

        // Parsing and handling happen on the server thread. Malformed JSON, a non-object payload
        // or a bad field type throws, and the exception is logged and the action dropped.
        ServerPlayNetworking.registerGlobalReceiver(LegacyNet.Act.TYPE, (act, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> {
                try {
                    handle(sp, com.google.gson.JsonParser.parseString(act.json()).getAsJsonObject());
                } catch (Exception e) {
                    AdminServer.LOG.warn("[legacy] action failed: {}", e.toString());
                }
            });
        });

        ServerLivingEntityEvents.ALLOW_DAMAGE.register(LegacyServer::allowDamage);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(LegacyServer::afterDamage);
        ServerLivingEntityEvents.ALLOW_DEATH.register(LegacyServer::allowDeath);
        ServerLivingEntityEvents.AFTER_DEATH.register(LegacyServer::afterDeath);

        // Under /ally, the literal children accept, list and remove are matched before the free
        // player argument, so a nick equal to one of those words cannot be invited this way.
        CommandRegistrationCallback.EVENT.register((d, reg, env) -> d.register(
                literal("ally")
                .then(literal("accept").executes(c -> {
                    allyAccept(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(literal("list").executes(c -> {
                    allyList(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(literal("remove").then(argument("player", StringArgumentType.word())
                        .executes(c -> {
                            allyRemove(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "player"));
                            return 1;
                        })))
                .then(argument("player", StringArgumentType.word())
                        .executes(c -> {
                            allyAsk(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "player"));
                            return 1;
                        }))));

        // Allowed from the console (no player) or for players passing AdminServer.canUse.
        CommandRegistrationCallback.EVENT.register((d, reg, env) -> d.register(
                literal("calrarel-legacy")
                .requires(s -> s.getPlayer() == null || AdminServer.canUse(s.getServer(), s.getPlayer()))
                .then(literal("grant")
                        .then(argument("player", StringArgumentType.word())
                                .then(argument("char", StringArgumentType.word()).executes(c -> {
                                    ServerPlayer t = c.getSource().getServer().getPlayerList()
                                            .getPlayerByName(StringArgumentType.getString(c, "player"));
                                    String ch = StringArgumentType.getString(c, "char");
                                    if (t == null || LegacyDefs.get(ch) == null) {
                                        c.getSource().sendFailure(Component.literal(
                                                "Игрок не в сети или неизвестный персонаж (vir, bard, azrael, mira, ivan, uriel)."));
                                        return 0;
                                    }
                                    // The grant tag "cmd:<millis>" is stored in the record. awaken
                                    // returns a refusal as text rather than failing, so that text
                                    // is also shown as success.
                                    String r = awaken(t, ch, "cmd:" + System.currentTimeMillis(), false);
                                    c.getSource().sendSuccess(() -> Component.literal(r), true);
                                    return 1;
                                }))))
                .then(literal("xp")
                        .then(argument("player", StringArgumentType.word())
                                .then(argument("amount", IntegerArgumentType.integer(1, 100000)).executes(c -> {
                                    ServerPlayer t = c.getSource().getServer().getPlayerList()
                                            .getPlayerByName(StringArgumentType.getString(c, "player"));
                                    if (t == null || LegacyStore.get(t.getUUID()) == null) {
                                        c.getSource().sendFailure(Component.literal("У игрока нет наследия."));
                                        return 0;
                                    }
                                    addXp(t, IntegerArgumentType.getInteger(c, "amount"), "команда");
                                    return 1;
                                }))))
                .then(literal("level")
                        .then(argument("player", StringArgumentType.word())
                                .then(argument("level", IntegerArgumentType.integer(1, 30)).executes(c -> {
                                    ServerPlayer p = c.getSource().getServer().getPlayerList()
                                            .getPlayerByName(StringArgumentType.getString(c, "player"));
                                    LegacyStore.Rec r = p == null ? null : LegacyStore.get(p.getUUID());
                                    if (r == null) {
                                        c.getSource().sendFailure(Component.literal("У игрока нет наследия."));
                                        return 0;
                                    }
                                    // Sets the level directly, outside the trial cap, and zeroes
                                    // XP. It then reapplies attributes and pushes new state so the
                                    // client sees the change at once.
                                    r.level = IntegerArgumentType.getInteger(c, "level");
                                    r.xp = 0;
                                    LegacyStore.touch(r);
                                    LegacyStore.save();
                                    applyAttrs(p);
                                    sendState(p);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "Уровень наследия " + p.getGameProfile().name() + ": " + r.level
                                                    + " (администратор)."), true);
                                    return 1;
                                }))))
                .then(literal("energy")
                        .then(argument("player", StringArgumentType.word()).executes(c -> {
                            ServerPlayer p = c.getSource().getServer().getPlayerList()
                                    .getPlayerByName(StringArgumentType.getString(c, "player"));
                            LegacyStore.Rec r = p == null ? null : LegacyStore.get(p.getUUID());
                            if (r == null) {
                                c.getSource().sendFailure(Component.literal("У игрока нет наследия."));
                                return 0;
                            }
                            // Fills energy to the maximum of the player's current stage.
                            ENERGY.put(p.getUUID(), (double) LegacyDefs.maxEnergy(stage(r)));
                            sendState(p);
                            c.getSource().sendSuccess(
                                    () -> Component.literal("Энергия восстановлена."), true);
                            return 1;
                        })))
                .then(literal("niks")
                        .then(argument("on", IntegerArgumentType.integer(0, 1)).executes(c -> {
                            LegacyStore.data.niksAwakened = IntegerArgumentType.getInteger(c, "on") == 1;
                            LegacyStore.save();
                            c.getSource().sendSuccess(() -> Component.literal("Силы Никса: "
                                    + (LegacyStore.data.niksAwakened ? "пробуждены" : "спят до церемонии")), true);
                            return 1;
                        })))
                .then(literal("revoke").then(argument("player", StringArgumentType.word()).executes(c -> {
                    // Matches the stored nick without regard to case; when several records match,
                    // the last one visited wins.
                    String who = StringArgumentType.getString(c, "player");
                    String uuid = null;
                    for (var en : LegacyStore.data.players.entrySet())
                        if (en.getValue().nick.equalsIgnoreCase(who)) uuid = en.getKey();
                    if (uuid == null) {
                        c.getSource().sendFailure(Component.literal("Наследие игрока не найдено."));
                        return 0;
                    }
                    // Saving before the copy makes the backup hold the current state. Any copy
                    // failure, for example a missing backups folder, is ignored and removal still
                    // goes ahead.
                    LegacyStore.save();
                    try {
                        java.nio.file.Files.copy(
                                net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                                        .resolve("calrarel-legacy-data.json"),
                                net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                                        .resolve("calrarel_backups/calrarel-legacy-data.before-revoke-"
                                                + System.currentTimeMillis() + ".json"));
                    } catch (Exception ignored) {}
                    LegacyStore.data.players.remove(uuid);
                    LegacyStore.save();
                    // If the player is online, their modifiers are dropped and a has=false state
                    // is sent so the client clears its view.
                    net.minecraft.server.level.ServerPlayer tgt = c.getSource().getServer().getPlayerList()
                            .getPlayerByName(who);
                    if (tgt != null) { clearAttrs(tgt); sendState(tgt); }
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Наследие " + who + " снято (копия сохранена в config/calrarel_backups)."), true);
                    return 1;
                })))
                .then(literal("free")
                        .then(argument("on", IntegerArgumentType.integer(0, 1)).executes(c -> {
                            // Global switch: while set, upgrades apply at once without posting a
                            // payment.
                            LegacyStore.data.freeUpgrades = IntegerArgumentType.getInteger(c, "on") == 1;
                            LegacyStore.save();
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Улучшения без Осколков (только для тестового сервера): "
                                            + LegacyStore.data.freeUpgrades), true);
                            return 1;
                        })))
                .then(literal("ceremony").then(argument("op", StringArgumentType.greedyString()).executes(c -> {
                    // Null when run from the console, and passed on as is.
                    ServerPlayer ex = c.getSource().getPlayer();
                    com.google.gson.JsonObject act = new com.google.gson.JsonObject();
                    // The second word is sent both as nick and as value, and the last word as char
                    // (add <nick> <char>, test_grant <char>), so each ceremony op can read whichever
                    // it uses.
                    String[] parts = StringArgumentType.getString(c, "op").split(" ");
                    act.addProperty("op", parts[0]);
                    if (parts.length > 1) act.addProperty("nick", parts[1]);
                    if (parts.length > 1) act.addProperty("char", parts[parts.length - 1]);
                    if (parts.length > 1) act.addProperty("value", parts[1]);
                    String r = CeremonyServer.admin(c.getSource().getServer(), ex, act);
                    c.getSource().sendSuccess(() -> Component.literal(r), false);
                    return 1;
                })))));
    }


    /**
     * Null when the player has no record or the stored character id is not known to LegacyDefs.
     */
    static LegacyDefs.Char charOf(ServerPlayer p) {
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        return r == null ? null : LegacyDefs.get(r.chr);
    }

    /**
     * 0 means locked, when the level is below the ability's unlock level. An unstored rank counts
     * as 1, and a stored rank is clamped to 1..maxRank. Example: unlock 5, level 7, stored 9,
     * maxRank 5 gives 5.
     */
    static int rank(LegacyStore.Rec r, LegacyDefs.Ab a) {
        if (r == null || a == null || r.level < a.unlock) return 0;
        return Math.max(1, Math.min(a.maxRank, r.ranks.getOrDefault(a.id, 1)));
    }

    static int rank(ServerPlayer p, String id) {
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        if (r == null) return 0;
        LegacyDefs.Char ch = LegacyDefs.get(r.chr);
        return ch == null ? 0 : rank(r, ch.find(id));
    }

    /**
     * Reads the ability's value at its current rank, with the rank floored at 1. A locked ability
     * therefore yields its rank-1 value, and 0 comes back only when the character or ability is
     * missing. Callers check rank first where locking matters.
     */
    static double val(ServerPlayer p, String id, String key) {
        LegacyDefs.Char ch = charOf(p);
        if (ch == null) return 0;
        LegacyDefs.Ab a = ch.find(id);
        return a == null ? 0 : a.v(key, Math.max(1, rank(p, id)));
    }

    /**
     * The stage depends only on how many trials are finished.
     */
    static int stage(LegacyStore.Rec r) {
        return LegacyDefs.stage(r.trials.size());
    }

    /**
     * One point per level above 1, minus every rank bought above 1 across the character's
     * abilities. Example: level 6 with ranks a=3, b=2 and the rest at 1 uses 3, leaving 6-1-3=2.
     * It never goes below zero.
     */
    static int talentPoints(LegacyStore.Rec r) {
        LegacyDefs.Char ch = LegacyDefs.get(r.chr);
        int used = 0;
        if (ch != null)
            for (LegacyDefs.Ab a : ch.abs)
                used += Math.max(0, r.ranks.getOrDefault(a.id, 1) - 1);
        return Math.max(0, r.level - 1 - used);
    }



    /**
     * Targets must be online and not the sender. One request is kept per invitee, so a newer
     * invite replaces the inviter of an older one. The invitee gets a clickable chat button that
     * runs /ally accept.
     */
    static void allyAsk(ServerPlayer from, String nick) {
        ServerPlayer to = from.level().getServer().getPlayerList().getPlayerByName(nick);
        if (to == null || to == from) {
            MenuServer.notify(from, "error", "Игрок не в сети.");
            return;
        }
        if (allied(from, to)) {
            MenuServer.notify(from, "info", "Вы уже союзники.");
            return;
        }
        ALLY_REQ.put(to.getUUID(), from.getUUID());
        MenuServer.notify(from, "info", "Предложение союза отправлено игроку " + to.getGameProfile().name() + ".");
        to.sendSystemMessage(Component.literal("🤝 " + from.getGameProfile().name()
                + " предлагает союз: способности не будут вас ранить, а лечение будет общим. ")
                .withColor(0x5EF0DC)
                .append(Component.literal("[Принять]").withStyle(s -> s.withColor(0x3FE08A)
                        .withBold(true).withClickEvent(new ClickEvent.RunCommand("/ally accept")))));
    }

    /**
     * The request is consumed even if the inviter has gone offline, in which case the invitee is
     * told there is none. On success each UUID is appended to the other's stored list, making the
     * alliance mutual and persistent.
     */
    static void allyAccept(ServerPlayer to) {
        UUID fromId = ALLY_REQ.remove(to.getUUID());
        ServerPlayer from = fromId == null ? null : to.level().getServer().getPlayerList().getPlayer(fromId);
        if (from == null) {
            MenuServer.notify(to, "error", "Нет предложений союза.");
            return;
        }
        LegacyStore.data.allies.computeIfAbsent(from.getUUID().toString(), k -> new ArrayList<>())
                .add(to.getUUID().toString());
        LegacyStore.data.allies.computeIfAbsent(to.getUUID().toString(), k -> new ArrayList<>())
                .add(from.getUUID().toString());
        LegacyStore.save();
        MenuServer.notify(from, "success", "Союз с " + to.getGameProfile().name() + " заключён.");
        MenuServer.notify(to, "success", "Союз с " + from.getGameProfile().name() + " заключён.");
    }

    /**
     * Resolves the nick against online players first, then against stored legacy nicks. It fails
     * unless the target is in the caller's own list, and on success removes the link on both
     * sides.
     */
    static void allyRemove(ServerPlayer me, String nick) {
        String targetKey = null;
        for (ServerPlayer p : me.level().getServer().getPlayerList().getPlayers()) {
            if (p.getGameProfile().name().equalsIgnoreCase(nick)) targetKey = p.getUUID().toString();
        }
        if (targetKey == null)
            for (var e : LegacyStore.data.players.entrySet())
                if (e.getValue().nick.equalsIgnoreCase(nick)) targetKey = e.getKey();
        List<String> mine = LegacyStore.data.allies.get(me.getUUID().toString());
        if (targetKey == null || mine == null || !mine.remove(targetKey)) {
            MenuServer.notify(me, "error", "Такого союзника нет.");
            return;
        }
        List<String> theirs = LegacyStore.data.allies.get(targetKey);
        if (theirs != null) theirs.remove(me.getUUID().toString());
        LegacyStore.save();
        MenuServer.notify(me, "info", "Союз с " + nick + " разорван.");
    }

    /**
     * Names come from online players, then from stored records. An unknown UUID is shown by its
     * first 8 characters.
     */
    static void allyList(ServerPlayer me) {
        List<String> list = LegacyStore.data.allies.getOrDefault(me.getUUID().toString(), List.of());
        StringBuilder sb = new StringBuilder();
        for (String u : list) {
            ServerPlayer p = me.level().getServer().getPlayerList().getPlayer(UUID.fromString(u));
            String nick = p != null ? p.getGameProfile().name() : null;
            if (nick == null)
                for (var e : LegacyStore.data.players.entrySet())
                    if (e.getKey().equals(u)) nick = e.getValue().nick;
            sb.append(sb.length() == 0 ? "" : ", ").append(nick == null ? u.substring(0, 8) : nick);
        }
        me.sendSystemMessage(Component.literal("🤝 Союзники: "
                + (sb.length() == 0 ? "нет. Предложить: /ally ник" : sb)).withColor(0x5EF0DC));
    }

    /**
     * True for the same player, a vanilla team alliance, or a stored alliance. Only a's list is
     * consulted, so the result depends on argument order if the stored lists ever differ.
     */
    static boolean allied(ServerPlayer a, Player b) {
        if (a == b || a.isAlliedTo(b)) return true;
        List<String> list = LegacyStore.data.allies.get(a.getUUID().toString());
        return list != null && list.contains(b.getUUID().toString());
    }


    /**
     * Players count as enemies only outside SAFE mode, and only if they are alive, in survival or
     * adventure, not allied and not ceremony-protected. Non-players are excluded if dead,
     * invulnerable, a familiar or tagged as an effect or guardian entity. Hostile monsters count,
     * and other mobs count only while targeting a player.
     */
    static boolean isEnemy(LivingEntity e, ServerPlayer by) {
        if (e instanceof ServerPlayer p) {
            if (SAFE) return false;
            return p != by && p.isAlive() && !p.isSpectator() && !p.isCreative()
                    && !allied(by, p) && !CeremonyServer.protectedNow(p);
        }
        if (e == by || !e.isAlive() || e.isInvulnerable() || e instanceof Player) return false;
        if (FamiliarEntity.isFamiliar(e)) return false;
        if (e.entityTags().contains("niks_guardian") || e.entityTags().contains("niks_fx")
                || e.entityTags().contains("calrarel_fx")) return false;
        if (e instanceof Enemy) return true;
        return e instanceof Mob m && m.getTarget() instanceof Player;
    }

    /**
     * The box query covers the sphere's bounding cube. The squared-distance test then keeps only
     * entities whose position lies inside the radius r around c.
     */
    static List<LivingEntity> enemies(ServerPlayer by, Vec3 c, double r) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : by.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r)))
            if (isEnemy(e, by) && e.position().distanceToSqr(c) <= r * r)
                out.add(e);
        return out;
    }

    /**
     * Includes the caster, since allied(by, by) is true, and looks only at players in the caster's
     * own level.
     */
    static List<ServerPlayer> allies(ServerPlayer by, Vec3 c, double r) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : by.level().players())
            if (!p.isSpectator() && p.isAlive()
                    && p.position().distanceToSqr(c) <= r * r && allied(by, p))
                out.add(p);
        return out;
    }


    /**
     * The LAST_HIT entry is written before damage so afterDeath can credit an ability kill landing
     * within 3 s. Using the player as both source and direct entity also makes afterDamage treat
     * these hits like the player's own attacks. A damage exception is logged and swallowed so
     * callers looping over targets continue.
     */
    static void hurt(ServerPlayer by, LivingEntity e, float dmg) {
        if (dmg <= 0f) return;
        boolean inv = e.isInvertedHealAndHarm();
        LAST_HIT.put(e.getUUID(), new Object[] { by.getUUID(), System.currentTimeMillis() });
        if (e instanceof ServerPlayer vp)
            AdminServer.LOG.info("[legacy] pvp {} -> {} {}",
                    by.getGameProfile().name(), vp.getGameProfile().name(), dmg);
        try {
            e.hurtServer(by.level(), by.level().damageSources().indirectMagic(by, by), dmg);
        } catch (Exception ex) {
            AdminServer.LOG.warn("[legacy] damage: {}", ex.toString());
        }
        // For entities with inverted heal and harm the entry is written again after the hit, so it
        // exists with a fresh timestamp even if the hit itself changed it.
        if (inv) LAST_HIT.put(e.getUUID(), new Object[] { by.getUUID(), System.currentTimeMillis() });
    }

    /**
     * Counts only health actually gained after the max-health cap, and only when healing someone
     * else. Example: an ally at 18/20 healed by 5 gains 2, so heal_allies grows by 2.
     */
    static void heal(ServerPlayer by, ServerPlayer p, float hp) {
        float before = p.getHealth();
        p.heal(hp);
        float done = p.getHealth() - before;
        if (done > 0 && p != by) counter(by, "heal_allies", Math.round(done));
    }

    /**
     * Applied as non-ambient with visible particles, with src recorded as the effect's source
     * entity.
     */
    static void effect(LivingEntity e, Holder<MobEffect> eff, int ticks, int amp, ServerPlayer src) {
        e.addEffect(new MobEffectInstance(eff, ticks, amp, false, true), src);
    }

    /**
     * Absorption grants 4 health per amplifier level, so the amplifier is the smallest one
     * covering value. Example: value 10 gives ceil(2.5)-1 = 2, room for 12, and absorption becomes
     * max(current, 10). A value of 0 or less still gives amplifier 0.
     */
    static void shield(ServerPlayer p, float value, int ticks) {
        int amp = Math.max(0, (int) Math.ceil(value / 4.0) - 1);
        p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, ticks, amp, false, true));
        p.setAbsorptionAmount(Math.max(p.getAbsorptionAmount(), Math.min(value, 4.0f * (amp + 1))));
    }

    static void cleanse(LivingEntity p) {
        for (Holder<MobEffect> e : List.of(MobEffects.POISON, MobEffects.WITHER,
                MobEffects.WEAKNESS, MobEffects.SLOWNESS, MobEffects.BLINDNESS,
                MobEffects.NAUSEA, MobEffects.HUNGER, MobEffects.MINING_FATIGUE,
                MobEffects.DARKNESS))
            p.removeEffect(e);
    }

    /**
     * Only the horizontal part of dir is used, scaled to strength, and y is added as is. A
     * near-zero horizontal direction falls back to +Z. hurtMarked makes the server send the new
     * velocity to clients.
     */
    static void push(LivingEntity e, Vec3 dir, double strength, double y) {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        if (d.lengthSqr() < 1e-4) d = new Vec3(0, 0, 1);
        d = d.normalize().scale(strength);
        e.setDeltaMovement(e.getDeltaMovement().add(d.x, y, d.z));
        e.hurtMarked = true;
    }

    static void pt(ServerLevel level, ParticleOptions type, Vec3 c, int count,
                   double dx, double dy, double dz, double speed) {
        level.sendParticles(type, c.x, c.y, c.z, count, dx, dy, dz, speed);
    }

    static ParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(rgb, size);
    }

    static void snd(ServerLevel level, Vec3 c, Holder<SoundEvent> s, float vol, float pitch) {
        level.playSound(null, c.x, c.y, c.z, s, SoundSource.PLAYERS, vol, pitch);
    }

    static void snd(ServerLevel level, Vec3 c, SoundEvent s, float vol, float pitch) {
        level.playSound(null, c.x, c.y, c.z, s, SoundSource.PLAYERS, vol, pitch);
    }

    static double[] arr(Vec3 v) { return new double[] { v.x, v.y, v.z }; }

    /**
     * Coordinates are rounded to two decimals to keep fx payloads short, e.g. 12.3456 becomes
     * 12.35.
     */
    static JsonArray ja(Vec3 v) {
        JsonArray a = new JsonArray();
        a.add(Math.round(v.x * 100) / 100.0);
        a.add(Math.round(v.y * 100) / 100.0);
        a.add(Math.round(v.z * 100) / 100.0);
        return a;
    }

    /**
     * Stamps t=fx into the given object, which mutates it. It then sends one copy of the JSON to
     * every player in the same level within 96 blocks of c that can receive the message payload.
     */
    static void fx(ServerLevel level, Vec3 c, JsonObject f) {
        f.addProperty("t", "fx");
        String json = f.toString();
        for (ServerPlayer p : level.players())
            if (p.position().distanceToSqr(c) < 96.0 * 96.0
                    && ServerPlayNetworking.canSend(p, LegacyNet.Msg.TYPE))
                ServerPlayNetworking.send(p, new LegacyNet.Msg(json));
    }

    /**
     * Base effect object with kind, colour and duration in ms; callers add endpoints and width
     * before passing it to fx.
     */
    static JsonObject fxo(String kind, int color, int ms) {
        JsonObject f = new JsonObject();
        f.addProperty("k", kind);
        f.addProperty("c", color);
        f.addProperty("ms", ms);
        return f;
    }

    /**
     * Skips clients that did not register the message channel.
     */
    static void send(ServerPlayer p, JsonObject o) {
        if (ServerPlayNetworking.canSend(p, LegacyNet.Msg.TYPE))
            ServerPlayNetworking.send(p, new LegacyNet.Msg(o.toString()));
    }


    /**
     * Casts from the eye along the look vector, shortened at the first solid block so targets
     * behind walls are not found. It then asks for the closest enemy whose box the segment
     * crosses, searching a box around the segment grown by 1.2. Null means no enemy on the line.
     */
    static LivingEntity aimed(ServerPlayer p, double range) {
        ServerLevel level = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(range));
        BlockHitResult block = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, end,
                new AABB(eye, end).inflate(1.2), e -> e instanceof LivingEntity l && isEnemy(l, p),
                eye.distanceToSqr(end));
        return hit != null && hit.getEntity() instanceof LivingEntity l ? l : null;
    }

    /**
     * The first block hit along the look vector, or the full-range point when nothing is hit.
     */
    static Vec3 aimPoint(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(range));
        BlockHitResult block = p.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return block.getType() != HitResult.Type.MISS ? block.getLocation() : end;
    }

    // Walks back from the look target until the player's box fits without collision.
    static Vec3 safeAlong(ServerPlayer p, double maxDist) {
        ServerLevel level = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 dir = p.getLookAngle();
        BlockHitResult block = level.clip(new ClipContext(eye, eye.add(dir.scale(maxDist)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        double dist = block.getType() == HitResult.Type.MISS ? maxDist
                : Math.max(0, eye.distanceTo(block.getLocation()) - 0.6);
        for (double d = dist; d >= 1.0; d -= 0.25) {
            Vec3 c = eye.add(dir.scale(d)).subtract(0, p.getEyeHeight(), 0);
            for (double up : new double[] { 0, 0.5, 1.0, -0.5, 1.5 }) {
                Vec3 at = c.add(0, up, 0);
                var box = p.getDimensions(p.getPose()).makeBoundingBox(at);
                if (level.noCollision(p, box))
                    return at;
            }
        }
        return null;
    }

    /**
     * The second argument is a lifetime, not a delay: the task is dropped once the tick counter
     * passes now+delayTicks. The step first runs on the every-th tick after scheduling, and the
     * current SAFE value is captured for it. Example: later(p, 1, 1, s) runs s once on the next
     * tick.
     */
    static void later(ServerPlayer p, int delayTicks, int every, Step step) {
        TASKS.add(new Task(p.getUUID(), tick + delayTicks, Math.max(1, every),
                step, new int[] { 0 }, SAFE));
    }


    /**
     * Dispatches on the "a" field; unknown or missing actions are ignored. A cast without a slot
     * uses -1, which cast rejects. Trade actions are handed to TradeServer unchanged.
     */
    private static void handle(ServerPlayer p, JsonObject act) {
        switch (act.has("a") ? act.get("a").getAsString() : "") {
            case "cast" -> cast(p, act.has("slot") ? act.get("slot").getAsInt() : -1);
            case "upgrade" -> upgrade(p, act.has("ab") ? act.get("ab").getAsString() : "");
            case "state" -> sendState(p);
            case "menu" -> {
                boolean open = act.has("on") && act.get("on").getAsBoolean();
                // The Set add or remove result tells whether membership changed, so menus are
                // broadcast only on a real change.
                if (open ? IN_MENU.add(p.getId()) : IN_MENU.remove(p.getId()))
                    broadcastMenus(p.level().getServer());
            }
            case "pay", "tr_req", "tr_accept", "tr_decline", "tr_cancel",
                 "tr_add", "tr_remove", "tr_shards", "tr_ready" -> TradeServer.handle(p, act);
            case "cer" -> {
                if (!AdminServer.canUse(p.level().getServer(), p)) {
                    MenuServer.notify(p, "error",
                            "Церемонией управляют только администраторы.");
                    return;
                }
                // Ceremony ops are admin-only. The reply text is shown except for the status op,
                // which sends an empty message with the admin view.
                String r = CeremonyServer.admin(p.level().getServer(), p, act);
                String op = act.has("op") ? act.get("op").getAsString() : "status";
                CeremonyServer.sendAdmin(p, "status".equals(op) ? "" : r);
            }
        }
    }

    /**
     * Builds the full client snapshot. Players without a legacy get only has and ceremony_member.
     * need is 0 at level 30, energy is rounded to 0.1, left holds remaining cooldown ms, and cds
     * holds cooldown seconds, capped at 2 for test records.
     */
    static JsonObject state(ServerPlayer p) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "state");
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        LegacyDefs.Char c = r == null ? null : LegacyDefs.get(r.chr);
        o.addProperty("has", c != null);
        o.addProperty("ceremony_member", CeremonyServer.isMember(p));
        if (c == null) return o;
        long now = System.currentTimeMillis();
        int st = stage(r);
        o.addProperty("char", c.id);
        o.addProperty("level", r.level);
        o.addProperty("xp", r.xp);
        o.addProperty("need", r.level >= 30 ? 0 : LegacyDefs.xpFor(r.level));
        o.addProperty("cap", LegacyDefs.levelCap(r.trials.size()));
        o.addProperty("tp", talentPoints(r));
        o.addProperty("stage", st);
        o.addProperty("energy", Math.round(ENERGY.getOrDefault(p.getUUID(), 0d) * 10) / 10.0);
        o.addProperty("emax", LegacyDefs.maxEnergy(st));
        o.addProperty("free", LegacyStore.data.freeUpgrades || r.test);
        o.addProperty("test", r.test);
        JsonObject ranks = new JsonObject(), left = new JsonObject(), cds = new JsonObject(),
                on = new JsonObject();
        for (LegacyDefs.Ab a : c.abs) {
            ranks.addProperty(a.id, rank(r, a));
            Long rd = READY.get(p.getUUID() + "|" + a.id);
            if (rd != null && rd > now) left.addProperty(a.id, rd - now);
            if (a.kind != 'P' && rank(r, a) > 0)
                cds.addProperty(a.id, Math.min(r.test ? 2 : 1e9, a.v("cd", rank(r, a))));
            if (a.kind == 'P') on.addProperty(a.id, passiveOn(p, r, a));
        }
        o.add("ranks", ranks);
        o.add("left", left);
        o.add("cds", cds);
        o.add("on", on);
        Long ult = TIMER.get(p.getUUID() + "|ult_until");
        if (ult != null && ult > now) o.addProperty("ult_left", ult - now);
        JsonArray tr = new JsonArray();
        for (LegacyDefs.Trial t : c.trials) {
            JsonObject to = new JsonObject();
            to.addProperty("id", t.id());
            to.addProperty("done", r.trials.contains(t.id()));
            // Trial progress prefers the per-trial counter "counter@trialId", which counter()
            // fills only once the trial is reachable, and falls back to the raw counter total.
            // Progress is capped at the goal.
            long cur = r.counters.getOrDefault(t.counter() + "@" + t.id(),
                    r.counters.getOrDefault(t.counter(), 0L));
            to.addProperty("progress", Math.min(t.goal(), cur));
            tr.add(to);
        }
        o.add("trials", tr);
        // Reports pending upgrades as ability ids by dropping the "uuid|" prefix.
        synchronized (PENDING) {
            JsonArray pendArr = new JsonArray();
            String pre = p.getUUID() + "|";
            for (String s2 : PENDING)
                if (s2.startsWith(pre)) pendArr.add(s2.substring(s2.indexOf('|') + 1));
            o.add("pending", pendArr);
        }
        return o;
    }

    /**
     * For rearming passives "on" means ready, with the rearm time passed. For condition passives
     * it means the condition holds now: shade, natural ground underfoot, water or rain. Any other
     * unlocked passive is always on.
     */
    static boolean passiveOn(ServerPlayer p, LegacyStore.Rec r, LegacyDefs.Ab a) {
        if (rank(r, a) <= 0) return false;
        long now = System.currentTimeMillis();
        return switch (a.id) {
            case "vir_veil" -> VEIL.getOrDefault(p.getUUID(), false);
            case "bard_memory" -> TIMER.getOrDefault(p.getUUID() + "|memory", 0L) <= now;
            case "bard_pollen" -> onNature(p);
            case "az_feather" -> TIMER.getOrDefault(p.getUUID() + "|feather", 0L) <= now;
            case "mira_breath" -> p.isInWaterOrRain();
            case "ivan_medic" -> TIMER.getOrDefault(p.getUUID() + "|medic", 0L) <= now;
            default -> true;
        };
    }

    static void sendState(ServerPlayer p) {
        send(p, state(p));
    }

    /**
     * Sends the same list of entity ids to every online player.
     */
    static void broadcastMenus(MinecraftServer server) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "menus");
        JsonArray ids = new JsonArray();
        for (int id : IN_MENU) ids.add(id);
        o.add("ids", ids);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) send(p, o);
    }


    /**
     * False if either side has no character, so players without a legacy never form a combo.
     */
    static boolean charsDiffer(ServerPlayer a, ServerPlayer b) {
        String ca = UltCombo.charOf(a), cb = UltCombo.charOf(b);
        return ca != null && cb != null && !ca.equals(cb);
    }

    /**
     * The group is every online non-spectator with a legacy, plus the Niks owner once awakened,
     * and at least two are needed. Casters within the last 6 s, the caster included, form the list
     * called at. A Fusion needs everyone to have cast and a group of three or more. Otherwise the
     * most recent other caster with a different character is tried for a two-player combo.
     * Example: A at 0 s, B at 2 s, C casting at 5 s, three in the group, gives a Fusion.
     */
    static void ultCast(ServerPlayer caster) {
        if (srv == null) srv = caster.level().getServer();
        long now = System.currentTimeMillis();
        ULT_AT.put(caster.getUUID(), now);
        List<ServerPlayer> ultimate = new ArrayList<>();
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            var r = LegacyStore.get(p.getUUID());
            boolean has = (r != null && LegacyDefs.get(r.chr) != null)
                    || (NiksServer.isOwnerEntity(p) && LegacyStore.data.niksAwakened);
            if (has && !p.isSpectator()) ultimate.add(p);
        }
        if (ultimate.size() < 2) return;
        List<ServerPlayer> at = new ArrayList<>();
        for (ServerPlayer p : ultimate)
            if (now - ULT_AT.getOrDefault(p.getUUID(), 0L) <= 6000) at.add(p);
        boolean all = at.size() == ultimate.size() && ultimate.size() >= 3;
        if (!all) {
            if (at.size() >= 2) {
                ServerPlayer best = null;
                long bestT = -1;
                for (ServerPlayer q : at)
                    if (q != caster && charsDiffer(q, caster)) {
                        long t = ULT_AT.getOrDefault(q.getUUID(), 0L);
                        if (t > bestT) { bestT = t; best = q; }
                    }
                // On a successful combo both timestamps are dropped, so neither cast counts toward
                // another combo or fusion.
                if (best != null && UltCombo.tryStart(best, caster)) {
                    ULT_AT.remove(caster.getUUID());
                    ULT_AT.remove(best.getUUID());
                    return;
                }
            }
            // Without a combo, groups of three or more see fusion progress; smaller groups tell
            // nearby legacy holders within 40 blocks that the caster used an ultimate.
            if (ultimate.size() >= 3) {
                for (ServerPlayer a : at)
                    a.sendOverlayMessage(Component.literal("✦ Слияние Наследий: " + at.size()
                            + " / " + ultimate.size() + " — ульт нужен всем в течение 6 секунд")
                            .withColor(0xF5C542));
            } else {
                for (ServerPlayer a : ultimate)
                    if (a != caster && a.distanceTo(caster) < 40)
                        a.sendOverlayMessage(Component.literal("✦ " + caster.getGameProfile().name()
                                + " использовал ульт — ульт в течение 6 с, и ваши силы сплетутся")
                                .withColor(0xF5C542));
            }
            return;
        }
        if (now < fusionReadyAt) {
            for (ServerPlayer q : ultimate)
                MenuServer.notify(q, "info", "Слияние Наследий восстановится через "
                        + (fusionReadyAt - now) / 1000 + " с.");
            return;
        }
        // Fusion rearms ten minutes later, and all ultimate timestamps are cleared so the next
        // attempt starts fresh.
        fusionReadyAt = now + 600_000;
        ULT_AT.clear();
        Fusion.start(srv, ultimate);
    }


    /**
     * Each player may hold one legacy. Any existing record, same or different character, is
     * refused with a message string and nothing changes. A new record starts at level 1 with full
     * stage-1 energy and is saved at once.
     */
    static String awaken(ServerPlayer p, String charId, String grant, boolean ceremony) {
        LegacyDefs.Char c = LegacyDefs.get(charId);
        if (c == null) return "Неизвестный персонаж.";
        LegacyStore.Rec existing = LegacyStore.get(p.getUUID());
        if (existing != null && existing.chr.equals(charId))
            return p.getGameProfile().name() + " уже пробудил наследие «"
                    + c.legacy + "» — повторной награды нет.";
        if (existing != null)
            return p.getGameProfile().name() + " уже владеет другим наследием ("
                    + existing.chr + ") — смена только через снятие.";
        LegacyStore.Rec r = new LegacyStore.Rec();
        r.nick = p.getGameProfile().name();
        r.chr = charId;
        r.level = 1;
        r.xp = 0;
        r.awakened = System.currentTimeMillis();
        r.grant = grant;
        LegacyStore.data.players.put(p.getUUID().toString(), r);
        LegacyStore.touch(r);
        LegacyStore.save();
        ENERGY.put(p.getUUID(), (double) LegacyDefs.maxEnergy(1));
        applyAttrs(p);
        sendState(p);
        MenuServer.notify(p, "success", "Наследие пробуждено: " + c.legacy + ". Открой R → Способности.");
        p.sendSystemMessage(Component.literal("✦ ").withColor(c.c2)
                .append(Component.literal(c.name + " — " + c.title).withColor(c.c1))
                .append(Component.literal(" · наследие пробуждено. Открой ").withColor(0xB8C4CC))
                .append(Component.literal("R → Способности").withColor(0x5EF0DC)));
        AdminServer.LOG.info("[legacy] {} awakened {} ({}, ceremony={})", r.nick, charId, grant, ceremony);
        return r.nick + " получил наследие «" + c.legacy + "».";
    }

    /**
     * Creates a level-30 test record with every trial done, so it reaches the stage for all of the
     * character's trials. It replaces any earlier test record, but never a real one. Cooldowns are
     * cleared and energy refilled; cast then skips energy costs and caps cooldowns at 2 s for it.
     */
    static String testGrant(ServerPlayer p, String charId) {
        LegacyDefs.Char c = LegacyDefs.get(charId);
        if (c == null) return "Выбери персонажа.";
        LegacyStore.Rec existing = LegacyStore.get(p.getUUID());
        if (existing != null && !existing.test)
            return "У тебя настоящее наследие («" + existing.chr + "») — тест его не заменяет.";
        LegacyStore.Rec r = new LegacyStore.Rec();
        r.nick = p.getGameProfile().name();
        r.chr = charId;
        r.level = 30;
        r.test = true;
        r.grant = "test";
        r.awakened = System.currentTimeMillis();
        for (LegacyDefs.Trial t : c.trials) r.trials.add(t.id());
        LegacyStore.data.players.put(p.getUUID().toString(), r);
        LegacyStore.touch(r);
        LegacyStore.save();
        for (String k : new ArrayList<>(READY.keySet()))
            if (k.startsWith(p.getUUID() + "|")) READY.remove(k);
        ENERGY.put(p.getUUID(), (double) LegacyDefs.maxEnergy(stage(r)));
        applyAttrs(p);
        sendState(p);
        AdminServer.LOG.info("[legacy] {} took a TEST legacy {}", r.nick, charId);
        return "Тест: у тебя способности «" + c.name + "» — уровень 30, всё открыто, "
                + "энергия не тратится, перезарядка до 2 с. Клавиши Z X C V.";
    }

    /**
     * Removes only test records; real legacies need the admin revoke command.
     */
    static String testRevoke(ServerPlayer p) {
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        if (r == null) return "Тестовых способностей нет.";
        if (!r.test) return "Это настоящее наследие — тестовая кнопка его не снимает.";
        LegacyStore.data.players.remove(p.getUUID().toString());
        LegacyStore.save();
        clearAttrs(p);
        sendState(p);
        return "Тестовые способности сняты.";
    }

    /**
     * At the trial cap XP still collects but is clamped to the current level's requirement, or 0
     * at level 30, so nothing carries over. Below the cap, levels are taken one by one while XP
     * covers the next requirement. Example, if xpFor(3)=100 and xpFor(4)=150: level 3 with
     * 80+200=280 becomes level 4 with 180, then level 5 with 30.
     */
    static void addXp(ServerPlayer p, long amount, String reason) {
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        if (r == null || amount <= 0) return;
        int cap = LegacyDefs.levelCap(r.trials.size());
        if (r.level >= cap) {
            r.xp = Math.min(r.xp + amount, r.level >= 30 ? 0 : LegacyDefs.xpFor(r.level));
            LegacyStore.touch(r);
            return;
        }
        r.xp += amount;
        int was = r.level;
        while (r.level < cap && r.xp >= LegacyDefs.xpFor(r.level)) {
            r.xp -= LegacyDefs.xpFor(r.level);
            r.level++;
        }
        // Reaching the cap below level 30 clamps the leftover XP in the same way as the early
        // branch.
        if (r.level >= cap && r.level < 30)
            r.xp = Math.min(r.xp, LegacyDefs.xpFor(r.level));
        LegacyStore.touch(r);
        if (r.level > was) {
            LegacyDefs.Char c = LegacyDefs.get(r.chr);
            MenuServer.notify(p, "success", "Уровень наследия " + r.level
                    + "! Очки талантов: " + talentPoints(r));
            // Announces every ability whose unlock level was crossed in this gain, even when
            // several levels were gained at once.
            if (c != null) for (LegacyDefs.Ab a : c.abs)
                if (a.unlock > was && a.unlock <= r.level)
                    MenuServer.notify(p, "success", "Открыта способность «" + a.name + "»");
            snd(p.level(), p.position(), SoundEvents.PLAYER_LEVELUP, 0.8f, 1.3f);
            pt(p.level(), dust(c == null ? 0x5EF0DC : c.c1, 1.6f), p.position().add(0, 1, 0), 30, 0.5, 0.8, 0.5, 0);
            if (r.level >= cap && cap < 30)
                MenuServer.notify(p, "info",
                        "Дальше уровень растёт только после испытания — R → Способности.");
            applyAttrs(p);
            sendState(p);
        }
    }

    /**
     * Adds delta to the raw counter, then to the per-trial counter "key@trialId" of each
     * unfinished trial using this key whose previous trial is done. Reaching the goal completes
     * the trial and grants its XP. The same delta can then also feed the following trial in this
     * same call, since its predecessor has just been completed.
     */
    static void counter(ServerPlayer p, String key, long delta) {
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        if (r == null || delta <= 0) return;
        LegacyDefs.Char c = LegacyDefs.get(r.chr);
        if (c == null) return;
        r.counters.merge(key, delta, Long::sum);
        LegacyStore.dirty();
        for (int i = 0; i < c.trials.size(); i++) {
            LegacyDefs.Trial t = c.trials.get(i);
            if (r.trials.contains(t.id()) || !t.counter().equals(key)) continue;
            // trials are taken in order: progress counts only once the previous one is done
            if (i > 0 && !r.trials.contains(c.trials.get(i - 1).id())) continue;
            String k = key + "@" + t.id();
            long v = r.counters.merge(k, delta, Long::sum);
            if (v >= t.goal()) {
                r.trials.add(t.id());
                LegacyStore.touch(r);
                MenuServer.notify(p, "success", "Испытание пройдено: «" + t.name()
                        + "»! Ступень " + LegacyDefs.stageName(stage(r)));
                p.sendSystemMessage(Component.literal("✦ Испытание «" + t.name()
                        + "» пройдено. Ступень пробуждения: " + LegacyDefs.stageName(stage(r)))
                        .withColor(c.c1));
                snd(p.level(), p.position(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.9f, 1f);
                addXp(p, t.xp(), "испытание");
                sendState(p);
            }
        }
    }


    /**
     * Updates the stored nick if the player renamed. Energy is set only when absent, so a rejoin
     * within the same server run keeps the previous amount. State is sent to every joining player,
     * with or without a legacy.
     */
    private static void onJoin(ServerPlayer p) {
        srv = p.level().getServer();
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        if (r != null) {
            if (!r.nick.equals(p.getGameProfile().name())) {
                r.nick = p.getGameProfile().name();
                LegacyStore.touch(r);
            }
            ENERGY.putIfAbsent(p.getUUID(), (double) LegacyDefs.maxEnergy(stage(r)));
            applyAttrs(p);
        }
        sendState(p);
    }


    /**
     * Clears first, so losing the ability also removes its modifiers. Only uri_blood adds
     * attributes: "hp" is flat max health and "atk" is a percentage of base attack. Example: atk
     * 20 adds 0.2 times base damage. The speed modifier is managed by the vir passive instead.
     */
    static void applyAttrs(ServerPlayer p) {
        clearAttrs(p);
        if (rank(p, "uri_blood") <= 0) return;
        var hp = p.getAttribute(Attributes.MAX_HEALTH);
        var dmg = p.getAttribute(Attributes.ATTACK_DAMAGE);
        if (hp != null) hp.addOrUpdateTransientModifier(new AttributeModifier(MOD_HP,
                val(p, "uri_blood", "hp"), AttributeModifier.Operation.ADD_VALUE));
        if (dmg != null) dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_ATK,
                val(p, "uri_blood", "atk") / 100.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /**
     * Removes all three modifiers and then lowers health to the new maximum, so a lost health
     * bonus cannot leave health above max. Any exception is swallowed.
     */
    static void clearAttrs(ServerPlayer p) {
        try {
            var sp = p.getAttribute(Attributes.MOVEMENT_SPEED);
            var hp = p.getAttribute(Attributes.MAX_HEALTH);
            var dmg = p.getAttribute(Attributes.ATTACK_DAMAGE);
            if (sp != null) sp.removeModifier(MOD_SPEED);
            if (hp != null) hp.removeModifier(MOD_HP);
            if (dmg != null) dmg.removeModifier(MOD_ATK);
            if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
        } catch (Exception ignored) {
        }
    }


    /**
     * Checks run in order: ability exists, is unlocked, is below max rank, and a point is free
     * after reserving one for each other pending paid upgrade. A repeat request for an ability
     * already pending is dropped silently. Free or test upgrades apply at once; otherwise a
     * payment is posted and the result is applied later on the server thread.
     */
    private static void upgrade(ServerPlayer p, String abilityId) {
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        LegacyDefs.Char c = r == null ? null : LegacyDefs.get(r.chr);
        LegacyDefs.Ab a = c == null ? null : c.find(abilityId);
        if (a == null) {
            MenuServer.notify(p, "error", "Нет такой способности.");
            return;
        }
        int next = rank(r, a) + 1;
        if (rank(r, a) <= 0) {
            MenuServer.notify(p, "error", "Способность ещё заблокирована — нужен уровень наследия " + a.unlock + ".");
            return;
        }
        if (rank(r, a) >= a.maxRank) {
            MenuServer.notify(p, "info", "«" + a.name + "» уже на максимальном ранге.");
            return;
        }
        String pendKey = p.getUUID() + "|" + abilityId;
        // Paid upgrades of other abilities still waiting for the site hold a point each.
        int inFlight = 0;
        synchronized (PENDING) {
            for (String s2 : PENDING)
                if (s2.startsWith(p.getUUID() + "|") && !s2.equals(pendKey)) inFlight++;
        }
        if (talentPoints(r) - inFlight < 1) {
            MenuServer.notify(p, "error", "Нет свободных очков талантов — повышай уровень наследия.");
            return;
        }
        int cost = a.cost(next);
        synchronized (PENDING) {
            if (PENDING.contains(pendKey)) return;
        }
        if (LegacyStore.data.freeUpgrades || r.test) {
            applyUpgrade(p, a, next, 0);
            return;
        }
        if (CalrarelSync.HTTP == null) {
            MenuServer.notify(p, "error", "Сайт CALRAREL недоступен — Осколки Эха сейчас не списать.");
            return;
        }
        synchronized (PENDING) {
            PENDING.add(pendKey);
        }
        sendState(p);
        // The reference is built from the UUID without dashes, the ability, the target rank and
        // the awakening time. A repeated request for the same rank under the same awakening
        // therefore carries the same reference.
        String ref = "legacy:" + p.getUUID().toString().replace("-", "") + ":" + abilityId + ":r" + next + ":"
                + r.awakened;
        JsonObject body = new JsonObject();
        body.addProperty("action", "upgrade");
        JsonObject who = new JsonObject();
        who.addProperty("nick", p.getGameProfile().name());
        who.addProperty("uuid", p.getUUID().toString());
        body.add("player", who);
        body.addProperty("amount", cost);
        body.addProperty("ref", ref);
        body.addProperty("reason", "Наследие: «" + a.name + "» ранг " + next);
        UUID op = p.getUUID();
        MinecraftServer ms = p.level().getServer();
        final int fnext = next, fcost = cost;
        WEB.submit(() -> {
            JsonObject resp = null;
            String err = null;
            try {
                resp = CalrarelSync.HTTP.post("ingame_legacy.php", body);
            } catch (Exception e) {
                err = e.getMessage();
            }
            final JsonObject R = resp;
            final String E = err;
            ms.execute(() -> {
                synchronized (PENDING) {
                    PENDING.remove(pendKey);
                }
                // The pending entry is cleared first on every path. If the player logged out and
                // the payment succeeded, only the stored rank is written and attributes are
                // applied on the next join.
                ServerPlayer tp = ms.getPlayerList().getPlayer(op);
                boolean ok = R != null && R.has("ok") && R.get("ok").getAsBoolean();
                if (tp == null) {
                    if (ok) {
                        LegacyStore.Rec rr = LegacyStore.get(op);
                        if (rr != null) {
                            rr.ranks.put(abilityId, fnext);
                            LegacyStore.touch(rr);
                            LegacyStore.save();
                        }
                    }
                    return;
                }
                if (ok) applyUpgrade(tp, a, fnext, fcost);
                else {
                    // The site's own message is shown when present; otherwise the text notes no
                    // reply, plus the exception text if there was one.
                    MenuServer.notify(tp, "error", R != null && R.has("message")
                            ? R.get("message").getAsString() : "Сайт не ответил" + (E == null ? "" : (": " + E)));
                    sendState(tp);
                }
            });
        });
    }

    /**
     * Sets the rank without re-checking points or the maximum, so callers must validate first. A
     * paid value of 0 hides the cost suffix in the notification.
     */
    private static void applyUpgrade(ServerPlayer p, LegacyDefs.Ab a, int rank, int paid) {
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        if (r == null) return;
        r.ranks.put(a.id, rank);
        LegacyStore.touch(r);
        LegacyStore.save();
        applyAttrs(p);
        MenuServer.notify(p, "success", "«" + a.name + "» — ранг " + rank
                + (paid > 0 ? (" (−" + paid + " ◈)") : ""));
        snd(p.level(), p.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 0.9f, 1.2f);
        snd(p.level(), p.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 1.4f);
        LegacyDefs.Char c = LegacyDefs.get(r.chr);
        pt(p.level(), dust(c == null ? 0x5EF0DC : c.c1, 1.4f), p.position().add(0, 1, 0),
                24, 0.4, 0.7, 0.4, 0);
        sendState(p);
        MenuServer.notify(p, "info", "Баланс обновится в меню через несколько секунд.");
    }


    /**
     * Scheduled tasks come first, then the ceremony, fusion and combo ticks. Per-player energy and
     * passives follow, then periodic housekeeping.
     */
    private static void tick(MinecraftServer server) {
        srv = server;
        tick++;
        if (!TASKS.isEmpty()) {
            // The list is copied and cleared before running, so steps that schedule new tasks add
            // to a fresh list instead of the one being iterated.
            List<Task> tasks = new ArrayList<>(TASKS);
            TASKS.clear();
            for (Task t : tasks) {
                ServerPlayer alive = server.getPlayerList().getPlayer(t.owner());
                // Tasks whose owner is offline or dead, or whose deadline has passed, are dropped
                // without running again.
                if (alive == null || !alive.isAlive() || tick > t.until()) continue;
                boolean go = true;
                t.age()[0]++;
                if (t.age()[0] % t.every() == 0) {
                    // A step sees its own captured SAFE value; the previous value comes back in
                    // finally even when the step throws.
                    boolean was = SAFE;
                    SAFE = t.safe();
                    try {
                        go = t.step().run(t.age()[0]);
                    } catch (Exception e) {
                        go = false;
                        AdminServer.LOG.warn("[legacy] task: {}", e.toString());
                    } finally {
                        SAFE = was;
                    }
                }
                if (go) TASKS.add(t);
            }
        }
        CeremonyServer.tick(server);
        Fusion.tick(server);
        UltCombo.tick(server);
        long now = System.currentTimeMillis();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            LegacyStore.Rec r = LegacyStore.get(p.getUUID());
            if (r == null) continue;
            LegacyDefs.Char c = LegacyDefs.get(r.chr);
            if (c == null) continue;
            double max = LegacyDefs.maxEnergy(stage(r));
            // 0.1 per tick is 2 energy per second at 20 TPS. On natural ground bard_pollen raises
            // it by its regen percent, e.g. regen 50 gives 0.15.
            double add = 0.1;
            if (rank(p, "bard_pollen") > 0 && onNature(p))
                add *= 1 + val(p, "bard_pollen", "regen") / 100.0;
            ENERGY.put(p.getUUID(), Math.min(max, ENERGY.getOrDefault(p.getUUID(), max) + add));
            passives(p, r, c, now);
            // State is pushed about once a second and one XP is granted every 1200 ticks, roughly
            // one minute.
            if (tick % 20 == 0) sendState(p);
            if (tick % 1200 == 0 && p.isAlive()) addXp(p, 1, "время в игре");
        }
        if (tick % 200 == 0) {
            // Every 200 ticks, LAST_HIT entries older than 10 s are pruned, well past the 3 s
            // credit window afterDeath uses, and any dirty store is saved.
            LAST_HIT.entrySet().removeIf(e -> now - (Long) e.getValue()[1] > 10_000);
            LegacyStore.saveIfDirty();
        }
        // Mirroring runs once per 1200 ticks, offset by 600 so it does not fall on the XP tick.
        if (tick % 1200 == 600) mirror(server);
    }

    /**
     * Checks the block under the feet against the sand, dirt, leaves and flower tags; any
     * exception counts as not on nature.
     */
    static boolean onNature(ServerPlayer p) {
        try {
            net.minecraft.core.BlockPos pos = p.blockPosition().below();
            net.minecraft.world.level.block.state.BlockState b = p.level().getBlockState(pos);
            return b.is(net.minecraft.tags.BlockTags.SAND) || b.is(net.minecraft.tags.BlockTags.DIRT)
                    || b.is(net.minecraft.tags.BlockTags.LEAVES) || b.is(net.minecraft.tags.BlockTags.FLOWERS);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Character passives keyed by character id, each throttled to its own tick interval;
     * characters without a case do nothing here.
     */
    private static void passives(ServerPlayer p, LegacyStore.Rec r, LegacyDefs.Char c, long now) {
        ServerLevel level = p.level();
        String px = p.getUUID() + "|";
        switch (c.id) {
            case "vir" -> {
                // Shade is re-evaluated every 10 ticks. The speed modifier is added or replaced
                // while in shade and removed otherwise. Smoke appears only on the tick the player
                // enters shade.
                if (tick % 10 == 0) {
                    int light = level.getMaxLocalRawBrightness(p.blockPosition());
                    boolean shade = light <= 7;
                    boolean was = VEIL.getOrDefault(p.getUUID(), false);
                    VEIL.put(p.getUUID(), shade);
                    var sp = p.getAttribute(Attributes.MOVEMENT_SPEED);
                    if (sp != null) {
                        if (shade) sp.addOrUpdateTransientModifier(new AttributeModifier(MOD_SPEED,
                                val(p, "vir_veil", "speed") / 100.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                        else sp.removeModifier(MOD_SPEED);
                    }
                    if (shade && !was)
                        pt(level, ParticleTypes.SMOKE, p.position().add(0, 1, 0), 6, 0.3, 0.5, 0.3, 0.01);
                    if (shade && tick % 40 == 0)
                        pt(level, dust(c.c1, 0.8f), p.position().add(0, 0.2, 0), 3, 0.4, 0.1, 0.4, 0);
                }
            }
            case "bard" -> {
                if (rank(p, "bard_pollen") > 0 && tick % 200 == 0 && onNature(p)) {
                    // A 50-tick Regeneration every 200 ticks on natural ground.
                    p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50, 0, true, false));
                    pt(level, ParticleTypes.SPORE_BLOSSOM_AIR, p.position().add(0, 0.6, 0), 8, 0.6, 0.3, 0.6, 0);
                }
            }
            case "azrael" -> {
                // Every 80 ticks, each injured ally within 8 blocks is healed, the Azrael player
                // included because allies() counts the caster.
                if (tick % 80 == 0) {
                    float hp = (float) val(p, "az_mercy", "heal");
                    for (ServerPlayer al : allies(p, p.position(), 8)) {
                        if (al.getHealth() < al.getMaxHealth()) {
                            heal(p, al, hp);
                            pt(level, ParticleTypes.END_ROD, al.position().add(0, 1.8, 0), 2, 0.2, 0.1, 0.2, 0.01);
                        }
                    }
                }
            }
            case "mira" -> {
                // Effects last 60 ticks but are renewed every 20, so they never lapse while the
                // condition holds.
                if (tick % 20 == 0) {
                    if (p.isInWater()) {
                        p.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, true, false));
                        p.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 60, 0, true, false));
                    }
                    if (rank(p, "mira_skin") > 0) {
                        p.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 60, 0, true, false));
                        p.removeEffect(MobEffects.POISON);
                    }
                }
                if (tick % 60 == 0 && p.isInWaterOrRain() && p.getHealth() < p.getMaxHealth()) {
                    p.heal((float) val(p, "mira_breath", "heal"));
                    pt(level, ParticleTypes.DRIPPING_WATER, p.position().add(0, 1.6, 0), 4, 0.3, 0.2, 0.3, 0);
                }
            }
            case "ivan" -> {
                // Poison, hunger and nausea are removed every 5 ticks. Wither above the immunity
                // duration is replaced by the same amplifier for that duration. Example: dur 3
                // gives a 60-tick cap, so a 200-tick wither becomes 60 ticks.
                if (tick % 5 == 0) {
                    p.removeEffect(MobEffects.POISON);
                    p.removeEffect(MobEffects.HUNGER);
                    p.removeEffect(MobEffects.NAUSEA);
                    // wither is shortened to the immunity duration instead of removed
                    MobEffectInstance wither = p.getEffect(MobEffects.WITHER);
                    int cap = (int) (val(p, "ivan_immune", "dur") * 20);
                    if (wither != null && wither.getDuration() > cap) {
                        int amp = wither.getAmplifier();
                        p.removeEffect(MobEffects.WITHER);
                        p.addEffect(new MobEffectInstance(MobEffects.WITHER, cap, amp));
                    }
                }
                // Heals the first ally found within 10 blocks who is below 30% health and then
                // starts the cooldown. The break limits each trigger to one patient.
                if (rank(p, "ivan_medic") > 0 && tick % 10 == 0
                        && TIMER.getOrDefault(px + "medic", 0L) <= now) {
                    for (ServerPlayer al : allies(p, p.position(), 10)) {
                        if (al.getHealth() / al.getMaxHealth() < 0.3f) {
                            heal(p, al, (float) val(p, "ivan_medic", "heal"));
                            TIMER.put(px + "medic", now + (long) (val(p, "ivan_medic", "cd") * 1000));
                            JsonObject f = fxo("beam", c.c3, 700);
                            f.add("a", ja(p.position().add(0, 1.4, 0)));
                            f.add("b", ja(al.position().add(0, 1.0, 0)));
                            f.addProperty("w", 0.12);
                            fx(level, al.position(), f);
                            pt(level, ParticleTypes.HAPPY_VILLAGER, al.position().add(0, 1, 0), 12, 0.4, 0.6, 0.4, 0);
                            snd(level, al.position(), SoundEvents.SPLASH_POTION_BREAK, 0.8f, 1.4f);
                            if (al != p) {
                                MenuServer.notify(al, "info",
                                        "Иван Князев бросил тебе лечебную мазь.");
                            }
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * The guard lets the reduced re-hit pass straight through, skipping the ceremony check as
     * well. Fall damage takes the better of the two fall passives, or 100% during a nofall window.
     * Veil lowers damage whose source entity is a monster. Example: fall 40 and veil 25 give 0.6 ×
     * 0.75 = 0.45.
     */
    private static boolean allowDamage(LivingEntity e, DamageSource src, float amount) {
        if (guard) return true;
        if (!CeremonyServer.allowDamage(e, src)) return false;
        if (!(e instanceof ServerPlayer p)) return true;
        if (LegacyStore.get(p.getUUID()) == null) return true;
        float mult = 1f;
        if (src.is(DamageTypeTags.IS_FALL)) {
            double nf = Math.max(rank(p, "az_feather") > 0 ? val(p, "az_feather", "fall") : 0,
                    rank(p, "mira_skin") > 0 ? val(p, "mira_skin", "fall") : 0);
            if (TIMER.getOrDefault(p.getUUID() + "|nofall", 0L) > System.currentTimeMillis()) nf = 100;
            mult *= (float) (1 - nf / 100.0);
        }
        if (rank(p, "vir_veil") > 0 && VEIL.getOrDefault(p.getUUID(), false)
                && src.getEntity() instanceof Enemy)
            mult *= (float) (1 - val(p, "vir_veil", "reduce") / 100.0);
        // Multipliers near 1 keep the original hit, and multipliers near 0 cancel it outright.
        if (mult >= 0.999f) return true;
        if (mult <= 0.001f) return false;
        // cancel the original hit and deal the reduced amount instead
        guard = true;
        try {
            // The reduced hit runs as a normal damage event, so AFTER_DAMAGE and death handling
            // still run for it.
            p.hurtServer(p.level(), src, amount * mult);
        } finally {
            guard = false;
        }
        return false;
    }

    private static void afterDamage(LivingEntity e, DamageSource src, float baseDamage,
                                    float damageTaken, boolean blocked) {
        long now = System.currentTimeMillis();
        // Applies when the player is both source and direct entity. That covers melee and also
        // hurt() calls, since those use the player for both. The static discharges therefore count
        // toward the next discharge too.
        if (src.getEntity() instanceof ServerPlayer p && src.getDirectEntity() == p
                && e != p && LegacyStore.get(p.getUUID()) != null) {
            LegacyDefs.Char c = charOf(p);
            if (c != null && isEnemy(e, p)) {
                if (rank(p, "vir_static") > 0 &&
                        HITS.merge(p.getUUID(), 1, Integer::sum) >= (int) val(p, "vir_static", "every")) {
                    HITS.put(p.getUUID(), 0);
                    float sd = (float) val(p, "vir_static", "dmg");
                    Vec3 at = e.position().add(0, e.getBbHeight() / 2, 0);
                    later(p, 1, 1, age -> {
                        hurt(p, e, sd);
                        for (LivingEntity b : enemies(p, at, 5))
                            if (b != e) {
                                hurt(p, b, sd);
                                JsonObject f = fxo("bolt", c.c2, 350);
                                f.add("a", ja(at));
                                f.add("b", ja(b.position().add(0, b.getBbHeight() / 2, 0)));
                                f.addProperty("w", 0.08);
                                fx(p.level(), at, f);
                                break;
                            }
                        pt(p.level(), ParticleTypes.ELECTRIC_SPARK, at, 14, 0.3, 0.4, 0.3, 0.15);
                        snd(p.level(), at, SoundEvents.TRIDENT_THUNDER, 0.25f, 1.9f);
                        return false;
                    });
                }
                Long tt = TIMER.get(p.getUUID() + "|transmute");
                if (tt != null && tt > now && damageTaken > 0) {
                    // While transmute is active, heals a percentage of the damage dealt. Example:
                    // 10 damage at 20% lifesteal heals 2. Non-player targets also get 2 s of
                    // Wither.
                    p.heal(damageTaken * (float) val(p, "ivan_transmute", "lifesteal") / 100f);
                    if (!(e instanceof Player))
                        effect(e, MobEffects.WITHER, 40, 0, p);
                    pt(p.level(), dust(0xD4A017, 1f), e.position().add(0, 1, 0), 8, 0.3, 0.4, 0.3, 0);
                }
            }
        }
        if (e instanceof ServerPlayer p && LegacyStore.get(p.getUUID()) != null && damageTaken > 0) {
            // Below 30% health after taking damage, the feather shield fires once, then rearms 90
            // s later and lasts 200 ticks.
            if (rank(p, "az_feather") > 0 && p.getHealth() / p.getMaxHealth() < 0.30f
                    && TIMER.getOrDefault(p.getUUID() + "|feather", 0L) <= now) {
                TIMER.put(p.getUUID() + "|feather", now + 90_000);
                shield(p, (float) val(p, "az_feather", "shield"), 200);
                pt(p.level(), ParticleTypes.END_ROD, p.position().add(0, 1.2, 0), 20, 0.5, 0.6, 0.5, 0.05);
                snd(p.level(), p.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 0.8f);
            }
            // The pact rolls its chance against attackers that hit directly from under 5 blocks
            // and are enemies. They get 2 s of Slowness V and take reflect damage through hurt.
            if (rank(p, "uri_pact") > 0 && src.getEntity() instanceof LivingEntity att
                    && src.getDirectEntity() == att && att != p && att.distanceTo(p) < 5
                    && p.getRandom().nextFloat() * 100 < val(p, "uri_pact", "chance")
                    && isEnemy(att, p)) {
                effect(att, MobEffects.SLOWNESS, 40, 4, p);
                hurt(p, att, (float) val(p, "uri_pact", "reflect"));
                JsonObject f = fxo("chain", 0x1ABC9C, 700);
                f.add("a", ja(p.position().add(0, 1, 0)));
                f.add("b", ja(att.position().add(0, att.getBbHeight() / 2, 0)));
                fx(p.level(), p.position(), f);
                snd(p.level(), att.position(), SoundEvents.CHAIN_PLACE, 1f, 0.6f);
            }
        }
    }


    /**
     * Ceremony protection always leaves the player at 1 health. Otherwise bard_memory cheats death
     * once per rearm period in minutes. It sets health to 8, grants Resistance II for 4 s and
     * tries to teleport the player away. Returning false cancels the death.
     */
    private static boolean allowDeath(LivingEntity e, DamageSource src, float amount) {
        if (e instanceof ServerPlayer p) {
            if (CeremonyServer.protectedNow(p)) { p.setHealth(1f); return false; }
            if (rank(p, "bard_memory") <= 0) return true;
            long now = System.currentTimeMillis();
            if (TIMER.getOrDefault(p.getUUID() + "|memory", 0L) > now) return true;
            TIMER.put(p.getUUID() + "|memory", now + (long) (val(p, "bard_memory", "rearm") * 60_000));
            p.setHealth(8f);
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 80, 1));
            ServerLevel level = p.level();
            Vec3 from = p.position();
            // try up to 16 random spots 4-7 blocks away with free space and solid ground
            for (int i = 0; i < 16; i++) {
                double ang = p.getRandom().nextDouble() * Math.PI * 2;
                double dist = 4 + p.getRandom().nextDouble() * 3;
                Vec3 to = from.add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
                for (double dy : new double[] { 0, 1, -1, 2 }) {
                    Vec3 at = to.add(0, dy, 0);
                    var box = p.getDimensions(p.getPose()).makeBoundingBox(at);
                    if (level.noCollision(p, box) && !level.getBlockState(
                            net.minecraft.core.BlockPos.containing(at).below()).isAir()) {
                        p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
                        p.resetFallDistance();
                        i = 99;
                        break;
                    }
                }
            }
            pt(level, ParticleTypes.REVERSE_PORTAL, from.add(0, 1, 0), 60, 0.4, 0.9, 0.4, 0.1);
            pt(level, dust(0xE2B860, 1.4f), p.position().add(0, 1, 0), 40, 0.5, 0.9, 0.5, 0);
            snd(level, from, SoundEvents.ENDERMAN_TELEPORT, 1f, 0.8f);
            snd(level, p.position(), SoundEvents.TOTEM_USE, 0.6f, 1.4f);
            MenuServer.notify(p, "info", "Память странницы спасла тебя. Снова сработает через "
                    + LegacyDefs.num(val(p, "bard_memory", "rearm")) + " мин.");
            return false;
        }
        return true;
    }

    /**
     * Player deaths give no rewards. A mob killed within 3 s of an ability hit is credited to that
     * ability's caster as an ability kill, provided the vanilla killer is absent or the same
     * player.
     */
    private static void afterDeath(LivingEntity e, DamageSource src) {
        if (e instanceof Player) return;
        ServerPlayer killer = src.getEntity() instanceof ServerPlayer kp ? kp : null;
        boolean viaAbility = false;
        Object[] lh = LAST_HIT.remove(e.getUUID());
        if (lh != null && System.currentTimeMillis() - (Long) lh[1] < 3000 && srv != null) {
            ServerPlayer att = srv.getPlayerList().getPlayer((UUID) lh[0]);
            if (att != null && (killer == null || killer == att)) {
                killer = att;
                viaAbility = true;
            }
        }
        if (killer == null || LegacyStore.get(killer.getUUID()) == null) return;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
        boolean boss = id.equals("minecraft:wither") || id.equals("minecraft:ender_dragon")
                || id.equals("minecraft:warden") || id.equals("minecraft:elder_guardian");
        boolean hostile = e instanceof Enemy;
        // Bosses give 400 XP, hostile mobs 4 and anything else 1. Counters are keyed by the entity
        // type id for kill trials.
        addXp(killer, boss ? 400 : (hostile ? 4 : 1), "победа");
        counter(killer, "kills:" + id, 1);
        if (viaAbility) counter(killer, "ability_kills", 1);
        if (boss) counter(killer, "boss_kills", 1);
        if (hostile) {
            ServerLevel level = killer.level();
            if (level.isDarkOutside()) counter(killer, "night_kills", 1);
            if (killer.isInWaterOrRain()) counter(killer, "wet_kills", 1);
            if (level.dimension() == Level.NETHER) counter(killer, "nether_kills", 1);
        }
        if (e.isInvertedHealAndHarm()) counter(killer, "undead_kills", 1);
    }


    /**
     * Checks run in order: character and slot, ceremony, slot range, key debounce, lock, cooldown,
     * energy. A debounced press is recorded even when a later check fails. Energy and cooldown are
     * charged only when Abilities.run reports success.
     */
    private static void cast(ServerPlayer p, int slot) {
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        LegacyDefs.Char c = r == null ? null : LegacyDefs.get(r.chr);
        if (c == null || slot < 0) return;
        if (CeremonyServer.protectedNow(p)) {
            MenuServer.notify(p, "info", "Во время церемонии силы спят.");
            return;
        }
        List<LegacyDefs.Ab> list = c.castables();
        if (slot >= list.size()) return;
        LegacyDefs.Ab a = list.get(slot);
        int rank = rank(r, a);
        long now = System.currentTimeMillis();
        // ignore key presses closer than 250 ms apart
        Long last = PRESS.get(p.getUUID());
        if (last != null && now - last < 250) return;
        PRESS.put(p.getUUID(), now);
        if (rank <= 0) {
            MenuServer.notify(p, "error", "«" + a.name + "» откроется на "
                    + a.unlock + " уровне наследия.");
            return;
        }
        String cdKey = p.getUUID() + "|" + a.id;
        // While cooling down, the press just resends state so the client can refresh its cooldown
        // display.
        if (READY.getOrDefault(cdKey, 0L) > now) {
            sendState(p);
            return;
        }
        double cost = a.v("cost", rank);
        double energy = ENERGY.getOrDefault(p.getUUID(), 0d);
        // Test records skip the energy check and are never charged; the 1e-6 margin stops rounding
        // error from blocking an exact-cost cast.
        if (!r.test && energy + 1e-6 < cost) {
            MenuServer.notify(p, "error", "Недостаточно энергии: нужно " + LegacyDefs.num(cost) + ".");
            return;
        }
        if (p.isSpectator() || !p.isAlive()) return;
        boolean ok;
        try {
            ok = Abilities.run(p, c, a, rank);
        } catch (Exception e) {
            ok = false;
            AdminServer.LOG.warn("[legacy] {} failed: {}", a.id, e.toString());
        }
        if (!ok) return;
        if (!r.test) ENERGY.put(p.getUUID(), energy - cost);
        // Cooldown is the rank's cd in seconds, capped at 2 for test records. Example: cd 12 at
        // rank 2 makes the ability ready again 12000 ms later.
        READY.put(cdKey, now + (long) (Math.min(r.test ? 2 : 1e9, a.v("cd", rank)) * 1000));
        counter(p, "casts:" + a.id, 1);
        sendState(p);
        // An ultimate kind is reported to ultCast only after its cost and cooldown are applied.
        if (a.kind == 'U') ultCast(p);
    }


    /**
     * Collects every non-test record whose rev differs from sentRev, or that has never been sent.
     * A rev of 0 is raised to 1 so a successful send can mark it. Revs are captured when the body
     * is built, and on success sentRev takes those captured values rather than the current ones.
     */
    private static void mirror(MinecraftServer server) {
        if (CalrarelSync.HTTP == null || System.currentTimeMillis() < mirrorBusyUntil) return;
        JsonArray recs = new JsonArray();
        List<LegacyStore.Rec> sent = new ArrayList<>();
        for (var e : LegacyStore.data.players.entrySet()) {
            LegacyStore.Rec r = e.getValue();
            if (r.test) continue;
            if (r.rev == r.sentRev && r.sentRev != 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("uuid", e.getKey());
            o.addProperty("nick", r.nick);
            o.addProperty("char", r.chr);
            o.addProperty("level", r.level);
            o.addProperty("xp", r.xp);
            o.addProperty("stage", stage(r));
            o.addProperty("awakened", r.awakened / 1000);
            JsonObject data = new JsonObject();
            data.add("ranks", LegacyStore.GSON.toJsonTree(r.ranks));
            data.add("trials", LegacyStore.GSON.toJsonTree(r.trials));
            o.add("data", data);
            recs.add(o);
            sent.add(r);
            if (r.rev == 0) r.rev = 1;
        }
        if (recs.isEmpty()) return;
        JsonObject body = new JsonObject();
        body.addProperty("action", "mirror");
        body.add("records", recs);
        java.util.Map<LegacyStore.Rec, Long> rev = new java.util.HashMap<>();
        for (LegacyStore.Rec r : sent) rev.put(r, r.rev);
        // Blocks new mirrors for 60 s while this one is in flight. Any reply clears the block, but
        // only an ok reply marks records sent. An exception backs off for 5 minutes, and unmarked
        // records are picked up by a later mirror.
        mirrorBusyUntil = System.currentTimeMillis() + 60_000;
        WEB.submit(() -> {
            try {
                JsonObject R = CalrarelSync.HTTP.post("ingame_legacy.php", body);
                boolean ok = R != null && R.has("ok") && R.get("ok").getAsBoolean();
                server.execute(() -> {
                    mirrorBusyUntil = 0;
                    if (ok) {
                        rev.forEach((r, v) -> r.sentRev = v);
                        LegacyStore.dirty();
                    }
                });
            } catch (Exception e) {
                server.execute(() -> mirrorBusyUntil = System.currentTimeMillis() + 300_000);
            }
        });
    }

    /**
     * Does nothing until a server has been captured.
     */
    static void forEachOnline(java.util.function.Consumer<ServerPlayer> c) {
        if (srv != null) for (ServerPlayer p : srv.getPlayerList().getPlayers()) c.accept(p);
    }
}
