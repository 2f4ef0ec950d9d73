/*
 * Runs player-to-player shard payments and a two-sided item trade window on the server, with the
 * shard amounts settled through an HTTP call to the site. Commands and client messages (handle)
 * lead into request and accept, and then add, remove, shards and ready change a Trade stored in BY
 * under both participants' UUIDs. tick calls execute once the three-second countdown passes;
 * execute freezes the trade with busy, runs transfer on the web thread, and the callback, back on
 * the server thread, either swaps items through finish or unfreezes the trade. Items held in
 * trades or owed to absent players are written to the escrow JSON by saveEscrow, read back into
 * RETURNS at init, and handed out when the owner joins.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Server trade window and shard transfers.
 *
 * <p>Items put on offer are taken out of the owner's inventory and handed to the partner only
 * after the shard difference was settled on the site. Items owed to players and items in live
 * trade sessions are persisted in the escrow file ({@code config/calrarel-trade-escrow.json}).
 */
final class TradeServer {

    /**
     * A single daemon thread, so site calls run one at a time, off the server thread, and never
     * keep the JVM alive at shutdown; transfer posts each result back with server.execute.
     */
    private static final ExecutorService WEB = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CALRAREL-Trade-Web");
        t.setDaemon(true);
        return t;
    });

    /**
     * Checked in add against the adding side's own list, so one trade can hold 24 stacks in total.
     */
    static final int MAX_STACKS = 12;                 // per side
    /**
     * Caps /pay amounts (the command argument also keeps them within int range) and each side's
     * shard offer, which shards clamps into 0..MAX_SHARDS.
     */
    static final long MAX_SHARDS = 10_000_000L;

    /**
     * One open trade between two players. Side A is the inviter and side B the accepter, as set up
     * in accept. ia and ib hold offered stacks that are already out of the inventories, sa and sb
     * the offered shards, and ra and rb the ready flags.
     */
    static final class Trade {
        final long id;
        final UUID a, b;
        final String an, bn;
        final List<ItemStack> ia = new ArrayList<>();
        final List<ItemStack> ib = new ArrayList<>();
        long sa, sb;
        boolean ra, rb;
        boolean busy;                    // shard transfer in flight — offer is frozen
        long countdownAt;                // > 0 → both ready, execute at this instant

        Trade(ServerPlayer a, ServerPlayer b) {
            // Ids come from the shared seq counter, which starts at the startup clock value and
            // rises by one per trade; the id goes into the log lines and the transfer ref in
            // execute.
            this.id = ++seq;
            this.a = a.getUUID();
            this.b = b.getUUID();
            this.an = a.getGameProfile().name();
            this.bn = b.getGameProfile().name();
        }

        /**
         * Any UUID other than A counts as B, so callers must pass a participant; handle guarantees
         * this by finding the trade through BY.
         */
        boolean isA(UUID u) { return a.equals(u); }

        UUID other(UUID u) { return isA(u) ? b : a; }

        List<ItemStack> items(UUID u) { return isA(u) ? ia : ib; }

        /**
         * Runs after every change to the offer, so a ready state never outlives a change the
         * partner may not have seen; clearing countdownAt also stops tick from executing.
         */
        void unready() { ra = false; rb = false; countdownAt = 0; }
    }

    /**
     * Both participants map to the same Trade instance, so values() yields each trade twice;
     * callers dedupe through a LinkedHashSet.
     */
    private static final Map<UUID, Trade> BY = new HashMap<>();      // participant → trade
    /**
     * Keyed by the invited player, so each target holds at most one invitation and a newer request
     * replaces the older one; entries older than 60 s are pruned in tick and ignored in accept.
     */
    private static final Map<UUID, Object[]> REQ = new HashMap<>();  // target → {fromUuid, epochMillis}
    /** Items owed to players (offline at cancel or completion) — uuid → encoded stacks. */
    private static final Map<String, List<JsonElement>> RETURNS = new LinkedHashMap<>();
    private static long seq = System.currentTimeMillis();
    /**
     * Set on SERVER_STARTED and again on every tick; pay and request also take the player's server
     * while it is still null.
     */
    static MinecraftServer srv;
    private static Path escrowFile;
    private static Path logFile;

    private TradeServer() {}

    /**
     * Resolves the escrow and log paths in the config directory and loads escrow into RETURNS
     * before registering the lifecycle, connection, tick and command hooks.
     */
    static void init() {
        escrowFile = FabricLoader.getInstance().getConfigDir().resolve("calrarel-trade-escrow.json");
        logFile = FabricLoader.getInstance().getConfigDir().resolve("calrarel-trade-log.txt");
        // Only raw JSON is kept at load time, because srv is not set yet; stacks are decoded later
        // in giveReturns, when registry access is available.
        loadEscrow();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> srv = server);

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Iterates a deduplicated copy because cancel removes entries from BY. cancel refuses
            // busy trades, and saveEscrow then still writes their items under their owners.
            for (Trade t : new ArrayList<>(new LinkedHashSet<>(BY.values()))) cancel(t, "сервер выключается");
            saveEscrow();
        });

        // Deferred to a server task, so owed items are placed once the join has been handled.
        ServerPlayConnectionEvents.JOIN.register((h, sender, server) ->
                server.execute(() -> giveReturns(h.player)));

        ServerPlayConnectionEvents.DISCONNECT.register((h, server) ->
                server.execute(() -> {
                    Trade t = BY.get(h.player.getUUID());
                    // cancel puts each side's items back into the owner's inventory, or into
                    // RETURNS when that player cannot be found.
                    if (t != null) cancel(t, h.player.getGameProfile().name() + " вышел с сервера");
                    // Only the invitation aimed at the leaving player is dropped; invitations the
                    // player sent to others stay until they expire.
                    REQ.remove(h.player.getUUID());
                }));

        ServerTickEvents.END_SERVER_TICK.register(TradeServer::tick);

        CommandRegistrationCallback.EVENT.register((d, ctx, sel) -> {
            // /pay <player> <amount> only shows a confirmation; the trailing подтвердить literal
            // runs pay, and the clickable prompt from askPay builds exactly that command.
            d.register(Commands.literal("pay")
                    .then(Commands.argument("player", StringArgumentType.word())
                            .then(Commands.argument("amount", IntegerArgumentType.integer(1, (int) Math.min(Integer.MAX_VALUE, MAX_SHARDS)))
                                    .executes(c -> {
                                        askPay(c.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(c, "player"),
                                                IntegerArgumentType.getInteger(c, "amount"));
                                        return 1;
                                    })
                                    .then(Commands.literal("подтвердить")
                                            .executes(c -> {
                                                pay(c.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(c, "player"),
                                                        IntegerArgumentType.getInteger(c, "amount"));
                                                return 1;
                                            })))));

            d.register(Commands.literal("trade")
                    .then(Commands.literal("accept")
                            .executes(c -> {
                                accept(c.getSource().getPlayerOrException());
                                return 1;
                            }))
                    .then(Commands.literal("decline")
                            .executes(c -> {
                                decline(c.getSource().getPlayerOrException());
                                return 1;
                            }))
                    .then(Commands.literal("cancel")
                            .executes(c -> {
                                ServerPlayer p = c.getSource().getPlayerOrException();
                                Trade t = BY.get(p.getUUID());
                                // Same path as tr_cancel in handle; a player with no open trade
                                // gets no reply.
                                if (t != null) cancel(t, p.getGameProfile().name() + " отменил обмен");
                                return 1;
                            }))
                    .then(Commands.argument("player", StringArgumentType.word())
                            .executes(c -> {
                                request(c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "player"));
                                return 1;
                            })));
        });
    }

    static void note(ServerPlayer p, String kind, String text) {
        MenuServer.notify(p, kind, text);
    }

    /**
     * Where the default locale groups digits with commas, 1234567 becomes "1 234 567".
     */
    static String fmt(long n) {
        return String.format("%,d", n).replace(',', ' ');
    }

    // --- dispatch ----------------------------------------------------------

    static void handle(ServerPlayer p, JsonObject m) {
        // Field "a" selects the action, and each action reads its own further fields from the
        // message.
        String a = m.get("a").getAsString();
        // Looked up once; every tr_ action other than tr_req, tr_accept and tr_decline is ignored
        // for a player with no open trade, so a client can only act on its own trade.
        Trade t = BY.get(p.getUUID());
        switch (a) {
            // A pay from the client goes straight to pay, without the chat confirmation step that
            // /pay uses.
            case "pay" -> pay(p, m.get("nick").getAsString(), m.get("amount").getAsLong());
            case "tr_req" -> request(p, m.get("nick").getAsString());
            case "tr_accept" -> accept(p);
            case "tr_decline" -> decline(p);
            case "tr_cancel" -> { if (t != null) cancel(t, p.getGameProfile().name() + " отменил обмен"); }
            case "tr_add" -> { if (t != null) add(t, p, m.get("slot").getAsInt()); }
            case "tr_remove" -> { if (t != null) remove(t, p, m.get("i").getAsInt()); }
            case "tr_shards" -> { if (t != null) shards(t, p, m.get("n").getAsLong()); }
            case "tr_ready" -> { if (t != null) ready(t, p, m.get("on").getAsBoolean()); }
            default -> { }
        }
    }

    // --- shard transfers ---------------------------------------------------

    static void askPay(ServerPlayer from, String target, long amount) {
        // Only checks that the target is online and offers a clickable confirmation; nothing moves
        // until pay runs, and pay repeats every check.
        ServerPlayer to = srv == null ? null : srv.getPlayerList().getPlayerByName(target);
        if (to == null) {
            note(from, "error", "Игрок " + target + " не в сети.");
            return;
        }
        from.sendSystemMessage(Component.literal("◈ Перевести " + fmt(amount) + " Осколков игроку "
                + to.getGameProfile().name() + "? ").withColor(0x5EF0DC)
                .append(Component.literal("[Подтвердить]")
                        .withStyle(s -> s.withColor(0x3FE08A).withBold(true)
                                .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(
                                        "/pay " + to.getGameProfile().name() + " " + amount + " подтвердить")))));
    }

    /**
     * Checks run in order: target online, not self, amount range, a 3-second cooldown per sender,
     * site client present. The cooldown is stamped only after all checks pass, so a refused
     * attempt does not restart it.
     */
    static void pay(ServerPlayer from, String target, long amount) {
        if (srv == null) srv = from.level().getServer();
        ServerPlayer to = srv.getPlayerList().getPlayerByName(target);
        long now = System.currentTimeMillis();

        if (to == null) {
            note(from, "error", "Игрок " + target + " не в сети — переводить можно тем, кто сейчас в игре.");
            return;
        }
        if (to == from) { note(from, "error", "Нельзя переводить самому себе."); return; }
        if (amount < 1 || amount > MAX_SHARDS) {
            note(from, "error", "Сумма от 1 до " + fmt(MAX_SHARDS) + " ◈.");
            return;
        }
        long last = LAST_PAY.getOrDefault(from.getUUID(), 0L);
        // Example: last pay at 10 000 ms and now at 12 500 ms gives 2 500 < 3 000, so the pay is
        // refused.
        if (now - last < 3000) {
            note(from, "error", "Подожди пару секунд перед следующим переводом.");
            return;
        }
        if (CalrarelSync.HTTP == null) {
            note(from, "error", "Сайт CALRAREL недоступен — перевод сейчас невозможен.");
            return;
        }

        LAST_PAY.put(from.getUUID(), now);
        // The ref is the sender's UUID without dashes plus the millisecond time; the 3-second
        // cooldown keeps refs for one sender's successive payments distinct.
        String ref = "pay:" + from.getUUID().toString().replace("-", "") + ":" + now;
        // UUIDs and names are captured because the callback runs later and looks the players up
        // again; either one may have left by then.
        UUID fu = from.getUUID(), tu = to.getUUID();
        String fn = from.getGameProfile().name(), tn = to.getGameProfile().name();

        note(from, "info", "Перевожу " + fmt(amount) + " ◈ игроку " + tn + "…");

        transfer(from, to, amount, ref, "pay", (ok, msg) -> {
            ServerPlayer f = srv.getPlayerList().getPlayer(fu);
            ServerPlayer t = srv.getPlayerList().getPlayer(tu);
            if (ok) {
                log("PAY " + fn + " -> " + tn + " " + amount + " ref=" + ref);

                // Sender feedback
                if (f != null) {
                    note(f, "success", "Переведено " + fmt(amount) + " ◈ игроку " + tn);
                    f.sendSystemMessage(Component.literal("◈ Ты перевёл " + fmt(amount)
                            + " Осколков игроку " + tn + ".").withColor(0x5EF0DC));
                }
                // Receiver feedback, with a chime
                if (t != null) {
                    note(t, "success", fn + " перевёл тебе " + fmt(amount) + " ◈");
                    t.sendSystemMessage(Component.literal("◈ " + fn + " перевёл тебе "
                            + fmt(amount) + " Осколков Эха.").withColor(0x5EF0DC));
                    t.level().playSound(null, t.getX(), t.getY(), t.getZ(),
                            net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                            net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.4f);
                }
                // Both sides get a balance refresh after a successful transfer.
                refresh(fu);
                refresh(tu);
            } else if (f != null) {
                note(f, "error", msg);
            }
        });
    }

    /**
     * Sender → time of their last accepted pay, kept in memory only, with one entry per player who
     * has paid.
     */
    private static final java.util.Map<UUID, Long> LAST_PAY = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Object[]> PAY_CONFIRM = new java.util.HashMap<>();

    /**
     * Invoked on the server thread with the outcome and, on failure, a message to show the player.
     */
    interface Done {
        void done(boolean ok, String msg);
    }

    /** One transfer on the site, tried up to two times. */
    static void transfer(ServerPlayer from, ServerPlayer to, long amount, String ref, String kind, Done done) {
        // The body names both sides by nick and UUID and carries the amount, the caller's ref and
        // the kind ("pay" or "trade").
        JsonObject body = new JsonObject();
        body.addProperty("action", "transfer");
        JsonObject f = new JsonObject();
        f.addProperty("nick", from.getGameProfile().name());
        f.addProperty("uuid", from.getUUID().toString());
        body.add("from", f);
        JsonObject tt = new JsonObject();
        tt.addProperty("nick", to.getGameProfile().name());
        tt.addProperty("uuid", to.getUUID().toString());
        body.add("to", tt);
        body.addProperty("amount", amount);
        body.addProperty("ref", ref);
        body.addProperty("kind", kind);

        // Captured on the calling thread so the web thread can post the result back to the server.
        MinecraftServer server = from.level().getServer();
        WEB.submit(() -> {
            JsonObject resp = null;
            String err = null;
            // The loop stops at the first non-null response. A thrown exception records its
            // message, waits 1.5 s and allows one more try; a response with ok false is not
            // retried.
            for (int attempt = 0; attempt < 2 && resp == null; attempt++) {
                try {
                    resp = CalrarelSync.HTTP.post("ingame_trade.php", body);
                } catch (Exception e) {
                    err = e.getMessage();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            final JsonObject r = resp;
            final String e = err;
            server.execute(() -> {
                // Success needs a response whose ok is true; otherwise the site's message is used,
                // or "Сайт не ответил" plus the last exception text when there was no response.
                boolean ok = r != null && r.has("ok") && r.get("ok").getAsBoolean();
                done.done(ok, ok ? "" : (r != null && r.has("message") ? r.get("message").getAsString()
                        : "Сайт не ответил" + (e == null ? "" : ": " + e)));
            });
        });
    }

    // --- trades ------------------------------------------------------------

    static void request(ServerPlayer from, String target) {
        // Refuses when the target is offline, is the sender, or either player already has a trade;
        // otherwise the invitation is stored under the target and announced in chat, in the menu
        // and as a trade_invite packet.
        if (srv == null) srv = from.level().getServer();
        ServerPlayer to = srv.getPlayerList().getPlayerByName(target);
        if (to == null) {
            note(from, "error", "Игрок " + target + " не в сети.");
            return;
        }
        if (to == from) {
            note(from, "error", "Нельзя обмениваться с самим собой.");
            return;
        }
        if (BY.containsKey(from.getUUID())) {
            note(from, "error", "У тебя уже открыт обмен.");
            return;
        }
        if (BY.containsKey(to.getUUID())) {
            note(from, "error", to.getGameProfile().name() + " уже с кем-то обменивается.");
            return;
        }
        // Overwrites any earlier invitation to this target; the time stored here drives the
        // 60-second expiry.
        REQ.put(to.getUUID(), new Object[]{from.getUUID(), System.currentTimeMillis()});
        note(from, "info", "Предложение обмена отправлено игроку " + to.getGameProfile().name() + ".");

        // Clickable chat fallback next to the client prompt.
        to.sendSystemMessage(Component.literal("⇄ " + from.getGameProfile().name()
                        + " предлагает обмен. ")
                .withColor(0xF5C542)
                .append(Component.literal("[Принять]").withStyle(s -> s.withColor(0x3FE08A).withBold(true)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/trade accept"))))
                .append(Component.literal("  "))
                .append(Component.literal("[Отказаться]").withStyle(s -> s.withColor(0xFF6B6B)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/trade decline")))));
        note(to, "info", from.getGameProfile().name() + " предлагает обмен — R → Обмен или кнопка в чате");
        JsonObject p = new JsonObject();
        p.addProperty("t", "trade_invite");
        p.addProperty("from", from.getGameProfile().name());
        LegacyServer.send(to, p);
    }

    static void accept(ServerPlayer to) {
        // The invitation is removed before any check, so a failed accept also uses it up.
        Object[] r = REQ.remove(to.getUUID());
        // An invitation older than 60 s counts as absent even if tick has not pruned it yet.
        if (r == null || System.currentTimeMillis() - (long) r[1] > 60_000) {
            note(to, "error", "Нет активных предложений обмена.");
            return;
        }
        ServerPlayer from = srv.getPlayerList().getPlayer((UUID) r[0]);
        if (from == null) {
            note(to, "error", "Игрок уже вышел.");
            return;
        }
        // Checked again because either player may have started another trade since the invitation.
        if (BY.containsKey(from.getUUID()) || BY.containsKey(to.getUUID())) {
            note(to, "error", "Кто-то из вас уже в другом обмене.");
            return;
        }
        // The inviter becomes side A, which execute uses to build the transfer ref.
        Trade t = new Trade(from, to);
        BY.put(from.getUUID(), t);
        BY.put(to.getUUID(), t);
        log("OPEN #" + t.id + " " + t.an + " <-> " + t.bn);
        sync(t);
    }

    static void decline(ServerPlayer to) {
        Object[] r = REQ.remove(to.getUUID());
        // With no invitation pending, decline does nothing and tells no one.
        if (r == null) return;
        ServerPlayer from = srv.getPlayerList().getPlayer((UUID) r[0]);
        if (from != null) note(from, "info", to.getGameProfile().name() + " отказался от обмена.");
    }

    /**
     * Moves the whole stack from one inventory slot into the offer; nothing changes while busy.
     */
    private static void add(Trade t, ServerPlayer p, int slot) {
        if (t.busy) return;
        List<ItemStack> mine = t.items(p.getUUID());
        if (mine.size() >= MAX_STACKS) {
            note(p, "error", "Не больше " + MAX_STACKS + " стопок за один обмен.");
            return;
        }
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        // Slots 0..35 are the hotbar and main inventory of the vanilla Inventory, so armor and
        // offhand cannot be offered.
        if (slot < 0 || slot >= 36) return;
        ItemStack stack = inv.getItem(slot);
        log("ADD #" + t.id + " " + p.getGameProfile().name() + " slot " + slot + " -> "
                + stack.getCount() + "x" + stack.getItem());
        if (stack.isEmpty()) return;
        // The slot is emptied and a copy is kept, so the item exists only in the offer list from
        // then on.
        inv.setItem(slot, ItemStack.EMPTY);
        mine.add(stack.copy());
        t.unready();
        // Saved at once, so after a crash the removed item is still in the escrow file under its
        // owner.
        saveEscrow();
        sync(t);
    }

    private static void remove(Trade t, ServerPlayer p, int i) {
        if (t.busy) return;
        List<ItemStack> mine = t.items(p.getUUID());
        if (i < 0 || i >= mine.size()) return;
        ItemStack stack = mine.remove(i);
        // The stack goes back through placeItemBackInInventory, which in vanilla drops what does
        // not fit.
        p.getInventory().placeItemBackInInventory(stack);
        t.unready();
        saveEscrow();
        sync(t);
    }

    private static void shards(Trade t, ServerPlayer p, long n) {
        if (t.busy) return;
        // Clamped rather than refused: -5 becomes 0 and 20 000 000 becomes 10 000 000. No balance
        // is checked here; the site decides at settlement.
        n = Math.max(0, Math.min(MAX_SHARDS, n));
        if (t.isA(p.getUUID())) t.sa = n;
        else t.sb = n;
        t.unready();
        // No escrow save, since shards are not held by the server.
        sync(t);
    }

    private static void ready(Trade t, ServerPlayer p, boolean on) {
        if (t.busy) return;
        if (t.isA(p.getUUID())) t.ra = on;
        else t.rb = on;
        // An offer with no items and no shards on either side cannot be readied; both flags are
        // cleared.
        if (t.ia.isEmpty() && t.ib.isEmpty() && t.sa == 0 && t.sb == 0) {
            t.ra = t.rb = false;
            note(p, "error", "Обмен пустой — положи предмет или укажи Осколки.");
        }
        // When both sides are ready, tick runs execute 3000 ms later; any flag turned off resets
        // the countdown to 0.
        t.countdownAt = (t.ra && t.rb) ? System.currentTimeMillis() + 3000 : 0;
        sync(t);
    }

    private static void tick(MinecraftServer server) {
        // srv is refreshed on every tick, so code that runs later uses the current server.
        srv = server;
        if (BY.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Iterates a deduplicated copy because execute can close trades and so change BY.
        for (Trade t : new ArrayList<>(new LinkedHashSet<>(BY.values()))) {
            if (t.countdownAt > 0 && now >= t.countdownAt && !t.busy) execute(t);
        }
        // Drops invitations older than 60 s, matching the check in accept.
        REQ.entrySet().removeIf(e -> now - (long) e.getValue()[1] > 60_000);
    }

    /** Both ready → settle the shard difference first, swap items only on success. */
    private static void execute(Trade t) {
        // Players are looked up by UUID at fire time; if either side is gone the trade is
        // cancelled and items go back.
        ServerPlayer a = srv.getPlayerList().getPlayer(t.a);
        ServerPlayer b = srv.getPlayerList().getPlayer(t.b);
        if (a == null || b == null) {
            cancel(t, "игрок вышел");
            return;
        }
        // busy freezes the offer before the site call, so add, remove, shards, ready and cancel
        // return early until the callback clears it or closes the trade.
        t.busy = true;
        t.countdownAt = 0;
        sync(t);

        // Only the net difference moves: sa=500 and sb=200 give diff=300, so A pays B 300; sa=sb
        // swaps items with no site call.
        long diff = t.sa - t.sb; // >0: A pays B; <0: B pays A
        if (diff == 0) {
            finish(t, a, b);
            return;
        }
        // With no site client the trade unfreezes and both sides are un-readied, so they can try
        // again later.
        if (CalrarelSync.HTTP == null) {
            t.busy = false;
            t.unready();
            note(a, "error", "Сайт недоступен — Осколки сейчас не передать.");
            note(b, "error", "Сайт недоступен — Осколки сейчас не передать.");
            sync(t);
            return;
        }
        ServerPlayer payer = diff > 0 ? a : b;
        ServerPlayer payee = diff > 0 ? b : a;

        transfer(payer, payee, Math.abs(diff),
                "trade:" + t.id + ":" + t.a.toString().replace("-", "").substring(0, 12), "trade",
                (ok, msg) -> {
                    // The callback does nothing unless A still maps to this very trade.
                    if (BY.get(t.a) != t) return; // trade closed meanwhile
                    ServerPlayer pa = srv.getPlayerList().getPlayer(t.a);
                    ServerPlayer pb = srv.getPlayerList().getPlayer(t.b);
                    if (ok) {
                        // Shards already moved on the site, so each side's stacks are owed to the
                        // partner through RETURNS and handed out at their next login.
                        if (pa == null || pb == null) {
                            // Settled on the site but one side is offline — items owed both ways,
                            // delivered from escrow on next login.
                            log("DONE-OFFLINE #" + t.id + " shards " + diff);
                            for (ItemStack s : t.ia) addReturn(t.b, s);
                            for (ItemStack s : t.ib) addReturn(t.a, s);
                            t.ia.clear();
                            t.ib.clear();
                            close(t, "Обмен завершён (предметы придут при входе).");
                            saveEscrow();
                            return;
                        }
                        finish(t, pa, pb);
                    } else {
                        // On failure the items stay in the offer, the trade unfreezes and both
                        // sides must ready again.
                        t.busy = false;
                        t.unready();
                        if (pa != null) note(pa, "error", "Обмен не прошёл: " + msg);
                        if (pb != null) note(pb, "error", "Обмен не прошёл: " + msg);
                        sync(t);
                    }
                });
    }

    /** Ownership moves only after the shard transfer succeeded. */
    private static void finish(Trade t, ServerPlayer a, ServerPlayer b) {
        // Each side's stacks go into the partner's inventory; the lists are cleared afterwards so
        // saveEscrow no longer writes them.
        StringBuilder la = new StringBuilder(), lb = new StringBuilder();
        for (ItemStack s : t.ia) {
            la.append(s.getCount()).append("x").append(s.getItem()).append(' ');
            b.getInventory().placeItemBackInInventory(s);
        }
        for (ItemStack s : t.ib) {
            lb.append(s.getCount()).append("x").append(s.getItem()).append(' ');
            a.getInventory().placeItemBackInInventory(s);
        }
        log("DONE #" + t.id + " " + t.an + " gave [" + la + "] +" + t.sa + "◈ ; " + t.bn + " gave [" + lb
                + "] +" + t.sb + "◈");
        t.ia.clear();
        t.ib.clear();
        for (ServerPlayer p : new ServerPlayer[]{a, b}) {
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    net.minecraft.sounds.SoundEvents.VILLAGER_TRADE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.1f);
            note(p, "success", "Обмен завершён!");
            refresh(p.getUUID());
        }
        // A null message sends trade_closed with an empty msg and no extra note, since each player
        // already got "Обмен завершён!".
        close(t, null);
        // Saving after close removes this trade's stacks from the escrow file.
        saveEscrow();
    }

    /** Cancel outside the settle window — everything goes back to its owner. */
    static void cancel(Trade t, String reason) {
        // While a transfer is in flight the trade stays open and its callback decides where the
        // items go.
        if (t.busy) {
            // A shard transfer is in flight — must not move items until its callback decides.
            log("CANCEL-REFUSED #" + t.id + " (shards in flight) " + reason);
            return;
        }
        // When a player cannot be found, their stacks go into RETURNS instead of an inventory.
        ServerPlayer a = srv == null ? null : srv.getPlayerList().getPlayer(t.a);
        ServerPlayer b = srv == null ? null : srv.getPlayerList().getPlayer(t.b);
        for (ItemStack s : t.ia) {
            if (a != null) a.getInventory().placeItemBackInInventory(s);
            else addReturn(t.a, s);
        }
        for (ItemStack s : t.ib) {
            if (b != null) b.getInventory().placeItemBackInInventory(s);
            else addReturn(t.b, s);
        }
        t.ia.clear();
        t.ib.clear();
        log("CANCEL #" + t.id + " " + reason);
        close(t, "Обмен отменён: " + reason + ". Предметы возвращены.");
        saveEscrow();
    }

    /**
     * Removes both BY entries, then tells each participant who is still online through a
     * trade_closed packet and a note.
     */
    private static void close(Trade t, String msg) {
        BY.remove(t.a);
        BY.remove(t.b);
        for (UUID u : new UUID[]{t.a, t.b}) {
            ServerPlayer p = srv == null ? null : srv.getPlayerList().getPlayer(u);
            if (p != null) {
                JsonObject j = new JsonObject();
                j.addProperty("t", "trade_closed");
                j.addProperty("msg", msg == null ? "" : msg);
                LegacyServer.send(p, j);
                if (msg != null) note(p, "info", msg);
            }
        }
    }

    /**
     * Each participant gets the state seen from their own side: for B, mine and theirs and the
     * shard and ready pairs are swapped.
     */
    private static void sync(Trade t) {
        for (UUID u : new UUID[]{t.a, t.b}) {
            ServerPlayer p = srv == null ? null : srv.getPlayerList().getPlayer(u);
            if (p == null) continue;
            boolean first = t.isA(u);
            JsonObject s = new JsonObject();
            s.addProperty("t", "trade");
            s.addProperty("id", t.id);
            s.addProperty("partner", first ? t.bn : t.an);
            s.add("mine", items(p, first ? t.ia : t.ib));
            s.add("theirs", items(p, first ? t.ib : t.ia));
            s.addProperty("my_shards", first ? t.sa : t.sb);
            s.addProperty("their_shards", first ? t.sb : t.sa);
            s.addProperty("my_ready", first ? t.ra : t.rb);
            s.addProperty("their_ready", first ? t.rb : t.ra);
            // Remaining milliseconds until execution, clamped at 0, or 0 when no countdown is
            // running.
            s.addProperty("countdown", t.countdownAt > 0 ? Math.max(0, t.countdownAt - System.currentTimeMillis()) : 0L);
            s.addProperty("busy", t.busy);
            LegacyServer.send(p, s);
        }
    }

    static JsonArray items(ServerPlayer holder, List<ItemStack> list) {
        JsonArray arr = new JsonArray();
        for (ItemStack s : list) {
            arr.add(enc(holder.level().getServer(), s));
        }
        return arr;
    }

    /**
     * Encodes with registry-aware JSON ops; a failed encode yields an empty object, which dec
     * turns into EMPTY and giveReturns skips.
     */
    static JsonElement enc(net.minecraft.server.MinecraftServer server, ItemStack s) {
        return ItemStack.CODEC.encodeStart(
                server.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE),
                s).result().orElse(new JsonObject());
    }

    /**
     * A JSON element that does not parse decodes to ItemStack.EMPTY rather than throwing.
     */
    static ItemStack dec(net.minecraft.server.MinecraftServer server, JsonElement j) {
        return ItemStack.CODEC.parse(
                server.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE),
                j).result().orElse(ItemStack.EMPTY);
    }

    // --- escrow (items owed to players, persisted) ---------------------------

    private static void addReturn(UUID owner, ItemStack s) {
        // Empty stacks are not recorded, and nothing is recorded while srv is null, because
        // encoding needs registry access.
        if (srv == null || s.isEmpty()) return;
        RETURNS.computeIfAbsent(owner.toString(), k -> new ArrayList<>()).add(enc(srv, s));
    }

    private static void giveReturns(ServerPlayer p) {
        // The entry is removed before the items are placed, and the save afterwards drops it from
        // the file as well.
        List<JsonElement> pending = RETURNS.remove(p.getUUID().toString());
        if (pending == null || pending.isEmpty()) return;
        int given = 0;
        for (JsonElement j : pending) {
            ItemStack s = dec(p.level().getServer(), j);
            // Elements that decode to nothing are skipped and not counted in the reported number
            // of stacks.
            if (s.isEmpty()) continue;
            p.getInventory().placeItemBackInInventory(s);
            given++;
        }
        saveEscrow();
        log("RETURNED " + given + " stacks to " + p.getGameProfile().name());
        note(p, "info", "Возвращены предметы из незавершённого обмена: " + given + " стоп.");
    }

    /**
     * synchronized, and it writes the whole state each time: pending returns plus every stack held
     * in open trades.
     */
    static synchronized void saveEscrow() {
        // Skipped until both the path and the server exist; the server supplies the registries
        // needed to encode stacks.
        if (escrowFile == null || srv == null) return;
        try {
            JsonObject root = new JsonObject();
            JsonObject hold = new JsonObject();

            // Pending returns first, then everything currently in live trades (already removed
            // from inventories) — anything that is not sitting in a player's inventory.
            java.util.LinkedHashMap<String, List<JsonElement>> all = new java.util.LinkedHashMap<>();
            // Merged under the owner's UUID string, so a player with pending returns and an open
            // trade gets a single array.
            RETURNS.forEach((k, v) -> all.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
            for (Trade t : new LinkedHashSet<>(BY.values())) {
                for (ItemStack s : t.ia) all.computeIfAbsent(t.a.toString(), x -> new ArrayList<>()).add(enc(srv, s));
                for (ItemStack s : t.ib) all.computeIfAbsent(t.b.toString(), x -> new ArrayList<>()).add(enc(srv, s));
            }
            all.forEach((uuid, items) -> {
                JsonArray arr = new JsonArray();
                items.forEach(arr::add);
                hold.add(uuid, arr);
            });

            root.add("hold", hold);
            // Written to a .tmp file first, so the escrow file is only replaced once the full
            // content has been written.
            Path tmp = escrowFile.resolveSibling(escrowFile.getFileName() + ".tmp");
            Files.writeString(tmp, LegacyStore.GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, escrowFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // A failed save is logged and not thrown, so a trade action never fails because of
            // escrow I/O.
            AdminServer.LOG.error("[trade] escrow not saved: {}", e.toString());
        }
    }

    private static void loadEscrow() {
        try {
            // A missing file means nothing is owed.
            if (!Files.isRegularFile(escrowFile)) return;
            JsonObject root = JsonParser.parseString(Files.readString(escrowFile, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has("hold")) return;
            // Everything held goes back to its owner on next login.
            for (var e : root.getAsJsonObject("hold").entrySet()) {
                List<JsonElement> any = new ArrayList<>();
                e.getValue().getAsJsonArray().forEach(any::add);
                // Empty arrays are skipped. Stacks that were in open trades at save time also land
                // here, so after a restart they go back to the player who offered them.
                if (!any.isEmpty()) RETURNS.put(e.getKey(), any);
            }
            AdminServer.LOG.info("[trade] {} players have items to get back from unfinished trades", RETURNS.size());
        } catch (Exception e) {
            // On a parse error a copy of the file is kept beside it, since later saves replace the
            // file, and any entries read before the error remain in RETURNS.
            Path copy = escrowFile.resolveSibling(escrowFile.getFileName() + ".unreadable-" + System.currentTimeMillis());
            try {
                Files.copy(escrowFile, copy);
                AdminServer.LOG.error("[trade] escrow unreadable — copy kept as {}: {}", copy, e.toString());
            } catch (Exception c) {
                AdminServer.LOG.error("[trade] escrow unreadable and not copied: {} / {}", e.toString(), c.toString());
            }
        }
    }

    // --- balance refresh ----------------------------------------------------

    static void refresh(UUID u) {
        // Clears MenuServer's entry for the player and, if they are online, sends a bal_refresh
        // packet.
        MenuServer.forget(u);
        ServerPlayer p = srv == null ? null : srv.getPlayerList().getPlayer(u);
        if (p != null) {
            JsonObject j = new JsonObject();
            j.addProperty("t", "bal_refresh");
            LegacyServer.send(p, j);
        }
    }

    // --- log ------------------------------------------------------------------

    static void log(String line) {
        AdminServer.LOG.info("[trade] {}", line);
        // Appends a line to the log file with an ISO instant, creating the file when needed; write
        // errors are ignored, so logging never interrupts a trade.
        try {
            Files.writeString(logFile, java.time.Instant.now() + " " + line + "\n",
                    StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }
}
