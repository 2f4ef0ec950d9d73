package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

// Scripted test routines that drive the client through timed steps, taking screenshots and
// logging results.
final class AutoTest {
    /**
     * Shared by every routine and never reset, so only one routine can run per session. It starts
     * at -1 so the first tick with a player and level counts as 0; ticks without them do not
     * advance it.
     */
    private static int tick = -1;

    private static void hat(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 100) {
            cmd(mc, "gamemode creative");
            cmd(mc, "time set noon");
            cmd(mc, "clear Tester");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 0");
            cmd(mc, "item replace entity Tester armor.head with iron_helmet[equippable={slot:\"head\",asset_id:\"calrarel_sync:arm3d_barbossa\"}]");
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (tick == 140) shot(mc, dir, "h_front");
        // Turns to yaw 90 so the front camera shows the side of the helmet.
        if (tick == 142) cmd(mc, "tp Tester 0.5 -60 0.5 90 0");
        if (tick == 160) shot(mc, dir, "h_side");
        if (tick == 162) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (tick == 180) shot(mc, dir, "h_back");
        if (tick == 190) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * The order sets both the per-character block order in leg and the replay order in cerTest.
     */
    private static final String[] LCH = {"vir", "bard", "azrael", "mira", "ivan", "uriel"};

    private static void legCast(int slot) {
        JsonObject p = new JsonObject();
        p.addProperty("a", "cast");
        p.addProperty("slot", slot);
        LegacyClient.send(p);
        // pressedAt is indexed by slot. Callers here only pass 0 to 3.
        LegacyClient.pressedAt[slot] = System.currentTimeMillis();
    }

    private static void cer(String op, String nick, String ch, boolean force) {
        JsonObject p = new JsonObject();
        p.addProperty("a", "cer");
        p.addProperty("op", op);
        if (nick != null) p.addProperty("nick", nick);
        if (ch != null) p.addProperty("char", ch);
        if (force) p.addProperty("force", true);
        LegacyClient.send(p);
    }

    private static void scrollMenu(Minecraft mc, int v) {
        try {
            if (mc.gui.screen() instanceof MenuScreen ms) {
                // The scroll field is private and reached by reflection. Index 10 matches the tab
                // opened by openTab(mc, 10). Any failure is only logged.
                var f = MenuScreen.class.getDeclaredField("scroll");
                f.setAccessible(true);
                ((int[]) f.get(ms))[10] = v;
            }
        } catch (Exception e) {
            CalrarelSync.LOG.warn("scroll {}", e.toString());
        }
    }

    private static void openTab(Minecraft mc, int idx) {
        try {
            var f = MenuScreen.class.getDeclaredField("lastTab");
            f.setAccessible(true);
            // The null target means lastTab is static. It is written before the new MenuScreen is
            // created.
            f.setInt(null, idx);
            mc.gui.setScreen(new MenuScreen());
        } catch (Exception e) {
            CalrarelSync.LOG.warn("tab {}", e.toString());
        }
    }

    private static void leg(Minecraft mc, File dir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 100) {
            cmd(mc, "difficulty normal");
            cmd(mc, "gamemode creative");
            cmd(mc, "time set 18000");
            cmd(mc, "weather clear");
            cmd(mc, "gamerule doMobSpawning false");
            cmd(mc, "kill @e[type=zombie]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 6");
            cmd(mc, "effect give Tester night_vision 99999 0 true");
            cmd(mc, "calrarel-legacy free 1");
            cmd(mc, "calrarel-legacy revoke Tester");
        }
        if (tick == 110) {
            cmd(mc, "calrarel-legacy grant Tester vir");
            cmd(mc, "calrarel-legacy level Tester 20");
        }

        // L: open menu tab 10 and capture it at several scroll positions
        if (tick == 140) openTab(mc, 10);
        if (tick == 160) shot(mc, dir, "l_tab_top");
        if (tick == 165) scrollMenu(mc, 230);
        if (tick == 175) shot(mc, dir, "l_tab_mid");
        if (tick == 180) scrollMenu(mc, 700);
        if (tick == 190) shot(mc, dir, "l_tab_low");
        if (tick == 195) scrollMenu(mc, 4000);
        if (tick == 205) shot(mc, dir, "l_tab_trials");

        // L2: upgrade an ability and capture the result
        if (tick == 210) {
            JsonObject up = new JsonObject();
            up.addProperty("a", "upgrade");
            up.addProperty("ab", "vir_bolt");
            LegacyClient.send(up);
            scrollMenu(mc, 230);
        }
        if (tick == 235) {
            shot(mc, dir, "l_tab_upgraded");
            CalrarelSync.LOG.info("CALRAREL autotest legacy rank vir_bolt={} tp={}",
                    LegacyClient.rank("vir_bolt"), LegacyClient.state.get("tp"));
        }
        if (tick == 240) { }

        // L3: HUD captures with two custom configurations
        if (tick == 260) shot(mc, dir, "l_hud_editor");
        if (tick == 265) mc.gui.setScreen(null);
        if (tick == 270) { LegacyHud.cfg.vertical = true; LegacyHud.cfg.main = 0xFF4D5E; LegacyHud.cfg.border = 0xC0392B; LegacyHud.cfg.glow = 0xFF6B6B; LegacyHud.cfg.energy = 0xFF8A65; LegacyHud.cfg.scale = 1.3f; LegacyHud.cfg.custom = true; LegacyHud.cfg.fx = 0.02f; LegacyHud.cfg.fy = 0.5f; }
        if (tick == 285) shot(mc, dir, "l_hud_vertical_red");
        // custom is not reassigned here, so it stays true from tick 270. Every other colour, scale
        // and position field is overwritten.
        if (tick == 290) { LegacyHud.cfg.vertical = false; LegacyHud.cfg.extended = false; LegacyHud.cfg.main = 0xF5C542; LegacyHud.cfg.border = 0xD4A017; LegacyHud.cfg.glow = 0xFFE08A; LegacyHud.cfg.energy = 0xF0A830; LegacyHud.cfg.scale = 0.8f; LegacyHud.cfg.bgAlpha = 0.35f; LegacyHud.cfg.fx = 0.5f; LegacyHud.cfg.fy = 0.6f; LegacyHud.cfg.energySeparate = true; }
        if (tick == 305) shot(mc, dir, "l_hud_compact_gold");
        if (tick == 310) {
            // Restores the defaults so the per-character captures do not inherit the gold layout.
            LegacyHud.cfg = new LegacyHud.Cfg();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }

        // L4: per character — spawn 4 training dummies, cast each of the 4 slots
        int start = 320, durC = 230;
        // Splits the run into 230-tick blocks, one per entry of LCH. For example, tick 550 gives
        // ci = (550 - 320) / 230 = 1 and ct = 0, so "bard" begins. Before tick 320 the results are
        // meaningless, which is why the check below also tests tick >= start.
        int ci = (tick - start) / durC;
        int ct = (tick - start) % durC;
        if (tick >= start && ci < LCH.length) {
            String ch = LCH[ci];
            if (ct == 0) { cmd(mc, "calrarel-legacy revoke Tester"); cmd(mc, "kill @e[type=zombie]"); }
            if (ct == 4) {
                cmd(mc, "calrarel-legacy grant Tester " + ch);
                cmd(mc, "calrarel-legacy level Tester 20");
                cmd(mc, "tp Tester 0.5 -60 0.5 0 6");
                String[] offs = {"0.5 -60 6.5", "2.5 -60 7.5", "-1.5 -60 8.5", "1.5 -60 4.0"};
                for (String o : offs)
                    cmd(mc, "summon zombie " + o + " {NoAI:1b,PersistenceRequired:1b,Silent:1b,attributes:[{id:\"minecraft:max_health\",base:300}],Health:300f}");
            }
            for (int s = 0; s < 4; s++) {
                // Casts happen at ct 40, 85, 130 and 175. Each cast is preceded 5 ticks earlier by
                // a reposition and energy refill, and followed by shots at +7 and +16. The last
                // shot lands at ct 191, before the HUD shot at 222 and the block end at 230.
                int p = 40 + s * 45;
                if (ct == p - 5) { cmd(mc, "tp Tester 0.5 -60 0.5 0 6"); cmd(mc, "calrarel-legacy energy Tester"); }
                if (ct == p) legCast(s);
                if (ct == p + 7) shot(mc, dir, "l_" + ch + "_" + s + "a");
                if (ct == p + 16) shot(mc, dir, "l_" + ch + "_" + s + "b");
            }
            if (ct == 222) {
                shot(mc, dir, "l_" + ch + "_hud");
                CalrarelSync.LOG.info("CALRAREL autotest legacy {} state={}", ch, LegacyClient.state);
            }
        }
        // With six characters this is tick 320 + 230 * 6 + 10 = 1710, 10 ticks after the last
        // block ends.
        if (tick == start + durC * LCH.length + 10) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    // one-shot captures of the ceremony sequence
    private static final Set<String> CSHOT = new HashSet<>();

    /**
     * Takes a shot only once per name, and only while the phase matches and the phase time has
     * reached minPt. Because the time check is >=, a late tick still captures. Names share CSHOT
     * with the flag entries, so every name must be unique across the run.
     */
    private static void cshot(Minecraft mc, File dir, String phase, double minPt, String name) {
        if (!CeremonyClient.phase.equals(phase)) return;
        if (CeremonyClient.pt() < minPt) return;
        if (CSHOT.add(name)) shot(mc, dir, name);
    }

    private static int replayIdx = -1;
    private static int idleSince = -1;

    private static void cerTest(Minecraft mc, File dir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        // respawn if dead
        if (tick == 60 && !mc.player.isAlive()) { mc.player.respawn(); CalrarelSync.LOG.info("CALRAREL autotest respawned"); }
        if (tick == 100) {
            cmd(mc, "difficulty peaceful");
            cmd(mc, "gamemode survival");
            cmd(mc, "time set 13200");
            cmd(mc, "weather clear");
            cmd(mc, "kill @e[type=zombie]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 0");
            cmd(mc, "effect give Tester night_vision 99999 0 true");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy ceremony cancel");
        }
        // set the ceremony center before start
        if (tick == 115) cer("center", null, null, false);
        if (tick == 120) {
            cmd(mc, "tp Tester 0.5 -60 7.5 0 -8");
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (tick == 125) { cer("add", "Tester", "vir", false); }
        if (tick == 130) { cer("start", null, null, false); }
        if (tick == 140) {
            // Logs whatever the server answered to the start request sent without force.
            CalrarelSync.LOG.info("CALRAREL autotest ceremony start-without-force msg={}", CeremonyAdminScreen.lastMsg);
        }
        // capture the admin panel before the forced start
        if (tick == 142) mc.gui.setScreen(new CeremonyAdminScreen(null));
        if (tick == 165) shot(mc, dir, "c_admin_before");
        // The admin panel is closed before the forced start so it does not appear in the ceremony
        // shots.
        if (tick == 170) { mc.gui.setScreen(null); cer("start", null, null, true); }
        if (tick == 180) {
            CalrarelSync.LOG.info("CALRAREL autotest ceremony force msg={}", CeremonyAdminScreen.lastMsg);
        }

        // This block covers only the first, forced ceremony. Setting replayIdx to 0 below shuts it
        // off for the rest of the run.
        if (tick > 170 && replayIdx < 0) {
            cshot(mc, dir, "awaken", 45, "c_aw_045");
            cshot(mc, dir, "awaken", 110, "c_aw_110");
            cshot(mc, dir, "awaken", 185, "c_aw_185");
            cshot(mc, dir, "sat", 25, "c_sat_025_beam");
            cshot(mc, dir, "sat", 95, "c_sat_095_rise");
            // vir snapshots through the stage
            for (double f : new double[]{0.15, 0.35, 0.55, 0.69, 0.75, 0.90}) {
                // The capture times are 80 + 220 * f. For example, f = 0.15 gives a phase time of
                // 113.
                cshot(mc, dir, "sat", 80 + 220 * f, "c_vir_" + (int) (f * 100));
            }
            cshot(mc, dir, "sat", 330, "c_sat_330_message");
            // pause / resume check
            if (CeremonyClient.phase.equals("sat") && CeremonyClient.pt() >= 150 && CSHOT.add("pause")) {
                cer("pause", null, null, false);
            }
            // Waits for CeremonyClient.paused to become true instead of a fixed delay. idleSince
            // then records when the paused shot was taken.
            if (CSHOT.contains("pause") && !CSHOT.contains("pshot") && CeremonyClient.paused) {
                if (CSHOT.add("pshot")) {
                    shot(mc, dir, "c_paused");
                    idleSince = tick;
                }
            }
            // Resumes more than 40 ticks after the paused shot.
            if (CSHOT.contains("pshot") && !CSHOT.contains("resume") && tick - idleSince > 40) {
                CSHOT.add("resume");
                cer("resume", null, null, false);
                CalrarelSync.LOG.info("CALRAREL autotest ceremony paused player y={} ground=-60", mc.player.getY());
            }
            // admin panel during the ceremony
            if (CeremonyClient.phase.equals("sat") && CeremonyClient.pt() >= 252 && CSHOT.add("admin2"))
                mc.gui.setScreen(new CeremonyAdminScreen(null));
            if (CeremonyClient.phase.equals("sat") && CeremonyClient.pt() >= 260 && CSHOT.add("admin2shot"))
                shot(mc, dir, "c_admin_during");
            if (CeremonyClient.phase.equals("sat") && CeremonyClient.pt() >= 266 && CSHOT.add("admin2close"))
                mc.gui.setScreen(null);
            cshot(mc, dir, "finale", 40, "c_fin_040");
            cshot(mc, dir, "finale", 110, "c_fin_110");
            cshot(mc, dir, "finale", 175, "c_fin_175");
            cshot(mc, dir, "finale", 200, "c_fin_200");
            cshot(mc, dir, "end", 30, "c_end_030");
            // Requiring c_fin_040 keeps the idle phase before the ceremony starts from being taken
            // as its end.
            if (CSHOT.contains("c_fin_040") && CeremonyClient.phase.equals("idle") && CSHOT.add("granted")) {
                CalrarelSync.LOG.info("CALRAREL autotest ceremony finished: has={} char={} level={} hp={} y={}",
                        LegacyClient.has(), LegacyClient.charId(), LegacyClient.state.get("level"),
                        mc.player.getHealth(), mc.player.getY());
                // start again with force, then begin the replays
                cer("start", null, null, true);
                replayIdx = 0;
                // idleSince is reused as the base tick for the replay timings below.
                idleSince = tick;
            }
        }

        // replay each character in turn
        if (replayIdx >= 0 && replayIdx < LCH.length) {
            String ch = LCH[replayIdx];
            // At +20 the reply to the forced restart is logged. At +22 the replay is requested.
            // From +31 onward the snapshots are polled.
            if (tick == idleSince + 20) {
                CalrarelSync.LOG.info("CALRAREL autotest ceremony repeat-start msg={}", CeremonyAdminScreen.lastMsg);
                if (replayIdx == 0) mc.gui.setScreen(null);
            }
            if (tick == idleSince + 22) cer("replay", "Tester", ch, false);
            if (tick > idleSince + 30) {
                for (double f : new double[]{0.2, 0.42, 0.6, 0.72, 0.86, 0.95}) {
                    cshot(mc, dir, "sat", 80 + 220 * f, "r_" + ch + "_" + (int) (f * 100));
                }
                // Advances only after the "_95" snapshot exists and the phase is back to idle.
                // This name must match the one built from the last fraction above.
                if (CSHOT.contains("r_" + ch + "_95") && CeremonyClient.phase.equals("idle")) {
                    replayIdx++;
                    idleSince = tick;
                }
            }
        }
        // idleSince was set when the last replay finished, so the run stops 20 ticks later.
        if (replayIdx >= LCH.length && tick == idleSince + 20) {
            CalrarelSync.LOG.info("CALRAREL autotest ceremony final state={}", LegacyClient.state);
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    private static void selftest(Minecraft mc, File dir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 60 && !mc.player.isAlive()) mc.player.respawn();
        if (tick == 100) {
            cmd(mc, "difficulty peaceful");
            cmd(mc, "gamemode creative");
            cmd(mc, "time set 18000");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "tp Tester 200.5 -60 200.5 0 6");
            cmd(mc, "effect give Tester night_vision 99999 0 true");
        }
        // 1: test screen → test grant + screen capture
        if (tick == 120) mc.gui.setScreen(new LegacyTestScreen(null));
        if (tick == 130) cer("test_grant", null, "mira", false);
        if (tick == 150) {
            shot(mc, dir, "s_screen");
            CalrarelSync.LOG.info("CALRAREL autotest self grant msg={} state={}", CeremonyAdminScreen.lastMsg, LegacyClient.state);
            mc.gui.setScreen(null);
        }
        // 2: one cast per slot, then a recast of slot 0
        if (tick == 160) for (int s = 0; s < 4; s++) legCast(s);
        if (tick == 166) CalrarelSync.LOG.info("CALRAREL autotest self after casts energy={} left={}",
                LegacyClient.state.get("energy"), LegacyClient.state.get("left"));
        if (tick == 210) legCast(0);
        if (tick == 216) CalrarelSync.LOG.info("CALRAREL autotest self recast left={}", LegacyClient.state.get("left"));
        // 3: test animation
        if (tick == 230) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            cer("test_anim", null, "mira", false);
        }
        if (tick == 240) CalrarelSync.LOG.info("CALRAREL autotest self anim msg={} center={}",
                CeremonyAdminScreen.lastMsg, CeremonyClient.center);
        if (tick == 400) shot(mc, dir, "s_anim");
        // 4: revoke
        if (tick == 700) cer("test_revoke", null, null, false);
        if (tick == 720) {
            CalrarelSync.LOG.info("CALRAREL autotest self revoke msg={} has={}", CeremonyAdminScreen.lastMsg, LegacyClient.has());
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    private static void ready(Minecraft mc, File dir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 60 && !mc.player.isAlive()) mc.player.respawn();
        if (tick == 100) {
            cmd(mc, "difficulty peaceful");
            cmd(mc, "gamemode survival");
            cmd(mc, "time set 6000");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "tp Tester 200.5 -60 200.5 0 6");
        }
        if (tick == 110) cer("test_grant", null, "ivan", false);
        if (tick == 140) legCast(0);
        if (tick == 186) shot(mc, dir, "ready_active");
        // Deals 15 damage so the medic state and health can be logged 30 ticks later.
        if (tick == 200) cmd(mc, "damage Tester 15 minecraft:generic");
        if (tick == 230) CalrarelSync.LOG.info("CALRAREL autotest ready medic on={} hp={}",
                LegacyClient.state.getAsJsonObject("on"), mc.player.getHealth());
        // between ticks 1400 and 1500, capture once while the medic flag is on
        if (tick > 1400 && tick < 1500 && !CSHOT.contains("rp")) {
            if (LegacyClient.state.getAsJsonObject("on").get("ivan_medic").getAsBoolean()) {
                CSHOT.add("rp"); idleSince = tick;
            }
        }
        // Shoots 8 ticks after the flag was first seen. It happens once, since the latch prevents
        // a new idleSince.
        if (CSHOT.contains("rp") && tick == idleSince + 8) shot(mc, dir, "ready_passive");
        if (tick == 1520) {
            cer("test_revoke", null, null, false);
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }
}
