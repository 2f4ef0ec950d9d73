package ru.calrarel.sync;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Автотест визуальных сценариев: клиент по тикам сам отдаёт команды серверу,
 * управляет игроком и снимает скриншоты.
 */
final class AutoTest {

    /**
     * All scenarios share tick, step, idleSince and CSHOT, so one run can drive only one scenario.
     * tick starts at -1 so the first counted tick is 0.
     */
    private static int tick = -1;
    private static int step = 0;

    // метки уже снятых кадров и пройденных этапов
    private static final Set<String> CSHOT = new HashSet<>();
    private static int idleSince = -1;

    // Сценарий церемонии: подготовка мира, запуск церемонии, серия кадров и тестовый экран.
    private static void niksTest(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        // The death check happens only at tick 60, before the setup at 100.
        if (tick == 60 && !minecraft.player.isAlive()) minecraft.player.respawn();
        if (tick == 100) {
            cmd(minecraft, "difficulty peaceful");
            cmd(minecraft, "gamemode survival");
            cmd(minecraft, "time set 14000");
            cmd(minecraft, "calrarel-legacy revoke Tester");
            cmd(minecraft, "calrarel-legacy niks 0");
            cmd(minecraft, "tp Tester 0.5 -60 0.5 0 0");
            cmd(minecraft, "effect give Tester night_vision 99999 0 true");
            cmd(minecraft, "calrarel-legacy ceremony cancel");
        }
        if (tick == 115) cer("center", null, null, false);
        if (tick == 120) {
            cmd(minecraft, "tp Tester 0.5 -60 7.5 0 -8");
            minecraft.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        }
        if (tick == 125) cer("remove", "Tester", null, false);
        if (tick == 128) cer("add", "Tester", "niks", false);
        if (tick == 135) cer("start", null, null, true);
        // The value passed for each frame is 80 + 220·d. For example, d = 0.66 gives 225.2 with
        // label n_66, and d = 0.90 gives 278.0 with label n_90.
        if (tick > 135) {
            // кадры в разные моменты церемонии
            for (double d : new double[]{0.10, 0.30, 0.50, 0.66, 0.72, 0.78, 0.90})
                cshot(minecraft, dir, "sat", 80.0 + 220.0 * d, "n_" + (int)(d * 100));
            cshot(minecraft, dir, "sat", 330.0, "n_message");
            // CSHOT.add("fin") is true only the first time, so this block runs once and idleSince
            // stays fixed for the two timed steps below. It waits for the last frame and for the
            // ceremony phase to return to "idle".
            if (CSHOT.contains("n_message") && CeremonyClient.phase.equals("idle") && CSHOT.add("fin")) {
                idleSince = tick;
                cer("status", null, null, false);
            }
            if (CSHOT.contains("fin") && tick == idleSince + 10) {
                minecraft.gui.setScreen(new LegacyTestScreen(null));
            }
            if (CSHOT.contains("fin") && tick == idleSince + 30) {
                shot(minecraft, dir, "n_testscreen");
                cer("remove", "Tester", null, false);
                CalrarelSync.LOG.info("CALRAREL autotest done");
                minecraft.stop();
            }
        }
    }

