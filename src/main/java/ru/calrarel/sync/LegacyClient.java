/*
 * Client side of the legacy feature: register binds four ability keys, dispatches server JSON
 * messages by their "t" field to state, effects, ceremony, trade, menu and form handlers, and
 * hooks disconnect, tick and HUD events. The last "state" object is kept with its arrival time,
 * and the accessors age its timers and energy by local elapsed time, so values keep moving between
 * packets. Each tick turns key presses into "cast" actions and reports menu open or close changes,
 * all sent through send. register has to run before tick or the accessors that use CAST.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/** Клиент «Наследия». */
final class LegacyClient {

    /**
     * Filled by register; tick and keyName index it by slot 0–3.
     */
    static final KeyMapping[] CAST = new KeyMapping[4];
    private static final int[] DEFAULT_KEYS = { 90, 88, 67, 86 }; // Z X C V

    /** Последнее состояние с сервера. */
    static JsonObject state;
    /** Когда {@link #state} получено — остальное считаем по локальным часам. */
    static long stateAt;
    /** {@code System.currentTimeMillis()} последнего нажатия кнопки способности. */
    static final long[] pressedAt = new long[4];

    /** Id меню из пакета {@code menus}. */
    static final Set<Integer> MENU_IDS = new HashSet<>();

    /**
     * Last menu state sent to the server, so tick only sends when it changes.
     */
    private static boolean wasInMenu;
    /**
     * Set after the first HUD failure; the HUD stays off until the client restarts.
     */
    private static boolean broken;

    private LegacyClient() {
    }

