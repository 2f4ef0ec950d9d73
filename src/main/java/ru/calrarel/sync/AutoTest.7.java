package ru.calrarel.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Scripted client-side scenarios: each call bumps the shared tick counter and acts only on exact
 * tick values, ending with mc.stop(). The static counters are shared and never reset, so they hold
 * for one scenario per run.
 */
final class AutoTest {

    /**
     * Starts at -1 so the first counted tick is 0.
     */
    private static int tick = -1;

    private static int step = 0;

    private static int idleSince = -1;

    /** тик, когда впервые замечено событие stormcloud */
    private static int cbSeen = -1;

    private static void comboB(Minecraft mc, File runDir) {
        // Calls without a player or level are not counted, so every schedule starts once the world
        // is loaded.
        if (mc.player == null || mc.level == null) return;
        tick++;
        // перерождение, если игрок умер
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();

        // ждём события stormcloud, дальше отсчёт идёт от него
        if (cbSeen < 0) {
            boolean cast = false;
            // Every read of EVENTS in this class holds the list's monitor for the whole loop.
            synchronized (LegacyFx3D.EVENTS) {
                for (LegacyFx3D.Ev ev : LegacyFx3D.EVENTS) {
                    if (ev.k.equals("stormcloud")) cast = true;
                }
            }
            // A seen event is ignored until has() is also true, so the wait goes on.
            if (cast && LegacyClient.has()) {
                cbSeen = tick;
                CalrarelSync.LOG.info("CALRAREL combo B saw Vir ult, has={} char={}",
                        LegacyClient.has(), LegacyClient.charId());
            } else {
                // Gives up after 6000 ticks, five minutes at 20 ticks per second, if the event
                // never comes.
                if (tick > 6000) mc.stop();
                return;
            }
        }

        // Zero on the tick the event was first seen; every step below is timed from there.
        int since = tick - cbSeen;
        if (since == 10) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            legCast(3);
            CalrarelSync.LOG.info("CALRAREL combo B ult cast hp={}", mc.player.getHealth());
        }
        if (since == 30 || since == 70 || since == 130) shot(mc, runDir, "cb_B_" + since);
        // Logs at 20, 40, … 280; tick 300 has its own line.
        if (since > 10 && since % 20 == 0 && since < 300) {
            CalrarelSync.LOG.info("CALRAREL combo B t={} hp={} title={}", since,
                    mc.player.getHealth(), LegacyFx3D.comboName);
        }
        if (since == 268) CalrarelSync.LOG.info("CALRAREL combo B before bolt hp={}", mc.player.getHealth());
        if (since == 300) CalrarelSync.LOG.info("CALRAREL combo B after bolt hp={}", mc.player.getHealth());
        if (since == 380) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * NaN means no sample yet, so the first tick of the window logs nothing and only stores its
     * height.
     */
    private static double lastCamY = Double.NaN;