    /**
     * This scans slots 0–35, the hotbar and main inventory. Armour and offhand are not counted.
     */
    private static int count(Minecraft m, Item item) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = m.player.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * Returns the lowest matching slot in 0–35, or -1 when the item is absent.
     */
    private static int slotOf(Minecraft m, Item item) {
        for (int i = 0; i < 36; i++)
            if (m.player.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    /** Сторона A обмена: два обмена с Tester2, затем меню и экран перевода. */
    private static void tradeA(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        if (tick == 60 && !minecraft.player.isAlive()) minecraft.player.respawn();
        if (tick == 100) {
            cmd(minecraft, "gamemode survival");
            cmd(minecraft, "clear Tester");
            cmd(minecraft, "give Tester diamond 5");
            cmd(minecraft, "give Tester gold_ingot 10");
        }
        // Side B offers emeralds in the first trade, so Tester2 must receive them before the
        // request at tick 260.
        if (tick == 200)
            cmd(minecraft, "give Tester2 emerald 7");
        // With a maximum count of 0 the clear command removes nothing and only reports how many
        // diamonds Tester holds.
        if (tick == 120 || tick == 210 || tick == 250) {
            cmd(minecraft, "clear Tester diamond 0");
            CalrarelSync.LOG.info("CALRAREL autotest A tick {} diamonds={}", tick,
                    count(minecraft, Items.DIAMOND));
        }

        if (tick == 260) {
            CalrarelSync.LOG.info("CALRAREL autotest A at req: diamonds={} step={}",
                    count(minecraft, Items.DIAMOND), step);
            TradeScreen.send("tr_req", "nick", "Tester2");
        }
        // A non-null state after the request at 260 means the trade window opened. idleSince
        // restarts the relative timings from here.
        if (step == 0 && TradeScreen.state != null) {
            step = 1; idleSince = tick;
        }
        if (step == 1 && tick == idleSince + 20) {
            CalrarelSync.LOG.info("CALRAREL autotest A before add: slot={} diamonds={} tick={} screen={}",
                    slotOf(minecraft, Items.DIAMOND), count(minecraft, Items.DIAMOND), tick,
                    minecraft.gui.screen());
            TradeScreen.send("tr_add", "slot", slotOf(minecraft, Items.DIAMOND));
        }
        if (step == 1 && tick == idleSince + 80) shot(minecraft, dir, "t_A_offer");
        if (step == 1 && tick == idleSince + 90) TradeScreen.send("tr_ready", "on", true);
        // The trade counts as closed once state is null again. The tick guard keeps this check
        // from firing before tr_ready is sent at +90.
        if (step == 1 && TradeScreen.state == null && tick > idleSince + 90) {
            step = 2; idleSince = tick;  // первый обмен закрыт
            CalrarelSync.LOG.info("CALRAREL autotest trade1 done A: diamonds={} emeralds={} gold={}",
                    count(minecraft, Items.DIAMOND), count(minecraft, Items.EMERALD),
                    count(minecraft, Items.GOLD_INGOT));
        }

        // второй обмен: золото и осколки, затем отмена
        if (step == 2 && tick == idleSince + 60)
            TradeScreen.send("tr_req", "nick", "Tester2");
        // The tick guard ties the open state to the second request sent at +60.
        if (step == 2 && TradeScreen.state != null && tick > idleSince + 60) { step = 3; idleSince = tick; }
        if (step == 3 && tick == idleSince + 20)
            TradeScreen.send("tr_add", "slot", slotOf(minecraft, Items.GOLD_INGOT));
        // 100 shards are offered along with the gold. The shot at +200 records the outcome before
        // the cancel at +210.
        if (step == 3 && tick == idleSince + 30) TradeScreen.send("tr_shards", "n", 100);
        if (step == 3 && tick == idleSince + 50) {
            CalrarelSync.LOG.info("CALRAREL autotest trade2 gold while offered={}",
                    count(minecraft, Items.GOLD_INGOT));
            TradeScreen.send("tr_ready", "on", true);
        }
        if (step == 3 && tick == idleSince + 200) {
            shot(minecraft, dir, "t_A_shards_failed");
            CalrarelSync.LOG.info("CALRAREL autotest trade2 after shard attempt open={} state={}",
                    TradeScreen.state != null, TradeScreen.state);
        }
        if (step == 3 && tick == idleSince + 210) TradeScreen.send("tr_cancel", null, null);
        if (step == 3 && tick == idleSince + 250) {
            CalrarelSync.LOG.info("CALRAREL autotest trade2 cancelled: gold={} open={}",
                    count(minecraft, Items.GOLD_INGOT), TradeScreen.state != null);
            // меню и экран перевода
            step = 4; idleSince = tick;
        }
        // The menu opens 20 ticks after the cancel is logged. It is captured 25 ticks later,
        // before the pay screen replaces it.
        if (step == 4 && tick == idleSince + 20) openTab(minecraft, 11);
        if (step == 4 && tick == idleSince + 45) {
            shot(minecraft, dir, "t_A_menu");
            minecraft.gui.setScreen(new PayScreen(null, "Tester2"));
        }
        if (step == 4 && tick == idleSince + 60) shot(minecraft, dir, "t_A_pay");
        if (step == 4 && tick == idleSince + 70) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            minecraft.stop();
        }
    }

    /** Сторона B обмена: принимает каждое приглашение и отвечает своей ставкой. */
    private static void tradeB(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        // Clearing invite consumes it, so each invitation advances step exactly once. Step 1 is
        // the first trade and step 2 the second.
        if (!TradeScreen.invite.isEmpty()) {   // новое приглашение — следующий этап
            TradeScreen.invite = "";
            idleSince = tick; step++;
        }
        // Every invitation is accepted 10 ticks after it arrives, whatever the step.
        if (step > 0 && tick == idleSince + 10) TradeScreen.send("tr_accept", null, null);
        if (step == 1 && tick == idleSince + 40)
            TradeScreen.send("tr_add", "slot", slotOf(minecraft, Items.EMERALD));
        if (step == 1 && tick == idleSince + 85) {
            shot(minecraft, dir, "t_B_offer");
            TradeScreen.send("tr_ready", "on", true);
        }
        if (step == 2 && tick == idleSince + 5)
            CalrarelSync.LOG.info("CALRAREL autotest trade1 done B: diamonds={} emeralds={}",
                    count(minecraft, Items.DIAMOND), count(minecraft, Items.EMERALD));
        if (step == 2 && tick == idleSince + 60)
            TradeScreen.send("tr_ready", "on", true);
        // This is a hard stop in case the second trade never arrives or never closes.
        if (tick > 3000) { CalrarelSync.LOG.info("CALRAREL autotest done"); minecraft.stop(); }
        // The run ends once the second trade is closed and more than 400 ticks have passed since
        // its invitation.
        if (step == 2 && TradeScreen.state == null && tick > idleSince + 400) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            minecraft.stop();
        }
    }