    static void register() {
        LegacyHud.load();
        var category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("calrarel_sync",
                "legacy"));
        for (int i = 0; i < 4; i++) {
            CAST[i] = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                    "key.calrarel_sync.legacy_" + i, DEFAULT_KEYS[i], category));
        }

        ClientPlayNetworking.registerGlobalReceiver(LegacyNet.Msg.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> {
                    try {
                        JsonObject o = JsonParser.parseString(payload.json()).getAsJsonObject();
                        switch (o.has("t") ? o.get("t").getAsString() : "") {
                        case "state" -> {
                            // Called before state is replaced, so ReadyAlerts gets the previous
                            // snapshot and the new one.
                            ReadyAlerts.onState(state, o);
                            state = o;
                            stateAt = System.currentTimeMillis();
                        }
                        case "fx" -> LegacyFx3D.add(o);
                        case "cer" -> CeremonyClient.update(o);
                        case "cer_admin" -> CeremonyAdminScreen.onData(o);
                        case "menus" -> {
                            // Each "menus" packet replaces the whole set instead of adding to it.
                            MENU_IDS.clear();
                            for (var e : o.getAsJsonArray("ids")) MENU_IDS.add(e.getAsInt());
                        }
                        case "trade" -> TradeScreen.onState(o);
                        case "trade_closed" -> TradeScreen.onClosed(o);
                        case "trade_invite" -> {
                            TradeScreen.invite = o.get("from").getAsString();
                            TradeScreen.inviteAt = System.currentTimeMillis();
                        }
                        case "bal_refresh" -> {
                            // сервер просит обновить баланс — обновляем открытое меню
                            MenuClient.request("{\"action\":\"open\"}");
                        }
                        case "wform" -> WardenFormClient.onMsg(o);
                        default -> {
                        }
                        }
                    } catch (Exception e) {
                        AdminServer.LOG.warn("legacy message: {}", e.toString());
                    }
                }));

        ClientPlayConnectionEvents.DISCONNECT.register((p, c) -> {
            // Clearing state makes has() false, which hides the HUD and stops casts until the next
            // state arrives.
            state = null;
            CeremonyClient.reset();
            LegacyFx3D.clear();
            WardenFormClient.clear();
        });

        ClientTickEvents.END_CLIENT_TICK.register(LegacyClient::tick);

        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("calrarel_sync", "legacy_hud"),
                (g, tick) -> {
                    // Панель — только с наследием (или у Никса) и если её не скрыли клавишей H.
                    // После первой ошибки панель молчит, а не пишет в лог каждый кадр.
                    if (broken || !LegacyHud.cfg.visible || !(has() || LegacyHud.niksMode())) return;
                    try {
                        LegacyHud.draw(g, LegacyHud.cfg, false, -1, -1);
                    } catch (Throwable t) {
                        broken = true;
                        AdminServer.LOG.error("legacy HUD disabled", t);
                    }
                });

        LegacyFx3D.register();

        ReadyAlerts.register();
        CeremonyClient.register();
    }

    // ----- состояние -----

    static boolean has() {
        // A missing state or "has" field counts as no legacy.
        return state != null && state.has("has") && state.get("has").getAsBoolean();
    }

    static String charId() {
        return has() ? state.get("char").getAsString() : null;
    }

    /** Персонаж для отрисовки панели: выданный, иначе по нику, иначе вир. */
    static String previewChar() {
        // Priority is the granted character, then one matched to the local player's nick, then
        // "vir".
        String id = charId();
        if (id != null) return id;
        var lp = Minecraft.getInstance().player;
        if (lp != null) {
            var bym = LegacyDefs.byNick(lp.getGameProfile().name());
            if (bym != null) return bym.id;
        }
        return "vir";
    }

    /**
     * Returns 0 when there is no state, no "ranks" object or no entry for id.
     */
    static int rank(String id) {
        return state != null && state.has("ranks")
                ? state.getAsJsonObject("ranks").has(id)
                ? state.getAsJsonObject("ranks").get(id).getAsInt() : 0
                : 0;
    }

    /** Остаток КД {@code id} в мс с учётом времени, прошедшего с прихода состояния. */
    static long cooldownLeft(String id) {
        if (state == null || !state.has("left")) return 0;
        var left = state.getAsJsonObject("left");
        if (!left.has(id)) return 0;
        // Ages the server value by local time; 5000 ms left with state received 1200 ms ago gives
        // 3800, never below 0.
        long since = System.currentTimeMillis() - stateAt;
        return Math.max(0, left.get(id).getAsLong() - since);
    }

    static double cooldownTotal(String id) {
        if (state == null || !state.has("cds")) return 1;
        var cds = state.getAsJsonObject("cds");
        // A missing "cds" or id gives 1, and stored values are raised to at least 0.1.
        return cds.has(id) ? Math.max(0.1, cds.get(id).getAsDouble()) : 1;
    }

    /** Остаток произвольного таймера с сервера. */
    static long left(String key) {
        if (state == null || !state.has(key)) return 0;
        long since = System.currentTimeMillis() - stateAt;
        return Math.max(0, state.get(key).getAsLong() - since);
    }

    /** Текущий запас сил, с поправкой на время. */
    static double energy() {
        if (state == null || !state.has("energy")) return 0;
        long since = System.currentTimeMillis() - stateAt;
        // Regenerates 2 per second since the state arrived: 40 three seconds later reads 46,
        // capped at "emax" or 100 when absent.
        double e = state.get("energy").getAsDouble() + since / 1000.0 * 2.0;
        return Math.min(state.has("emax") ? state.get("emax").getAsDouble() : 100, e);
    }

    static String keyName(int slot) {
        try {
            return CAST[slot].getTranslatedKeyMessage().getString().toUpperCase();
        } catch (Throwable t) {
            // Falls back to the default letter if the binding cannot be read; slot must be 0–3
            // here too.
            return "ZXCV".substring(slot, slot + 1);
        }
    }

    // ----- отправка -----

    static void send(JsonObject json) {
        // When the channel cannot be sent on, the action is dropped with no error.
        if (ClientPlayNetworking.canSend(LegacyNet.Act.TYPE)) {
            ClientPlayNetworking.send(new LegacyNet.Act(json.toString()));
        }
    }

    static void requestState() {
        var o = new JsonObject();
        o.addProperty("a", "state");
        send(o);
    }

    // ----- тик -----

    private static void tick(Minecraft mc) {
        WardenFormHooks.localPlayer = mc.player == null ? null : mc.player.position();
        LegacyFx3D.tickShake(mc);
        for (int i = 0; i < 4; i++) {
            // Queued presses are drained even when ignored (no player, a screen open, no legacy),
            // so they do not fire later.
            while (CAST[i].consumeClick()) {
                if (mc.player == null || mc.gui.screen() != null || !has()) continue;
                pressedAt[i] = System.currentTimeMillis();
                var o = new JsonObject();
                o.addProperty("a", "cast");
                o.addProperty("slot", i);
                send(o);
                // звук, если способность ещё на перезарядке
                String ab = abilityAt(i);
                // The cast is sent regardless; the click sound only marks a press while the local
                // cooldown estimate is above zero.
                if (ab != null && cooldownLeft(ab) > 0 && MenuClient.settings.uiSounds) {
                    try {
                        mc.getSoundManager().play(SimpleSoundInstance
                                .forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 0.8f, 0.4f));
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        ReadyAlerts.tick(mc);
        // сообщаем серверу о заходе/уходе в меню
        if (mc.player != null) {
            var s = mc.gui.screen();
            boolean inMenu = s instanceof MenuScreen || s instanceof TradeScreen || s instanceof PayScreen
                    || s instanceof NiksScreen;
            if (inMenu != wasInMenu) {
                wasInMenu = inMenu;
                var o = new JsonObject();
                o.addProperty("a", "menu");
                o.addProperty("on", inMenu);
                send(o);
            }
        }
        CeremonyClient.tick(mc);
        LegacyFx3D.tick(mc);
    }

    /** Способность на слоте {@code slot} у текущего персонажа, или {@code null}. */
    static String abilityAt(int slot) {
        // Slots map to the character's castable list in order, and a slot beyond its size yields
        // null.
        LegacyDefs.Char ch = LegacyDefs.get(charId());
        if (ch == null) return null;
        var castable = ch.castables();
        return slot < castable.size() ? castable.get(slot).id : null;
    }
}