    private static void car2A(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (tick == 100) {
            cmd(mc, "difficulty easy");
            cmd(mc, "gamemode creative");
            cmd(mc, "time set 6000");
            cmd(mc, "calrarel-car removeall");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "fill -30 -61 -30 40 -61 80 minecraft:grass_block");
            cmd(mc, "fill -30 -60 -30 40 -50 80 minecraft:air");
            // Must follow the air fill, which would otherwise erase this stone strip at y -60.
            cmd(mc, "fill -10 -60 30 20 -60 31 minecraft:stone");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "tp Tester2 -8.5 -60 12.5 -90 15");
        }
        // по одной машине с паузой
        if (tick == 120) {
            cmd(mc, "tp Tester -3.5 -60 4.5 0 10");
            cmd(mc, "calrarel-car spawn mustang");
        }
        if (tick == 126) {
            cmd(mc, "tp Tester 3.5 -60 4.5 0 10");
            cmd(mc, "calrarel-car spawn lambo");
        }
        if (tick == 132) {
            cmd(mc, "tp Tester 0.5 -60 -6.5 0 10");
            cmd(mc, "calrarel-car spawn ae86");
        }
        if (tick == 140) cmd(mc, "tp Tester 0.5 -57 -12.5 0 25");
        if (tick == 165) shot(mc, runDir, "c2_three");

        // админ-меню
        if (tick == 170) mc.gui.setScreen(new AdminScreen());
        if (tick == 180) mc.gui.setScreen(new CarAdminScreen(null));
        if (tick == 190) shot(mc, runDir, "c2_menu");
        if (tick == 195) {
            mc.gui.setScreen(null);
            cmd(mc, "tp Tester 0.5 -60 -10 0 0");
        }

        if (tick == 205) {
            // If several ae86 cars render, the last one wins; with none, null is logged and no
            // interaction happens.
            CarEntity ae86 = null;
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof CarEntity c && "ae86".equals(c.model())) ae86 = c;
            }
            CalrarelSync.LOG.info("CALRAREL car2 ae86={}", ae86);
            if (ae86 != null) {
                mc.gameMode.interact(mc.player, ae86, new EntityHitResult(ae86), InteractionHand.MAIN_HAND);
            }
        }
        if (tick == 215) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            CalrarelSync.LOG.info("CALRAREL car2 riding={}", mc.player.getVehicle());
        }
        if (tick == 220) shot(mc, runDir, "c2_ae86_seated");

        // руль влево на месте
        if (tick == 225) mc.options.keyLeft.setDown(true);
        if (tick == 240) shot(mc, runDir, "c2_ae86_steer_still");
        // Zeroing both yaws makes the acceleration from tick 250 start straight ahead.
        if (tick == 242) {
            mc.options.keyLeft.setDown(false);
            // сброс поворота машины и игрока
            if (mc.player.getVehicle() != null) mc.player.getVehicle().setYRot(0f);
            mc.player.setYRot(0f);
        }

        // разгон по прямой
        if (tick == 250) mc.options.keyUp.setDown(true);
        if (tick >= 250 && tick <= 330) {
            double y = mc.player.getY();
            if (!Double.isNaN(lastCamY)) {
                // carY prints 0 while the player rides nothing.
                CalrarelSync.LOG.info("CALRAREL car2 cam t={} y={} dy={} carY={}", tick,
                        String.format("%.3f", y), String.format("%.3f", y - lastCamY),
                        mc.player.getVehicle() == null ? 0
                                : String.format("%.3f", mc.player.getVehicle().getY()));
            }
            lastCamY = y;
        }
        // поворот на ходу, задний ход и выход из машины
        if (tick == 300) mc.options.keyRight.setDown(true);
        if (tick == 312) shot(mc, runDir, "c2_ae86_turning");
        if (tick == 320) mc.options.keyRight.setDown(false);
        // Forward is released on the same tick reverse is pressed, so the two keys never overlap.
        if (tick == 335) { mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(true); }
        // Shift, the vanilla dismount key, is held for four ticks.
        if (tick == 360) { mc.options.keyDown.setDown(false); mc.options.keyShift.setDown(true); }
        if (tick == 364) mc.options.keyShift.setDown(false);

        if (tick == 380) mc.gui.setScreen(new CarAdminScreen(null));
        // Counts before and after removeall; the second count at 410 gives the removal ten ticks.
        if (tick == 400) { cmd(mc, "calrarel-car count"); cmd(mc, "calrarel-car removeall"); mc.gui.setScreen(null); }
        if (tick == 410) cmd(mc, "calrarel-car count");
        if (tick == 430) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    private static void car2B(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        // Recomputed every tick: the last CarEntity with any passenger, or null once none has one;
        // hence the null checks below.
        CarEntity car = null;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof CarEntity c && !c.getPassengers().isEmpty()) car = c;
        }
        // отсчёт идёт с момента, когда в машине появился седок
        if (step == 0 && car != null) { step = 1; idleSince = tick; }
        if (step == 0) { if (tick > 6000) mc.stop(); return; }
        int t = tick - idleSince;
        // Tester2 поворачивается к мустангу
        if (t == 2) cmd(mc, "tp Tester2 ~ ~ ~ facing entity @e[type=calrarel_sync:mustang,limit=1,sort=furthest] feet");
        if (t == 20 && car != null) mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, car.position());
        if (t == 24) {
            shot(mc, runDir, "c2_B_steer_still");
            // Without a car both values log as 0.
            CalrarelSync.LOG.info("CALRAREL car2 B steer={} synced={}",
                    car == null ? 0f : car.steer,
                    car == null ? Integer.valueOf(0) : car.getEntityData().get(CarEntity.STEER));
        }
        // следим взглядом за машиной
        if (t >= 90 && t <= 110 && car != null) mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, car.position());
        if (t == 100) {
            shot(mc, runDir, "c2_B_turning");
            CalrarelSync.LOG.info("CALRAREL car2 B turning steer={}", car == null ? 0f : car.steer);
        }
        if (t == 220) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    private static void niks53(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        // каждые 100 тиков убираем всё, кроме игроков, варденов и зомби
        if (tick % 100 == 0) cmd(mc, "kill @e[type=!player,type=!warden,type=!zombie]");
        if (tick == 100) {
            cmd(mc, "difficulty easy");
            cmd(mc, "gamemode survival");
            cmd(mc, "time set 6000");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy niks 1");
            cmd(mc, "niks reset");
            cmd(mc, "calrarel-car removeall");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "fill -30 -61 -30 40 -61 80 minecraft:grass_block");
            cmd(mc, "fill -30 -60 -30 40 -50 80 minecraft:air");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            // Amplifier 4 is Resistance V, which in vanilla cancels all damage, for 9999 seconds.
            cmd(mc, "effect give Tester resistance 9999 4 true");
        }

        // HUD
        if (tick == 140) {
            shot(mc, runDir, "n53_hud");
            CalrarelSync.LOG.info("CALRAREL niks53 niksMode={} isNiks={}",
                    LegacyHud.niksMode(), NiksClient.isNiks());
        }
        if (tick == 160) shot(mc, runDir, "n53_editor");

        // Разлом: перед кастом ставим ряд зомби
        if (tick == 165) {
            mc.gui.setScreen(null);
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            for (int i = 0; i < 5; i++) {
                // x runs -3.0, -1.5, 0.0, 1.5, 3.0 at z 9; NoAI keeps them in line.
                cmd(mc, "summon zombie " + (-3.0 + i * 1.5) + " -60 9 {NoAI:1b}");
            }
        }
        if (tick == 180) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Yaw 0 faces +z, toward the zombie row at z 9.
            mc.player.setYRot(0f);
            mc.player.setXRot(5f);
            NiksClient.cast(0);
        }
        if (tick == 184) shot(mc, runDir, "n53_rift");

        // Гнев
        if (tick == 210) NiksClient.cast(1);
        if (tick == 216 || tick == 226) {
            shot(mc, runDir, "n53_wrath" + tick);
            StringBuilder evs = new StringBuilder();
            synchronized (LegacyFx3D.EVENTS) {
                for (LegacyFx3D.Ev ev : LegacyFx3D.EVENTS) evs.append(ev.k).append(' ');
            }
            CalrarelSync.LOG.info("CALRAREL niks53 events {}", evs);
        }
        // Runs before the 216 and 226 block despite its place here, six ticks after the rift cast
        // at 180.
        if (tick == 186) {
            StringBuilder evs = new StringBuilder();
            synchronized (LegacyFx3D.EVENTS) {
                for (LegacyFx3D.Ev ev : LegacyFx3D.EVENTS) evs.append(ev.k).append(' ');
            }
            CalrarelSync.LOG.info("CALRAREL niks53 events after rift {}", evs);
            shot(mc, runDir, "n53_rift186");
        }

        // Печать
        if (tick == 250) cmd(mc, "summon zombie 0.5 -60 10 {NoAI:1b}");
        if (tick == 255) {
            mc.player.setXRot(10f);
            NiksClient.cast(3);
        }
        if (tick == 262) shot(mc, runDir, "n53_seal");

        // Шаг
        if (tick == 290) NiksClient.cast(2);
        if (tick == 294) shot(mc, runDir, "n53_step");

        // Охрана
        if (tick == 320) NiksClient.cast(4);
        if (tick == 332) shot(mc, runDir, "n53_guard");

        // Пробуждение
        if (tick == 360) {
            // Wardens are cleared before the next cast.
            cmd(mc, "kill @e[type=warden]");
            NiksClient.cast(5);
        }
        if (tick == 366) shot(mc, runDir, "n53_awaken");
        if (tick == 380) shot(mc, runDir, "n53_hud_cd");
        // Zombies are cleared and the player moved back before the cast at 440.
        if (tick == 430) { cmd(mc, "kill @e[type=zombie]"); cmd(mc, "tp Tester 0.5 -60 0.5 0 10"); }
        if (tick == 440) NiksClient.cast(6);
        if (tick == 520) mc.options.setCameraType(CameraType.FIRST_PERSON);

        // Форма: скорость и масштаб игрока
        if (tick == 560) {
            shot(mc, runDir, "n53_form");
            // Logs speed 0 if the attribute is absent.
            AttributeInstance spd = mc.player.getAttribute(Attributes.MOVEMENT_SPEED);
            CalrarelSync.LOG.info("CALRAREL niks53 form speed={} scale={}",
                    spd == null ? 0 : spd.getValue(), mc.player.getScale());
        }
        if (tick == 565) mc.options.keyUp.setDown(true);
        if (tick == 590) shot(mc, runDir, "n53_form_walk");
        if (tick == 605) {
            mc.options.keyUp.setDown(false);
            CalrarelSync.LOG.info("CALRAREL niks53 walked to {}", mc.player.position());
        }

        // состояние формы спустя время и после повторного каста
        if (tick == 1240) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (tick == 1250) {
            shot(mc, runDir, "n53_form_after35s");
            Entity ghost = null;
            // The last puppet found wins; null if none renders.
            for (Entity e : mc.level.entitiesForRendering()) {
                if (WardenFormHooks.isPuppet(e)) ghost = e;
            }
            CalrarelSync.LOG.info("CALRAREL niks53 after 35s puppet={} phase={}", ghost,
                    WardenFormClient.phaseOf(mc.player.getId()));
        }
        if (tick == 1260) NiksClient.cast(6);
        if (tick == 1360) {
            Entity ghost = null;
            for (Entity e : mc.level.entitiesForRendering()) {
                if (WardenFormHooks.isPuppet(e)) ghost = e;
            }
            CalrarelSync.LOG.info("CALRAREL niks53 after J puppet={} phase={} scale={}",
                    ghost, WardenFormClient.phaseOf(mc.player.getId()), mc.player.getScale());
        }
        if (tick == 1380) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    private static void niksHud(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 100) {
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy niks 1");
            cmd(mc, "time set 6000");
        }
        if (tick == 140) shot(mc, runDir, "h_niks_only");
        // Checked 40 ticks later, at 190.
        if (tick == 150) cer("test_grant", null, "vir", false);
        if (tick == 190) {
            shot(mc, runDir, "h_niks_and_vir");
            CalrarelSync.LOG.info("CALRAREL niksHud has={} niksMode={}", LegacyClient.has(), LegacyHud.niksMode());
        }
        if (tick == 200) cer("test_revoke", null, null, false);
        if (tick == 220) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    private static int lastXp = -1;

    private static int zombies = -1;

    private static void famxp(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 100) {
            cmd(mc, "difficulty easy");
            cmd(mc, "gamemode creative");
            cmd(mc, "time set 18000");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "calrarel familiar give Tester tavraks");
            cmd(mc, "effect give Tester night_vision 999 0 true");
        }
        // начисление опыта фамильяру командой
        if (tick == 300 || tick == 600 || tick == 880) {
            CalrarelSync.LOG.info("CALRAREL famxp addxp cmd ms={}", System.currentTimeMillis());
            cmd(mc, "calrarel familiar addxp Tester 25");
        }
        if (tick == 120) FamiliarClient.request("list", null, null);
        if (tick == 130) {
            // No summon when the list holds no matching familiar; the list was requested ten ticks
            // earlier, at 120.
            String id = famId("tavraks");
            CalrarelSync.LOG.info("CALRAREL famxp id {}", id);
            if (id != null) FamiliarClient.request("summon", id, null);
        }
        if (tick == 170) cmd(mc, "gamemode survival");
        // слабые зомби рядом с игроком
        if (tick >= 180 && tick % 60 == 0 && tick < 900) {
            cmd(mc, "summon zombie 0.5 -60 4.5 {Health:3f}");
        }
        // суммарный опыт фамильяров (уровень с весом 100000) и число живых зомби
        if (tick > 140) {
            int xp = 0;
            for (JsonElement e : FamiliarClient.list()) {
                JsonObject o = e.getAsJsonObject();
                // Levels are weighted by 100000 so one int changes whenever either field does;
                // level 2 with 350 xp gives 200350.
                xp += o.get("xp").getAsInt() + o.get("level").getAsInt() * 100_000;
            }
            int alive = 0;
            for (Entity ent : mc.level.entitiesForRendering()) {
                if (ent instanceof Zombie && ent.isAlive()) alive++;
            }
            // Any drop in the count is logged, whatever removed the zombie; two deaths in one tick
            // give a single line.
            if (alive < zombies) CalrarelSync.LOG.info("CALRAREL famxp zombie died t={} ms={}", tick, System.currentTimeMillis());
            if (xp != lastXp) {
                CalrarelSync.LOG.info("CALRAREL famxp xp {} -> {} t={} ms={}", lastXp, xp, tick, System.currentTimeMillis());
            }
            lastXp = xp;
            zombies = alive;
        }
        if (tick == 920) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

}
