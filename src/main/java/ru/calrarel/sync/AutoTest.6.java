package ru.calrarel.sync;

import java.io.File;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Scripted client test routines that step the client through timed actions,
 * taking screenshots and logging state along the way.
 */
final class AutoTest {
    /**
     * Every scenario shares this one counter. Starting at -1 makes the first counted tick 0. Only
     * carB changes step, and nothing resets it.
     */
    private static int tick = -1, step = 0;
    // тик, на котором игрок сел в машину (сценарий B)
    private static int idleSince = -1;

    // B: варден после подъёма, бьём, снимок после удара
    private static int wbSeen = -1;
    private static void wformB(Minecraft mc, File out) {
        // Ticks are only counted once a player and level exist, so all timings run from joining
        // the world.
        if (mc.player == null || mc.level == null) return;
        tick++;
        // A dead player is respawned at most every 40 ticks so the script keeps running after a
        // death.
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        String ph = null;
        Integer wid = null;
        // If there are several other players, the last one in the list wins. With none, wid stays
        // null and no phase is read.
        for (net.minecraft.client.player.AbstractClientPlayer p : mc.level.players())
            if (p != mc.player) wid = p.getId();
        if (wid != null) ph = WardenFormClient.phaseOf(wid);
        // The timeline is anchored once, at the first tick the other player is seen in the "dig"
        // phase.
        if (wbSeen < 0 && "dig".equals(ph)) { wbSeen = tick; mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); }
        // Nothing past this line runs before the anchor. After 5000 ticks without it the client
        // stops rather than waiting forever.
        if (wbSeen < 0) { if (tick > 5000) mc.stop(); return; }
        // From here on, every step time is measured from the anchor, not from the start.
        int t = tick - wbSeen;
        if (t == 8 || t == 22 || t == 34) shot(mc, out, "w_B_dig" + t);
        if (t == 50 || t == 75 || t == 100) shot(mc, out, "w_B_emerge" + t);
        if (t == 135) shot(mc, out, "w_B_form");
        if (t == 150) shot(mc, out, "w_B_walked");
        if (t == 158) shot(mc, out, "w_B_attack");
        if (t == 186) shot(mc, out, "w_B_sonic");
        // удар по вардену рядом
        if (t == 200) {
            Entity puppet = puppetNear(mc);
            // The puppet may be null, so it is logged before the null check.
            CalrarelSync.LOG.info("CALRAREL wform B puppet={} pose={}", puppet, puppet == null ? null : puppet.getPose());
            if (puppet != null) {
                mc.gameMode.attack(mc.player, puppet);
                mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                CalrarelSync.LOG.info("CALRAREL wform B hit the warden");
            }
        }
        if (t == 215) shot(mc, out, "w_B_hit");
        if (t == 285) shot(mc, out, "w_B_burrow");
        if (t == 312) shot(mc, out, "w_B_rise");
        // The phase logged here is the one read at the start of this tick.
        if (t == 345) { shot(mc, out, "w_B_after"); CalrarelSync.LOG.info("CALRAREL wform B after phase={} puppet={}", ph, puppetNear(mc)); }
        if (t == 360) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    // ===== машина: A — паркуем, садимся, едем, спрыгиваем =====
    private static CarEntity carNear(net.minecraft.client.Minecraft mc) {
        // This returns the first CarEntity in render order, with no distance check, or null if
        // there is none.
        var it = mc.level.entitiesForRendering().iterator();
        while (it.hasNext()) { var e = it.next(); if (e instanceof CarEntity c) return c; }
        return null;
    }
    private static void carA(net.minecraft.client.Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        // убираем всех, кроме игроков, машин и предметов
        if (tick % 80 == 0) cmd(mc, "kill @e[type=!player,type=!calrarel_sync:mustang,type=!item]");
        // The grass floor covers 61 x 61 = 3721 blocks. The air fill clears 61 x 6 x 61 = 22326
        // blocks above it, which keeps each fill under the 32768-block limit.
        if (tick == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode survival"); cmd(mc, "time set 6000");
            cmd(mc, "calrarel-car removeall");
            cmd(mc, "fill -20 -61 -20 40 -61 60 minecraft:grass_block");
            cmd(mc, "fill -20 -60 -20 40 -55 60 minecraft:air");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "tp Tester2 6.5 -60 4.5 90 10");
        }
        if (tick == 130) cmd(mc, "calrarel-car spawn");
        if (tick == 150) mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        if (tick == 160) shot(mc, out, "c_A_parked");
        if (tick == 170) {
            var car = carNear(mc);
            CalrarelSync.LOG.info("CALRAREL car A car={} ", car);
            // Boarding is a main-hand interaction with the car, as a real right-click would be.
            if (car != null) { var hr = new net.minecraft.world.phys.EntityHitResult(car); mc.gameMode.interact(mc.player, car, hr, net.minecraft.world.InteractionHand.MAIN_HAND); }
        }
        if (tick == 185) {
            CalrarelSync.LOG.info("CALRAREL car A riding={}", mc.player.getVehicle());
            // The second tester is mounted on the nearest mustang by command.
            cmd(mc, "ride Tester2 mount @e[type=calrarel_sync:mustang,limit=1,sort=nearest]");
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        }
        if (tick == 200) shot(mc, out, "c_A_seated");
        if (tick == 205) {
            var c = carNear(mc);
            CalrarelSync.LOG.info("CALRAREL car A start pos={} yaw={}", c == null ? null : c.position(), c == null ? 0 : c.getYRot());
            // Forward is held from tick 205 to 300. Left is added from 250 to 280.
            mc.options.keyUp.setDown(true);
        }
        if (tick == 245) shot(mc, out, "c_A_driving");
        if (tick == 250) mc.options.keyLeft.setDown(true);
        if (tick == 268) shot(mc, out, "c_A_turning");
        if (tick == 280) mc.options.keyLeft.setDown(false);
        // Forward is released on the same tick that reverse is pressed, so the two keys never
        // overlap.
        if (tick == 300) { mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(true); }
        if (tick == 330) {
            mc.options.keyDown.setDown(false);
            var c = carNear(mc);
            CalrarelSync.LOG.info("CALRAREL car A after drive pos={} yaw={} speed={}", c == null ? null : c.position(), c == null ? 0 : c.getYRot(), c == null ? 0 : c.speed);
        }
        if (tick == 340) mc.options.keyDown.setDown(true);
        if (tick == 360) { mc.options.keyDown.setDown(false); var c = carNear(mc); CalrarelSync.LOG.info("CALRAREL car A reversed pos={}", c == null ? null : c.position()); }
        // снимок от первого лица
        if (tick == 380) { mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); shot(mc, out, "c_A_firstperson"); }
        // Shift is held for 5 ticks to dismount. The log at 405 shows whether the player is still
        // riding.
        if (tick == 400) mc.options.keyShift.setDown(true);
        if (tick == 405) {
            mc.options.keyShift.setDown(false);
            CalrarelSync.LOG.info("CALRAREL car A after shift riding={}", mc.player.getVehicle());
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        }
        if (tick == 420) shot(mc, out, "c_A_out");
        if (tick == 440) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    // ===== машина: B — камера авто за спиной, колёса =====
    private static void carB(net.minecraft.client.Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        // The seating check fires only once, because step moves to 1 and idleSince becomes the
        // anchor.
        if (step == 0 && mc.player.getVehicle() instanceof CarEntity) {
            step = 1; idleSince = tick;
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            CalrarelSync.LOG.info("CALRAREL car B seated");
        }
        // Without a seat within 5000 ticks, the client stops.
        if (step == 0) { if (tick > 5000) mc.stop(); return; }
        int t = tick - idleSince;
        if (t == 50) shot(mc, out, "c_B_ride1");
        if (t == 80) shot(mc, out, "c_B_ride2");
        if (t == 110) {
            var c = carNear(mc);
            CalrarelSync.LOG.info("CALRAREL car B sees car at {} yaw={} spin={}", c == null ? null : c.position(), c == null ? 0 : c.getYRot(), c == null ? 0 : c.wheelSpin);
        }
        if (t == 150) mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        if (t == 160) shot(mc, out, "c_B_firstperson");
        if (t == 260) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    private static void v051(Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (tick == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode creative"); cmd(mc, "time set 6000");
            cmd(mc, "weather clear");
            cmd(mc, "calrarel-legacy revoke Tester"); cmd(mc, "calrarel-car removeall");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            // The duration is 900 s, which is 18000 ticks, far beyond the scenario's 1820 ticks.
            // Amplifier 4 is Resistance V, which blocks all normal damage.
            cmd(mc, "effect give Tester resistance 900 4 true");
            // стойка в полном комплекте sanguine перед игроком
            cmd(mc, "summon armor_stand 0.5 -60 4.5 {Rotation:[180f,0f],ShowArms:1b,NoBasePlate:1b,equipment:"
                + "{head:" + eq("iron_helmet", "head", "sanguine") + ",chest:"
                + eq("iron_chestplate", "chest", "sanguine") + ",legs:"
                + eq("iron_leggings", "legs", "sanguine") + ",feet:"
                + eq("iron_boots", "feet", "sanguine") + "}}");
        }
        if (tick == 140) shot(mc, out, "v_armor_front");
        // The stand faces yaw 180 at z 4.5. From z 8.5, looking at yaw 180, the player sees its
        // back.
        if (tick == 142) cmd(mc, "tp Tester 0.5 -60 8.5 180 10"); // смотрим на стойку со спины
        if (tick == 165) shot(mc, out, "v_armor_back");
        if (tick == 170) {
            cmd(mc, "kill @e[type=armor_stand]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 8");
            cmd(mc, "calrarel familiar give Tester moss_golem");
        }
        // The list is requested 10 ticks before the id lookup. If no id is found, the summon is
        // skipped.
        if (tick == 190) FamiliarClient.request("list", null, null);
        if (tick == 200) {
            String id = famId("moss_golem");
            CalrarelSync.LOG.info("CALRAREL v051 moss_golem id {}", id);
            if (id != null) FamiliarClient.request("summon", id, null);
        }
        // ставим фамильяра перед игроком
        if (tick == 240) cmd(mc, "tp @e[type=wolf,limit=1,sort=nearest] 0.5 -60 4.5 180 0");
        if (tick == 255) shot(mc, out, "v_moss_golem");
        if (tick == 260) { cmd(mc, "gamemode survival"); cmd(mc, "summon zombie 3.5 -60 7.5"); cmd(mc, "summon zombie -2.5 -60 7.5"); }
        if (tick == 300 || tick == 340) cmd(mc, "tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
        if (tick == 305 || tick == 345) shot(mc, out, "v_moss_golem_fight_" + tick);
        if (tick == 380) { FamiliarClient.request("recall", null, null); cmd(mc, "kill @e[type=!player]"); cmd(mc, "gamemode creative"); cmd(mc, "tp Tester 0.5 -60 0.5 0 5"); cer("test_grant", null, "azrael", false); }
        if (tick == 400) mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        if (tick == 402) legCast(1);                       // обычная способность — крылья
        if (tick == 408 || tick == 420 || tick == 440) shot(mc, out, "v_az_wings_" + tick);
        // заряжаем энергию для ульты
        if (tick == 470) cmd(mc, "calrarel-legacy energy Tester");
        if (tick == 474) legCast(3);                       // ULT
        if (tick == 480 || tick == 500) shot(mc, out, "v_az_ult_" + tick);
        if (tick == 540) { mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK); cmd(mc, "summon zombie 0.5 -60 8.5 {NoAI:1b}"); }
        if (tick == 548) { cmd(mc, "calrarel-legacy energy Tester"); legCast(0); }
        if (tick == 552) shot(mc, out, "v_az_ray");
        // переходим на наследие vir
        if (tick == 580) cer("test_grant", null, "vir", false);
        if (tick == 600) { cmd(mc, "calrarel-legacy energy Tester"); legCast(0); }
        if (tick == 604) shot(mc, out, "v_vir_bolt");
        if (tick == 630) { cmd(mc, "calrarel-legacy energy Tester"); legCast(3); }
        if (tick == 640 || tick == 660) shot(mc, out, "v_vir_ult_" + tick);
        // репетиция церемонии для vir
        if (tick == 700) {
            cmd(mc, "kill @e[type=!player]");
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            cer("test_anim", null, "vir", false);
        }
        // Shot names carry the offset from the start at 700, giving 190, 260 and 330.
        if (tick == 890 || tick == 960 || tick == 1030) shot(mc, out, "v_cer_vir_" + (tick - 700));
        // вторая репетиция — для azrael
        if (tick == 1250) cer("test_anim", null, "azrael", false);
        // Here the offsets are from 1250: 190, 260, 330 and 400.
        if (tick == 1440 || tick == 1510 || tick == 1580 || tick == 1650) shot(mc, out, "v_cer_az_" + (tick - 1250));
        if (tick == 1800) cer("test_revoke", null, null, false);
        if (tick == 1820) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    private static int cbSeen = -1;
    private static void comboA(Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        // убираем выпавшие предметы
        if (tick % 60 == 0) cmd(mc, "kill @e[type=item]");
        if (tick == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode survival"); cmd(mc, "time set 6000");
            cmd(mc, "calrarel-car removeall");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "ally remove Tester2");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy revoke Tester2");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "tp Tester2 4.5 -60 0.5 90 10");
            cmd(mc, "effect clear Tester");
            cmd(mc, "effect clear Tester2");
        }
        if (tick == 120) {
            cer("test_grant", null, "vir", false);
            cmd(mc, "calrarel-legacy grant Tester2 mira");
        }
        if (tick == 140) { cmd(mc, "calrarel-legacy level Tester2 30"); cmd(mc, "calrarel-legacy energy Tester"); cmd(mc, "calrarel-legacy energy Tester2"); }
        if (tick == 150) {
            // шесть неподвижных зомби сеткой 3x2
            for (int i = 0; i < 6; i++) cmd(mc, "summon zombie " + (6 + i % 3 * 2) + " -60 " + (6 + i / 3 * 2) + " {NoAI:1b}");
        }
        if (tick == 170) {
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            mc.player.setYRot(30); mc.player.setXRot(20);
            CalrarelSync.LOG.info("CALRAREL combo A before hp={} B?", mc.player.getHealth());
        }
        if (tick == 180) { legCast(3); CalrarelSync.LOG.info("CALRAREL combo A ult cast"); }
        if (tick == 200 || tick == 230 || tick == 280) shot(mc, out, "cb_A_" + tick);
        // следим за надписью комбо
        if (tick > 180 && tick < 420 && tick % 20 == 0)
            CalrarelSync.LOG.info("CALRAREL combo A t={} hp={} title={} until={}", tick, mc.player.getHealth(), LegacyFx3D.comboName, LegacyFx3D.comboUntil > System.currentTimeMillis());
        // копим энергию, чистим
        if (tick == 440) {
            cmd(mc, "calrarel-legacy energy Tester"); cmd(mc, "kill @e[type=zombie]");
            mc.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, new net.minecraft.world.phys.Vec3(4.5, -59, 0.5));
        }
        if (tick == 445) legCast(0);
        if (tick == 470) CalrarelSync.LOG.info("CALRAREL combo A done");
        // открываем меню на вкладке 10
        if (tick == 475) {
            // lastTab is set as a static field before the screen is built. On failure, the menu
            // opens on whatever tab it would otherwise use.
            try { var ml = MenuScreen.class.getDeclaredField("lastTab");
                ml.setAccessible(true); ml.setInt(null, 10); } catch (Exception ignore) {}
            mc.gui.setScreen(new MenuScreen());
        }
        if (tick == 490) { // прокручиваем список текущей вкладки в самый конец
            // The cast fails if another screen is open, and that failure is only logged. The
            // scroll array is indexed by the current tab.
            try { var sc = (MenuScreen) mc.gui.screen();
                var f = MenuScreen.class.getDeclaredField("scroll"); f.setAccessible(true);
                var s = (int[]) f.get(sc); var t = MenuScreen.class.getDeclaredField("tab"); t.setAccessible(true);
                s[t.getInt(sc)] = 100000;
            } catch (Exception e) { CalrarelSync.LOG.warn("scroll {}", e.toString()); } }
        if (tick == 500) shot(mc, out, "cb_list_end");
        if (tick == 505) { // отматываем список назад на 330
            try { var sc = (MenuScreen) mc.gui.screen();
                var f = MenuScreen.class.getDeclaredField("scroll"); f.setAccessible(true);
                var s = (int[]) f.get(sc); var t = MenuScreen.class.getDeclaredField("tab"); t.setAccessible(true);
                // Scrolling back is a relative change from the value set at tick 490. Any failure
                // is silently ignored.
                s[t.getInt(sc)] -= 330;
            } catch (Exception ignore) {} }
        // The menu is closed right after the shot, before the cleanup at 520.
        if (tick == 512) { shot(mc, out, "cb_list_mid"); mc.gui.setScreen(null); }
        if (tick == 520) { cmd(mc, "calrarel-legacy revoke Tester2"); cer("test_revoke", null, null, false); }
        if (tick == 540) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }
}