    /** Клиент A совместного сценария: готовит Tester2 и зовёт его в союз. */
    private static void multiA(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        if (tick == 60 && !minecraft.player.isAlive()) minecraft.player.respawn();
        if (tick == 100) {
            cmd(minecraft, "gamemode survival");
            cmd(minecraft, "difficulty peaceful");
            cmd(minecraft, "time set 14000");
            cmd(minecraft, "tp Tester 0.5 -60 0.5 0 0");
            cmd(minecraft, "tp Tester2 0.5 -60 6.5 180 0");
            cmd(minecraft, "calrarel-legacy revoke Tester2");
            cmd(minecraft, "ally remove Tester2");
            cmd(minecraft, "effect give @a night_vision 9999 0 true");
        }
        if (tick == 104) {
            cmd(minecraft, "calrarel-legacy grant Tester2 vir");
            cmd(minecraft, "calrarel-legacy level Tester2 20");
            cer("test_grant", null, "azrael", false);
        }
        if (tick == 110)
            minecraft.gui.setScreen(new MenuScreen());
        if (tick == 210)
            minecraft.gui.setScreen(null);
        if (tick >= 200 && tick <= 520 && tick % 20 == 0)
            CalrarelSync.LOG.info("CALRAREL autotest multiA tick {} hp={} allied?", tick, minecraft.player.getHealth());
        // The two clients share no clock. B accepts at its own t = 220, counted from when it sees
        // the legacy granted at A's tick 104, so this request at A's tick 300 normally arrives
        // first.
        if (tick == 300) minecraft.getConnection().sendCommand("ally Tester2");
        if (tick == 425) legCast(3);
        if (tick == 560) {
            cer("test_revoke", null, null, false);
            CalrarelSync.LOG.info("CALRAREL autotest done");
            minecraft.stop();
        }
    }

    // тик, с которого идёт сценарий B; отрицательный — ещё не начался
    private static int hb = -1;
    private static boolean sawNo;

