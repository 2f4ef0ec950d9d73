package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/**
 * Drives automated client test runs. The scenes here step through commands,
 * screenshots and menu or title-screen interactions, counting ticks as they go.
 */
final class AutoTest {
    /**
     * Shared by every scene, and only one scene should run per session. Tick starts at -1 so the
     * first counted call sees 0, and each step change resets tick to 0 so the timings below count
     * from the start of that step.
     */
    private static int tick = -1, step = 0;

    /** Прогон: три арморстенда в броне перед игроком, затем выдача и призыв
     *  питомцев через FamiliarClient, бой с мобами и крикунья. */
    private static void v045(Minecraft mc, File dir) throws Exception {
        // Returns before tick++, so waiting for a world uses none of the 120-tick warm-up.
        if (mc.player == null || mc.level == null) return;
        tick++;
        String[] mats = {"reaver", "templar", "juggernaut"};
        switch (step) {
            case 0 -> {
                if (tick > 120) {
                    cmd(mc, "calrarel familiar revive Tester");
                    cmd(mc, "gamemode survival");
                    cmd(mc, "effect give Tester resistance 900 4 true");
                    cmd(mc, "effect give Tester regeneration 900 2 true");
                    cmd(mc, "time set midnight");
                    cmd(mc, "time set noon");
                    cmd(mc, "weather clear");
                    cmd(mc, "gamerule doMobSpawning false");
                    cmd(mc, "kill @e[type=!player]");
                    // 3 манекена лицом к игроку у стартовой точки
                    cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
                    for (int i = 0; i < 3; i++) {
                        // x is -1.5, 0.5 and 2.5, two blocks apart and centred on the player's x,
                        // four blocks ahead. Rotation 180 turns them toward the player, who faces
                        // yaw 0. mats[i] is the armour of the i-th stand from the left.
                        cmd(mc, "summon armor_stand " + (-1.5 + i * 2.0) + " -60 4.5 {Rotation:[180f,0f],ShowArms:1b,NoBasePlate:1b,"
                                + "equipment:{head:" + eq("iron_helmet", "head", mats[i]) + ",chest:"
                                + eq("iron_chestplate", "chest", mats[i]) + ",legs:" + eq("iron_leggings", "legs", mats[i])
                                + ",feet:" + eq("iron_boots", "feet", mats[i]) + "}}");
                    }
                    step++; tick = 0;
                }
            }
            case 1 -> {
                if (tick == 30) cmd(mc, "time set noon");
                if (tick == 60) shot(mc, dir, "n_armor");
                // Yaw 180 at z 8.5 looks back at the stands from behind.
                if (tick == 62) cmd(mc, "tp Tester 0.5 -60 8.5 180 10"); // позади манекенов
                if (tick == 80) shot(mc, dir, "n_armor_back");
                // выдать бота и сущность
                if (tick == 80) {
                    cmd(mc, "calrarel familiar give Tester brambleback");
                    cmd(mc, "calrarel familiar give Tester the_entity");
                }
                if (tick == 90) {
                    cmd(mc, "time set midnight");
                    cmd(mc, "kill @e[type=armor_stand]");
                    cmd(mc, "tp Tester 0.5 -60 0.5 0 8");
                }
                // The list is requested ten ticks before the famId lookups.
                if (tick == 100) FamiliarClient.request("list", null, null);
                // призвать бота
                if (tick == 110) {
                    var bid = famId("brambleback");
                    CalrarelSync.LOG.info("CALRAREL autotest brambleback id {}", bid);
                    // A missing id only skips the summon. Later frames are still taken.
                    if (bid != null) FamiliarClient.request("summon", bid, null);
                }
                if (tick == 150) {
                    cmd(mc, "tp @e[type=wolf,limit=1,sort=nearest] ~1 ~ ~4 180 0");
                }
                if (tick == 165) shot(mc, dir, "n_bramble");
                if (tick == 170) { cmd(mc, "summon zombie ~4 ~ ~5"); cmd(mc, "summon zombie ~-4 ~ ~5"); cmd(mc, "summon husk ~ ~ ~7"); }
                if (tick == 220 || tick == 280) {
                    cmd(mc, "tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
                }
                if (tick == 230 || tick == 290) shot(mc, dir, "n_bramble_fight_" + tick);
                // забрать бота, призвать сущность
                if (tick == 330) { FamiliarClient.request("recall", null, null); cmd(mc, "kill @e[type=!player]"); }
                if (tick == 360) {
                    cmd(mc, "tp Tester 0.5 -60 0.5 0 8");
                    var eid = famId("the_entity");
                    CalrarelSync.LOG.info("CALRAREL autotest entity id {}", eid);
                    if (eid != null) FamiliarClient.request("summon", eid, null);
                }
                if (tick == 400) cmd(mc, "tp @e[type=wolf,limit=1,sort=nearest] ~1 ~ ~4 180 0");
                if (tick == 415) shot(mc, dir, "n_entity");
                // орда: 2 зомби + скелет, потом каждые 10 с — 2 зомби + хаск
                if (tick == 420) { cmd(mc, "summon zombie ~3 ~ ~6"); cmd(mc, "summon zombie ~-3 ~ ~6"); cmd(mc, "summon skeleton ~ ~ ~8"); }
                // Re-aims every 40 ticks from 440 to 1240 (21 turns). The shots below fall 5 ticks
                // after every second turn: 445, 525 … 1245, which is 11 frames.
                for (int t = 440; t <= 1240; t += 40) {
                    if (tick == t) cmd(mc, "tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
                }
                for (int t = 445; t <= 1245; t += 80) {
                    if (tick == t) shot(mc, dir, "n_entity_fight_" + t);
                }
                // Waves are 200 ticks apart, which at 20 ticks per second is the 10 s in the
                // comment above.
                if (tick == 700 || tick == 900 || tick == 1100) {
                    cmd(mc, "summon zombie ~3 ~ ~6"); cmd(mc, "summon zombie ~-3 ~ ~6"); cmd(mc, "summon husk ~ ~ ~8");
                }
                if (tick == 1260) {
                    // отозвать сущность, включить крикунью
                    FamiliarClient.request("recall", null, null);
                    cmd(mc, "kill @e[type=!player]");
                    Screamer.on(new JsonObject());
                }
                if (tick == 1262) shot(mc, dir, "n_scream_1");
                if (tick == 1268) shot(mc, dir, "n_scream_2");
                if (tick == 1276) shot(mc, dir, "n_scream_3");
                // step becomes 2, which no case matches, so any later calls do nothing.
                if (tick == 1300) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; }
            }
        }
    }

    /** Предпросмотр косметики: вход, убийство, телепорт. */
    private static void cos(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (step == 0) {
            if (tick > 120) {
                cmd(mc, "gamemode survival");
                cmd(mc, "effect give Tester resistance 600 4 true");
                cmd(mc, "time set noon");
                cmd(mc, "kill @e[type=!player]");
                cmd(mc, "tp Tester 0.5 -60 0.5 0 15");
                // наряд в слоты
                cmd(mc, "calrarel cosmetics set join join_rift");
                cmd(mc, "calrarel cosmetics set kill kill_souls");
                cmd(mc, "calrarel cosmetics set killsound kill_sound_victory");
                cmd(mc, "calrarel cosmetics set teleport tp_echo");
                cmd(mc, "calrarel cosmetics set aura aura_sparks");
                step = 1; tick = 0;
            }
            return;
        }
        if (tick == 20) cmd(mc, "tp Tester 0.5 -60 -4.5 0 15");
        if (tick == 30) cmd(mc, "calrarel cosmetics preview join");
        if (tick == 36) shot(mc, dir, "cs_join");
        // NoAI keeps the zombie at z 4.5, nine blocks in front of the player at z -4.5.
        if (tick == 60) cmd(mc, "summon zombie 0.5 -60 4.5 {NoAI:1b}");
        if (tick == 80) cmd(mc, "damage @e[type=zombie,limit=1,sort=nearest] 100 minecraft:player_attack by Tester");
        if (tick == 84) shot(mc, dir, "cs_kill");
        if (tick == 100) cmd(mc, "tp Tester 0.5 -60 20.5 180 15");
        if (tick == 104) shot(mc, dir, "cs_tp");
        if (tick == 130) cmd(mc, "tp Tester 0.5 -60 -4.5 0 15");
        if (tick == 134) shot(mc, dir, "cs_tp2");
        if (tick == 160) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    /** Прогон экранов — MenuScreen по вкладкам, таб, HUD-дельта.
     *  MenuClient.data набивается руками. */
    private static final int[] UI_TABS = {0, 1, 2, 3, 4, 5, 6, 9, 8, 0};
    private static void ui(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        // стаб профиля
        MenuClient.data = JsonParser.parseString("{\"type\":\"menu\",\"name\":\"Tester\",\"admin\":true,"
                + "\"stats\":{\"play_ticks\":864000},"
                + "\"site\":{\"linked\":true,\"profile\":{\"balance\":" + (step >= 11 && tick > 55 ? 1006635 : 1006385)
                + ",\"achievements\":{\"owned\":34,\"total\":80,"
                + "\"last\":{\"name\":\"Глубинный шахтёр\"}}}}}").getAsJsonObject();
        MenuClient.dataAt = System.currentTimeMillis();
        if (step == 0) {
            if (tick > 140) {
                cmd(mc, "op Tester"); cmd(mc, "gamemode survival"); cmd(mc, "time set noon");
                step = 1; tick = 0;
            }
            return;
        }
        // Steps 1 to 10 map to UI_TABS[0..9], one tab per 55 ticks. Tab 0 is shot twice, and 7 is
        // not visited.
        int ui = step - 1;
        if (ui < UI_TABS.length) {
            if (tick == 2) {
                // lastTab is set through a null receiver, so it must be a static int field. It is
                // set in the same tick, before the MenuScreen is built.
                var f = MenuScreen.class.getDeclaredField("lastTab");
                f.setAccessible(true); f.setInt(null, UI_TABS[ui]);
                mc.gui.setScreen(new MenuScreen());
            }
            if (tick == 50) shot(mc, dir, "u_tab" + UI_TABS[ui]);
            if (tick == 55) { mc.gui.setScreen(null); step++; tick = 0; }
            return;
        }
        // таб: держим, снимок, отпускаем
        if (tick == 5) mc.options.keyPlayerList.setDown(true);
        if (tick == 40) shot(mc, dir, "u_tablist");
        if (tick == 45) mc.options.keyPlayerList.setDown(false);
        // HUD-дельта: стартовый баланс 1006385, стаб уходит в 1006635
        if (tick == 58) shot(mc, dir, "u_hud_delta");
        if (tick == 70) shot(mc, dir, "u_hud"); // без дельты
        if (tick == 90) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    /** Смена скина: кадры спереди и сзади, флаг switch.flag для внешней
     *  смены скина, снова кадр спереди и экран инвентаря. */
    private static void skin(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (step == 0) {
            if (tick > 100) {
                cmd(mc, "gamemode creative");
                cmd(mc, "time set noon");
                // Fixed yaw and pitch give the front and back frames the same framing before and
                // after the skin switch.
                mc.player.setYRot(0f); mc.player.setXRot(0f);
                mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                step = 1; tick = 0;
            }
            return;
        }
        if (step == 1 && tick == 160) {
            shot(mc, dir, "s_front_a");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        if (step == 1 && tick == 190) {
            shot(mc, dir, "s_back_a");
            // The result of createNewFile is ignored, so a leftover flag does not stop the run.
            // The next frame waits 230 ticks.
            new File(dir, "switch.flag").createNewFile(); // сигнал внешнему процессу сменить скин
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (step == 1 && tick == 420) shot(mc, dir, "s_front_b");
        if (step == 1 && tick == 430) {
            // экран инвентаря
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.gui.setScreen(new InventoryScreen(mc.player));
        }
        if (step == 1 && tick == 470) {
            shot(mc, dir, "s_inventory");
            mc.gui.setScreen(null);
        }
        if (step == 1 && tick == 480) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    private static void xdo(String... args) {
        try {
            String[] cmd = new String[args.length + 1];
            cmd[0] = "xdotool";
            System.arraycopy(args, 0, cmd, 1, args.length);
            // Blocks the client thread until xdotool exits. A failure, including a missing binary,
            // is only logged, and the exit code is ignored.
            new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (Exception e) { CalrarelSync.LOG.warn("xdotool {}", e.toString()); }
    }

    /**
     * Looks only in the runtime class of o, not its superclasses. The field must read as an int.
     */
    private static int fld(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Главное меню: кадры, наведение и клик через xdotool по позициям
     *  кнопок экрана, затем смена масштаба GUI. */
    private static void title(Minecraft mc, File dir) throws Exception {
        // The screen is read once per call, so the screen set at tick 225 is only seen on the next
        // call. This scene does not need a world.
        Screen cur = mc.gui.screen();
        if (step == 0) {
            // The wait does not advance tick, so the timings start when a title screen first
            // appears.
            if (cur instanceof CalrarelTitleScreen || cur instanceof TitleScreen) {
                step = 1;
                CalrarelSync.LOG.info("CALRAREL autotest first title screen: {}", cur.getClass().getName());
            }
            return;
        }
        tick++;
        if (tick == 5) {
            // окно в (0,0), чтобы экранные координаты xdotool совпали с оконными
            xdo("search", "--name", "Minecraft", "windowmove", "0", "0");
        }
        if (tick == 120) shot(mc, dir, "t_menu");
        // наведение на кнопку «Играть» через xdotool mousemove
        if (tick == 125 && cur instanceof CalrarelTitleScreen) {
            double s = mc.getWindow().getGuiScale();
            // Field values are GUI units and xdotool takes screen pixels, so they are multiplied
            // by the GUI scale. This only lines up because the window was moved to (0,0) at tick
            // 5. For example, bx=100 at scale 2 gives x=280.
            xdo("mousemove", "" + (int)((fld(cur, "bx") + 40) * s), "" + (int)((fld(cur, "by") + 6) * s));
        }
        if (tick == 150) shot(mc, dir, "t_hover_play");
        // наведение на ссылку «Discord»
        if (tick == 155 && cur instanceof CalrarelTitleScreen) {
            double s = mc.getWindow().getGuiScale();
            // X is sx + 2*ss + 2*sgap + 4, the third slot in a row. For example, sx=10, ss=20,
            // sgap=4 gives 62, then times the GUI scale.
            xdo("mousemove",
                    "" + (int)((fld(cur, "sx") + fld(cur, "ss") * 2 + fld(cur, "sgap") * 2 + 4) * s),
                    "" + (int)((fld(cur, "sy") + 6) * s));
        }
        if (tick == 180) shot(mc, dir, "t_hover_discord");
        // клик по четвёртой кнопке — настройки
        if (tick == 185 && cur instanceof CalrarelTitleScreen) {
            double s = mc.getWindow().getGuiScale();
            // Y is by + 3*(bh+gap) + 6, the fourth button. For example, by=80, bh=20, gap=4 gives
            // 158 GUI units, then times the scale.
            xdo("mousemove",
                    "" + (int)((fld(cur, "bx") + 40) * s),
                    "" + (int)((fld(cur, "by") + 3 * (fld(cur, "bh") + fld(cur, "gap")) + 6) * s),
                    "click", "1");
        }
        if (tick == 220) shot(mc, dir, "t_options");
        if (tick == 225) mc.gui.setScreen(new CalrarelTitleScreen());
        // The scale only takes effect after resizeGui. Each frame waits 40 ticks after the change.
        if (tick == 230) { mc.options.guiScale().set(2); mc.resizeGui(); }
        if (tick == 270) shot(mc, dir, "t_scale2");
        if (tick == 275) { mc.options.guiScale().set(4); mc.resizeGui(); }
        if (tick == 315) shot(mc, dir, "t_scale4");
        if (tick == 320) {
            CalrarelSync.LOG.info("CALRAREL autotest screen={}", cur == null ? "null" : cur.getClass().getName());
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /** Кадры оружия: от первого лица, от третьего спереди и сзади. */
    private static void wpn2(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        // Comma-separated item:model pairs. "diamond_sword:blade" holds diamond_sword with model
        // calrarel_sync:blade and tags frames "blade". The default has an empty model, so the tag
        // is the item name. The item part cannot contain a colon.
        String sel = System.getProperty("calrarel.wpn", "diamond_sword:");
        String[] batch = sel.split(",");
        tick++;
        if (step == 0) {
            if (tick > 120) {
                cmd(mc, "gamemode creative");
                cmd(mc, "time set noon");
                cmd(mc, "weather clear");
                cmd(mc, "kill @e[type=!player]");
                cmd(mc, "clear Tester");
                cmd(mc, "tp Tester 0.5 -60 0.5 0 " + System.getProperty("calrarel.pitch", "0"));
                step = 1; tick = 0;
            }
            return;
        }
        int i = step - 1;
        // step stays past the end, so stop fires once, at tick 5.
        if (i >= batch.length) {
            if (tick == 5) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
            return;
        }
        String[] it = batch[i].split(":", 2);
        String model = it.length > 1 && !it[1].isEmpty() ? it[1] : null;
        String tag = model == null ? it[0] : model;
        if (tick == 1) {
            cmd(mc, "item replace entity Tester hotbar.0 with " + it[0]
                    + (model != null ? "[item_model=\"calrarel_sync:" + model + "\"]" : ""));
            mc.player.getInventory().setSelectedSlot(0);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // Clears chat seven ticks before the first-person frame, so command feedback is not in the
        // shot.
        if (tick == 15) mc.gui.hud.getChat().clearMessages(true);
        if (tick == 22) shot(mc, dir, "w_fp_" + tag);
        if (tick == 24) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (tick == 40) shot(mc, dir, "w_tf_" + tag);
        if (tick == 42) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (tick == 58) shot(mc, dir, "w_tb_" + tag);
        // Each item takes 60 ticks and leaves the camera in first person for the next one.
        if (tick == 60) { mc.options.setCameraType(CameraType.FIRST_PERSON); step++; tick = 0; }
    }

    /** Шесть питомцев подряд: выдача, призыв и кадр каждого, затем крикунья. */
    private static final String[] F48 = {
        "fire_dragon", "skeleton_lord", "sculken_raven",
        "abyssal_warden", "lantern_wraith", "stormfeather_griffin"};
    private static void fam48(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (step == 0) {
            if (tick == 100) {
                cmd(mc, "op Tester");
                cmd(mc, "gamemode creative");
                cmd(mc, "time set noon");
                cmd(mc, "weather clear");
                cmd(mc, "kill @e[type=!player]");
                cmd(mc, "tp Tester 0.5 -60 0.5 180 10");
                for (var id : F48) cmd(mc, "calrarel familiar give Tester " + id);
            }
            // The list is requested 730 ticks after the familiars are given. Entries need a
            // species field; a missing level or xp logs -1.
            if (tick == 830) FamiliarClient.request("list", null, null);
            if (tick == 860) {
                var sb = new StringBuilder();
                for (var el : FamiliarClient.list()) {
                    var o = el.getAsJsonObject();
                    sb.append(o.get("species").getAsString())
                            .append(" L").append(o.has("level") ? o.get("level").getAsInt() : -1)
                            .append(" xp").append(o.has("xp") ? o.get("xp").getAsInt() : -1).append("; ");
                }
                CalrarelSync.LOG.info("CALRAREL autotest fam list: {}", sb);
                step = 1; tick = 0;
            }
            return;
        }
        int fi = step - 1;
        if (fi < F48.length) {
            // Recalls the previous familiar before the next one is summoned at tick 40.
            if (tick == 2) FamiliarClient.request("recall", null, null); // прошлый со сцены
            if (tick == 4) FamiliarClient.request("list", null, null);
            if (tick == 40) {
                var fid = famId(F48[fi]);
                CalrarelSync.LOG.info("CALRAREL autotest summon {} {}", F48[fi], fid);
                if (fid != null) FamiliarClient.request("summon", fid, null);
            }
            // z -4.5 is five blocks in front of the player, who faces yaw 180.
            if (tick == 70) cmd(mc, "tp @e[type=!player,type=!item,distance=..30] 0.5 -60 -4.5 0 0");
            if (tick == 115) shot(mc, dir, "f_" + F48[fi]);
            // 150 ticks per familiar, 900 for all six.
            if (tick == 150) { step++; tick = 0; }
            return;
        }
        if (tick == 5) {
            var p = new JsonObject();
            p.addProperty("face", "irritator");
            Screamer.on(p);
        }
        if (tick == 12) shot(mc, dir, "f_screamer");
        if (tick == 40) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }
}
