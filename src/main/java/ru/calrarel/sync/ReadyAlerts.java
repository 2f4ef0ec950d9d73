/*
 * Shows short HUD alerts when a tracked passive turns back on or when a castable ability's
 * cooldown runs out. onState compares two state snapshots, and tick polls cooldowns, remembering
 * the last value per ability in WAS. Both hand alerts to push, which keeps at most three entries
 * in POP under its lock and plays a UI chime. The HUD element added by register draws POP above
 * the ability panel each frame and drops entries older than 2600 ms. A throwable from drawing sets
 * broken, which turns the element off from then on.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

final class ReadyAlerts {
    /** Пассивки, о повторном срабатывании которых сообщаем. */
    static final Set<String> REARM_PASSIVES = Set.of("bard_memory", "az_feather", "ivan_medic");

    /**
     * Last seen cooldown per ability id. An alert fires only on a drop from a positive value to
     * zero between two tick calls, so an ability seen for the first time never alerts.
     */
    private static final Map<String, Long> WAS = new HashMap<>();

    /**
     * draw casts by these indices (String, String, Integer, Long), so the element order must stay
     * as written.
     */
    private static final List<Object[]> POP = new ArrayList<>(); // {id, text, color, startedMs}

    private ReadyAlerts() {}

    static void register() {
        // The element is attached before the chat layer. The first failure is logged once, and
        // later frames return at once.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("calrarel_sync", "legacy_ready"),
                (gfx, tickCounter) -> {
                    if (broken) return;
                    try {
                        draw(gfx);
                    } catch (Throwable t) {
                        broken = true;
                        AdminServer.LOG.error("legacy ready alerts disabled", t);
                    }
                });
    }

    private static boolean broken;

    /** Пассивка снова активна: её флаг в "on" сменился с false на true. */
    static void onState(JsonObject prev, JsonObject cur) {
        // Both snapshots must carry "on" and the same "char", so flags from two different
        // characters are never compared.
        if (prev == null || cur == null || !prev.has("on") || !cur.has("on")
                || !cur.has("char")) return;
        if (!prev.has("char") || !prev.get("char").getAsString()
                .equals(cur.get("char").getAsString())) return;
        var ch = LegacyDefs.get(cur.get("char").getAsString());
        if (ch == null) return;
        var po = prev.getAsJsonObject("on");
        var co = cur.getAsJsonObject("on");
        for (String id : REARM_PASSIVES) {
            if (!po.has(id) || !co.has(id)) continue;
            // Only a false-to-true flip counts: on.bard_memory false then true pushes one alert,
            // while true then true does nothing. An id missing from either map is skipped.
            if (!po.get(id).getAsBoolean() && co.get(id).getAsBoolean()) {
                var ab = ch.find(id);
                if (ab != null) push(id,
                        "Пассивка снова работает: «" + ab.name + "»", 0x3FE08A);
            }
        }
    }

    /** Сообщает, когда у способности закончилась перезарядка. */
    static void tick(Minecraft mc) {
        // Clearing means the first tick after the client state returns has no previous value and
        // cannot alert.
        if (!LegacyClient.has()) { WAS.clear(); return; }
        var ch = LegacyDefs.get(LegacyClient.charId());
        if (ch == null) return;
        List<LegacyDefs.Ab> cast = ch.castables();
        for (int i = 0; i < cast.size(); i++) {
            var a = cast.get(i);
            long cd = LegacyClient.cooldownLeft(a.id);
            Long prev = WAS.put(a.id, cd);
            // Example: 1200 on one tick, then 0 on the next, with rank 1, gives an alert. Rank 0
            // suppresses it. keyName(i) uses the index in castables, so that list's order decides
            // which key is shown.
            if (prev != null && prev > 0 && cd == 0 && LegacyClient.rank(a.id) > 0) {
                push(a.id, (a.kind == 'U' ? "Ультимейт готов: «" : "Готово: «")
                        + a.name + "» · " + LegacyClient.keyName(i),
                        a.kind == 'U' ? 0xF5C542 : ch.c1);
            }
        }
    }

    static void push(String id, String text, int color) {
        // When the option is off, nothing is queued and no sound plays.
        if (!LegacyHud.cfg.readyAlerts) return;
        synchronized (POP) {
            POP.removeIf(p -> p[0].equals(id)); // не стакаем одинаковые
            // New entries go at the end, so POP stays oldest-first and the trim below drops index
            // 0. Pushing an id again replaces its entry and restarts its 2600 ms lifetime.
            POP.add(new Object[] {id, text, color, System.currentTimeMillis()});
            while (POP.size() > 3) POP.remove(0);
        }
        // Звон кристалла; для способностей с этими суффиксами — ниже тоном.
        if (MenuClient.settings.uiSounds) {
            // Sound errors are swallowed, so the alert stays queued even if playback fails.
            try {
                Minecraft mc = Minecraft.getInstance();
                boolean fail = id.endsWith("_storm") || id.endsWith("_gate")
                        || id.endsWith("_rebirth") || id.endsWith("_spirit")
                        || id.endsWith("_opus") || id.endsWith("_seal");
                mc.getSoundManager().play(SimpleSoundInstance
                        .forUI(SoundEvents.AMETHYST_BLOCK_CHIME,
                                fail ? 0.9f : 1.5f, 0.7f));
            } catch (Throwable ignored) {}
        }
    }

    private static void draw(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !LegacyClient.has()) return;
        long now = System.currentTimeMillis();
        List<Object[]> show;
        synchronized (POP) {
            // The 2600 ms cutoff must match the fade-out math below. Work on a copy so drawing
            // runs outside the lock.
            POP.removeIf(p -> now - (long) p[3] > 2600);
            show = new ArrayList<>(POP);
        }
        if (show.isEmpty()) return;
        var font = mc.font;
        var lay = LegacyHud.layout(LegacyHud.cfg, g.guiWidth(), g.guiHeight());
        // Ползём от плашки; если она у верхнего края — только вниз.
        boolean up = lay.panel().y() > 60;
        int baseY = up ? lay.panel().y() - 4 : lay.panel().y() + lay.panel().h() + 4;
        for (int i = 0; i < show.size(); i++) {
            // Reversed so the newest entry gets i = 0, the slot nearest baseY.
            Object[] p = show.get(show.size() - 1 - i); // свежий — ближе всего
            long age = now - (long) p[3];
            // Fade in over 180 ms and out over the last 400 ms. Age 90 gives 0.5 × 1 = 0.5. Age
            // 2400 gives 1 × 200/400 = 0.5.
            float a = Math.min(1f, age / 180f) * Math.min(1f, (2600 - age) / 400f);
            String id = (String) p[0];
            String text = (String) p[1];
            int color = (int) p[2];
            int w = font.width(text) + 28, h = 18;
            // Right edge lines up with the panel but stays at least 4 px inside the screen. The
            // slide-in offset starts at 30 px and reaches 0 at 180 ms; age 90 gives 15 px.
            int x = Math.min(g.guiWidth() - w - 4,
                    lay.panel().x() + lay.panel().w() - w)
                    + Math.round((1f - Math.min(1f, age / 180f)) * 30); // влёт справа
            // Each row takes 21 px. Going up, i = 0 sits at baseY − 21; going down, it sits at
            // baseY.
            int y = up ? baseY - (i + 1) * (h + 3) : baseY + i * (h + 3);
            g.fill(x, y, x + w, y + h, LegacyHud.al(0x06090B, 0.88f * a));
            g.outline(x, y, w, h, LegacyHud.al(color, 0.9f * a));
            // Brightness of the side stripe swings between 0.6 and 1.0.
            float pulse = 0.6f + 0.4f * (float) (0.5 + 0.5 * Math.sin(age / 120.0));
            g.fill(x + 1, y + 1, x + 3, y + h - 1, LegacyHud.al(color, a * pulse));
            LegacyHud.blit(g, LegacyHud.icon(id), x + 5, y + 2, 14, a);
            g.text(font, text, x + 23, y + 5, LegacyHud.al(0xFFFFFF, a), false);
        }
    }
}