    /** Клиент B: ждёт выдачи наследия, затем кастует и снимает кадры. */
    private static void multiB(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        // Unlike the other scenarios, death here is checked every 40 ticks for the whole run.
        if (tick % 40 == 0 && !minecraft.player.isAlive()) minecraft.player.respawn();
        // старт только после того, как наследия сначала не было, а потом оно появилось
        if (LegacyClient.state != null
                && !LegacyClient.has()) sawNo = true;
        // hb is set only once. sawNo first requires a loaded state without a legacy, so a legacy
        // left from an earlier run cannot start the timeline early; A revokes it at its tick 100
        // and grants it again at 104.
        if (hb < 0 && sawNo && LegacyClient.has()) {
            hb = tick;
            minecraft.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        }
        // Nothing else runs until the legacy appears. After 4000 ticks the client gives up.
        if (hb < 0) {
            if (tick > 4000) minecraft.stop();
            return;
        }
        int t = tick - hb;
        if (t == 50) shot(minecraft, dir, "m_badge");
        // The facing is set 2 ticks before the cast at 120. The same lead is used before the cast
        // at 262.
        if (t == 118) { minecraft.player.setYRot(180f); minecraft.player.setXRot(4f); }
        if (t == 120) { legCast(0); CalrarelSync.LOG.info("CALRAREL autotest multiB bolt1"); }
        if (t == 128) shot(minecraft, dir, "m_pvp_bolt");
        if (t == 220) minecraft.getConnection().sendCommand("ally accept");
        if (t == 258) {
            minecraft.player.setYRot(180f); minecraft.player.setXRot(4f);
            cmd(minecraft, "calrarel-legacy energy Tester2");
        }
        if (t == 262) { legCast(0); CalrarelSync.LOG.info("CALRAREL autotest multiB bolt2 (allied)"); }
        if (t == 318) cmd(minecraft, "calrarel-legacy energy Tester2");
        if (t == 320) legCast(3);
        if (t == 360) shot(minecraft, dir, "m_fusion1");
        if (t == 420) shot(minecraft, dir, "m_fusion2");
        if (t == 470) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            minecraft.stop();
        }
    }

    /** Первая сущность-марионетка формы стража среди отрисовываемых, или null. */
    private static Entity puppetNear(Minecraft m) {
        for (Entity e : m.level.entitiesForRendering())
            if (WardenFormHooks.isPuppet(e)) return e;
        return null;
    }

    // Сценарий формы стража: превращение, ходьба, атака по свинье, звуковой удар и обратный выход.
    private static void wformA(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        if (tick % 40 == 0 && !minecraft.player.isAlive()) minecraft.player.respawn();
        // Every 60 ticks this removes all non-player entities except wardens, pigs and items.
        // Stray mobs stay out of the shots while the pig target survives.
        if (tick % 60 == 0)
            cmd(minecraft, "kill @e[type=!player,type=!warden,type=!pig,type=!item]");
        if (tick == 100) {
            cmd(minecraft, "difficulty easy");
            cmd(minecraft, "gamemode survival");
            cmd(minecraft, "time set 6000");
            cmd(minecraft, "calrarel-legacy niks 1");
            cmd(minecraft, "niks reset");
            cmd(minecraft, "tp Tester 0.5 -60 0.5 0 0");
            cmd(minecraft, "tp Tester2 0.5 -60 -9.5 0 5");
            cmd(minecraft, "effect clear Tester");
        }
        if (tick == 150) {
            CalrarelSync.LOG.info("CALRAREL wform A cast J (niks={} awakened={})",
                    NiksClient.isNiks(), NiksClient.state == null ? null
                            : NiksClient.state.get("awakened"));
            NiksClient.cast(6);
        }
        if (tick == 160) shot(minecraft, dir, "w_A_dig");
        if (tick == 200) shot(minecraft, dir, "w_A_emerge");
        if (tick == 240) {
            shot(minecraft, dir, "w_A_form");
            CalrarelSync.LOG.info("CALRAREL wform A camera={} scale={} hp={}",
                    minecraft.options.getCameraType(), minecraft.player.getScale(), minecraft.player.getHealth());
        }
        // идём вперёд 30 тиков
        if (tick == 245) minecraft.options.keyUp.setDown(true);
        // Releasing the key is required. Otherwise the player keeps walking through the later
        // attack steps.
        if (tick == 275) { minecraft.options.keyUp.setDown(false);
            CalrarelSync.LOG.info("CALRAREL wform A moved to {} puppet at {}",
                minecraft.player.position(),
                        puppetNear(minecraft) == null ? null : puppetNear(minecraft).position()); }
        // неподвижная свинья перед игроком как цель атаки
        if (tick == 280) {
            // The pig spawns 3 blocks toward +Z, the direction yaw 0 faces. NoAI keeps it in
            // place, and pitch 38 tilts the view down toward it.
            cmd(minecraft, "summon pig " + minecraft.player.getX() + " " + (minecraft.player.getY())
                    + " " + (minecraft.player.getZ() + 3) + " {NoAI:1b}");
            minecraft.player.setYRot(0f); minecraft.player.setXRot(38f);
        }
        if (tick == 285) cmd(minecraft, "execute at Tester run tp Tester2 ~ ~ ~-2.5 0 10");
        if (tick == 300) shot(minecraft, dir, "w_A_walked");
        // lookAt aims half a block above the pig's position so the crosshair can land on it before
        // the attack at 306.
        if (tick == 303) for (Entity e : minecraft.level.entitiesForRendering())
            if (e instanceof net.minecraft.world.entity.animal.pig.Pig p
                    && p.distanceTo(minecraft.player) < 5f)
                minecraft.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument
                        .Anchor.EYES, p.position().add(0, 0.5, 0));
        if (tick == 305) { net.minecraft.world.phys.HitResult hr = minecraft.hitResult;
            CalrarelSync.LOG.info("CALRAREL wform A crosshair {} {}", hr == null ? null : hr.getType(),
            hr instanceof net.minecraft.world.phys.EntityHitResult er ? er.getEntity().getType() : "-"); }
        if (tick == 306) { net.minecraft.world.phys.HitResult hr = minecraft.hitResult;
            // The attack uses the real crosshair hit, as a click would. If nothing is targeted at
            // this tick, no attack happens.
            if (hr instanceof net.minecraft.world.phys.EntityHitResult er) {
                minecraft.gameMode.attack(minecraft.player, er.getEntity());
                minecraft.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            } }
        if (tick == 316) for (Entity e : minecraft.level.entitiesForRendering())
            if (e instanceof net.minecraft.world.entity.animal.pig.Pig p)
                CalrarelSync.LOG.info("CALRAREL wform A pig hp={}", p.getHealth());
        if (tick == 310) shot(minecraft, dir, "w_A_attack");
        if (tick == 330) { minecraft.player.setXRot(0f); NiksClient.cast(0); }
        if (tick == 336) shot(minecraft, dir, "w_A_sonic");
        if (tick > 200 && tick % 20 == 0) CalrarelSync.LOG.info("CALRAREL wform A t={} hp={} phase={}",
            tick, minecraft.player.getHealth(), WardenFormClient.phaseOf(minecraft.player.getId()));
        // повторный каст — выход из формы
        if (tick == 420) { NiksClient.cast(6); CalrarelSync.LOG.info("CALRAREL wform A J again"); }
        if (tick == 440) shot(minecraft, dir, "w_A_burrow");
        if (tick == 470) shot(minecraft, dir, "w_A_rise");
        if (tick == 500) {
            shot(minecraft, dir, "w_A_after");
            CalrarelSync.LOG.info("CALRAREL wform A after camera={} scale={} phase={} puppet={}",
                minecraft.options.getCameraType(), minecraft.player.getScale(),
                        WardenFormClient.phaseOf(minecraft.player.getId()),
                        puppetNear(minecraft));
        }
        if (tick == 520) { CalrarelSync.LOG.info("CALRAREL autotest done"); minecraft.stop(); }
    }

    private static int wbSeen = -1;
}
