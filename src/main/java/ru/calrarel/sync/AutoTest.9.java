package ru.calrarel.sync;

import java.io.File;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

final class AutoTest {
    private static int tick = -1;
    private static int step = 0;

    /**
     * Counts loaded entities that implement Enemy within 64 blocks of the player. It reads
     * mc.level and mc.player without checks, so callers must make sure both are non-null.
     */
    private static int hostiles(Minecraft mc) {
        int n = 0;
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
            if (e instanceof net.minecraft.world.entity.monster.Enemy && e.distanceTo(mc.player) < 64) n++;
        return n;
    }

    /** Counts hostile mobs near the player with the niks flag on, then again with it off. */
    private static void spawn5(Minecraft mc, File out) {
        // spawn5 waits for a world and a player before counting, so tick 0 is the first tick spent
        // in the world and not the first client tick.
        if (mc.player == null || mc.level == null) return;
        tick++;
        // A dead player is respawned on every 40th tick, so a death cannot stall the timeline.
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        // World setup runs once, at tick 100. It fixes the time at night, clears all non-player
        // entities and turns the flag on, so both phases start from an empty world under the same
        // conditions.
        if (tick == 100) {
            cmd(mc, "difficulty normal");
            cmd(mc, "gamemode survival");
            cmd(mc, "gamerule spawn_mobs true");
            cmd(mc, "gamerule doMobSpawning true");
            cmd(mc, "gamerule advance_time false");
            cmd(mc, "gamerule doDaylightCycle false");
            cmd(mc, "time set 18000");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "effect give Tester resistance 99999 4 true");
            cmd(mc, "effect give Tester regeneration 99999 4 true");
            cmd(mc, "calrarel-legacy niks 1");
        }
        // Samples at ticks 200, 400 … 1200 give six counts with the flag on.
        if (tick > 100 && tick <= 1300 && tick % 200 == 0)
            CalrarelSync.LOG.info("CALRAREL spawn5 hero t={} hostiles={}", tick, hostiles(mc));
        // The flag is switched off and the world cleared between phases, so mobs from the first
        // phase are not counted in the second.
        if (tick == 1310) {
            cmd(mc, "calrarel-legacy niks 0");
            cmd(mc, "kill @e[type=!player]");
        }
        // Samples at ticks 1400 … 2400 give six counts with the flag off. 2510 is not a multiple
        // of 200, so it adds no sample.
        if (tick > 1310 && tick <= 2510 && tick % 200 == 0)
            CalrarelSync.LOG.info("CALRAREL spawn5 normal t={} hostiles={}", tick, hostiles(mc));
        // After tick 2520 no branch matches, so later ticks before shutdown do nothing.
        if (tick == 2520) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /** Runs the test chosen by calrarel.autotest.mode; without one, walks through the pass tab of the menu. */
    private static void run(Minecraft mc, File out) {
        // Each mode branch returns, so a named mode never reaches the menu walk below. Any
        // Throwable from a mode stops the client instead of failing again on every later tick.
        if ("spawn5".equals(System.getProperty("calrarel.autotest.mode"))) { try { spawn5(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("spawn5", t); mc.stop(); } return; }
        if ("famkit".equals(System.getProperty("calrarel.autotest.mode"))) { try { famkit(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("famkit", t); mc.stop(); } return; }
        if ("mobev".equals(System.getProperty("calrarel.autotest.mode"))) { try { mobev(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("mobev", t); mc.stop(); } return; }
        if ("conndiag".equals(System.getProperty("calrarel.autotest.mode"))) { try { conndiag(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("conndiag", t); mc.stop(); } return; }
        if ("niks55A".equals(System.getProperty("calrarel.autotest.mode"))) { try { niks55A(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("niks55A", t); mc.stop(); } return; }
        if ("niks55B".equals(System.getProperty("calrarel.autotest.mode"))) { try { niks55B(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("niks55B", t); mc.stop(); } return; }
        if ("synctest".equals(System.getProperty("calrarel.autotest.mode"))) { try { synctest(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("synctest", t); mc.stop(); } return; }
        if ("famxp".equals(System.getProperty("calrarel.autotest.mode"))) { try { famxp(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("famxp", t); mc.stop(); } return; }
        if ("niksHud".equals(System.getProperty("calrarel.autotest.mode"))) { try { niksHud(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("niksHud", t); mc.stop(); } return; }
        if ("niks53".equals(System.getProperty("calrarel.autotest.mode"))) { try { niks53(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("niks53", t); mc.stop(); } return; }
        if ("car2A".equals(System.getProperty("calrarel.autotest.mode"))) { try { car2A(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("car2A", t); mc.stop(); } return; }
        if ("car2B".equals(System.getProperty("calrarel.autotest.mode"))) { try { car2B(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("car2B", t); mc.stop(); } return; }
        if ("comboA".equals(System.getProperty("calrarel.autotest.mode"))) { try { comboA(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("comboA", t); mc.stop(); } return; }
        if ("comboB".equals(System.getProperty("calrarel.autotest.mode"))) { try { comboB(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("comboB", t); mc.stop(); } return; }
        if ("v051".equals(System.getProperty("calrarel.autotest.mode"))) { try { v051(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("v051", t); mc.stop(); } return; }
        if ("carA".equals(System.getProperty("calrarel.autotest.mode"))) { try { carA(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("carA", t); mc.stop(); } return; }
        if ("carB".equals(System.getProperty("calrarel.autotest.mode"))) { try { carB(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("carB", t); mc.stop(); } return; }
        if ("wformA".equals(System.getProperty("calrarel.autotest.mode"))) { try { wformA(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("wformA", t); mc.stop(); } return; }
        if ("wformB".equals(System.getProperty("calrarel.autotest.mode"))) { try { wformB(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("wformB", t); mc.stop(); } return; }
        if ("multiA".equals(System.getProperty("calrarel.autotest.mode"))) { try { multiA(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("multiA", t); mc.stop(); } return; }
        if ("multiB".equals(System.getProperty("calrarel.autotest.mode"))) { try { multiB(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("multiB", t); mc.stop(); } return; }
        if ("tradeA".equals(System.getProperty("calrarel.autotest.mode"))) { try { tradeA(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest tradeA", t); mc.stop(); } return; }
        if ("tradeB".equals(System.getProperty("calrarel.autotest.mode"))) { try { tradeB(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest tradeB", t); mc.stop(); } return; }
        if ("niks".equals(System.getProperty("calrarel.autotest.mode"))) { try { niksTest(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest niks", t); mc.stop(); } return; }
        if ("ready".equals(System.getProperty("calrarel.autotest.mode"))) { try { ready(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest ready", t); mc.stop(); } return; }
        if ("self".equals(System.getProperty("calrarel.autotest.mode"))) { try { selftest(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest self", t); mc.stop(); } return; }
        if ("leg".equals(System.getProperty("calrarel.autotest.mode"))) { try { leg(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest leg", t); mc.stop(); } return; }
        if ("cer".equals(System.getProperty("calrarel.autotest.mode"))) { try { cerTest(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest cer", t); mc.stop(); } return; }
        if ("hat".equals(System.getProperty("calrarel.autotest.mode"))) { try { hat(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest hat", t); mc.stop(); } return; }
        // In these branches step is also set to 99, which matches no case of the switch below.
        if ("fam48".equals(System.getProperty("calrarel.autotest.mode"))) { try { fam48(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest fam48", t); step = 99; mc.stop(); } return; }
        if ("wpn2".equals(System.getProperty("calrarel.autotest.mode"))) { try { wpn2(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest wpn2", t); step = 99; mc.stop(); } return; }
        if ("title".equals(System.getProperty("calrarel.autotest.mode"))) { try { title(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest title", t); step = 99; mc.stop(); } return; }
        if ("skin".equals(System.getProperty("calrarel.autotest.mode"))) { try { skin(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest skin step " + step, t); step = 99; mc.stop(); } return; }
        if ("ui".equals(System.getProperty("calrarel.autotest.mode"))) { try { ui(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest ui step " + step, t); step = 99; mc.stop(); } return; }
        if ("cos".equals(System.getProperty("calrarel.autotest.mode"))) { try { cos(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest cos", t); step = 99; mc.stop(); } return; }
        if ("v045".equals(System.getProperty("calrarel.autotest.mode"))) { try { v045(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest v045 step " + step, t); step = 99; mc.stop(); } return; }
        if ("fptune".equals(System.getProperty("calrarel.autotest.mode"))) { try { fptune(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest fptune step " + step, t); step = 99; mc.stop(); } return; }
        if ("case441".equals(System.getProperty("calrarel.autotest.mode"))) { try { case441(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest case441 step " + step, t); step = 99; mc.stop(); } return; }
        if ("v044".equals(System.getProperty("calrarel.autotest.mode"))) { try { v044(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest v044 step " + step, t); step = 99; mc.stop(); } return; }
        if ("weapons".equals(System.getProperty("calrarel.autotest.mode"))) { try { weapons(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest weapons step " + step, t); step = 99; mc.stop(); } return; }
        if ("v042".equals(System.getProperty("calrarel.autotest.mode"))) { try { v042(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest v042 step " + step, t); step = 99; mc.stop(); } return; }
        if ("armor".equals(System.getProperty("calrarel.autotest.mode"))) { try { armor(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest armor step " + step, t); step = 99; mc.stop(); } return; }
        if ("world".equals(System.getProperty("calrarel.autotest.mode"))) { try { world(mc, out); } catch (Throwable t) { CalrarelSync.LOG.error("CALRAREL autotest world step " + step, t); step = 99; mc.stop(); } return; }
        // With no mode set, counting starts only once the title screen is showing. tick stays at
        // -1 until then.
        if (tick < 0) {
            if (!(mc.gui.screen() instanceof TitleScreen)) return;
            tick = 0;
        }
        tick++;
        try {
            switch (step) {
                // lastTab is written through a null target, so it is static. It is set before the
                // MenuScreen is constructed.
                case 0 -> { // load pass data, then open the menu on tab 7
                    if (tick > 40) {
                        pass(out, "pass_b.json");
                        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("lastTab");
                        f.setAccessible(true);
                        f.setInt(null, 7);
                        mc.gui.setScreen(new MenuScreen());
                        // Every step resets tick, so each delay counts from the previous step and
                        // not from the start.
                        step++; tick = 0;
                    }
                }
                case 1 -> { // capture the top of the pass
                    if (tick > 60) { shot(mc, out, "m1_pass_top"); step++; tick = 0; }
                }
                case 2 -> { // wheel down over the content area
                    if (tick > 5) { scroll(mc, -3); step++; tick = 0; }
                }
                case 3 -> {
                    if (tick > 30) { shot(mc, out, "m2_pass_scrolled"); step++; tick = 0; }
                }
                case 4 -> { // scroll far enough to reach the bottom
                    if (tick > 5) { scroll(mc, -30); step++; tick = 0; }
                }
                case 5 -> {
                    // Steps 6 to 8 are skipped on purpose; step 9 is the shutdown step.
                    if (tick > 30) { shot(mc, out, "m3_pass_bottom"); step = 9; tick = 0; }
                }
                case 9 -> {
                    // step moves to 10, which hits the default branch, so mc.stop() is called only
                    // once.
                    if (tick > 20) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; }
                }
                default -> { }
            }
        } catch (Throwable t) {
            CalrarelSync.LOG.error("CALRAREL autotest step " + step + " failed", t);
            // On a failure the walk jumps to the shutdown step, so the client still exits after 20
            // more ticks.
            step = 9;
        }
    }

    /** routes a synthetic wheel event through the real screen-input path */
    private static void scroll(Minecraft mc, double ticks) throws Exception {
        // Does nothing unless a MenuScreen is open.
        if (!(mc.gui.screen() instanceof MenuScreen ms)) return;
        java.lang.reflect.Field fx = MenuScreen.class.getDeclaredField("cx");
        java.lang.reflect.Field fy = MenuScreen.class.getDeclaredField("cy");
        java.lang.reflect.Field fw = MenuScreen.class.getDeclaredField("cw");
        java.lang.reflect.Field fh = MenuScreen.class.getDeclaredField("ch");
        java.lang.reflect.Field fscroll = MenuScreen.class.getDeclaredField("scroll");
        java.lang.reflect.Field ftab = MenuScreen.class.getDeclaredField("tab");
        java.lang.reflect.Field fch = MenuScreen.class.getDeclaredField("contentH");
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{fx, fy, fw, fh, fscroll, ftab, fch}) f.setAccessible(true);
        // The wheel event is aimed at the middle of the content rectangle so the screen's own hit
        // test accepts it. For example, cx=100 and cw=200 give x=200. A negative amount scrolls
        // down.
        boolean handled = ms.mouseScrolled(fx.getInt(ms) + fw.getInt(ms) / 2.0,
            fy.getInt(ms) + fh.getInt(ms) / 2.0, 0, ticks);
        CalrarelSync.LOG.info("CALRAREL autotest scroll handled={} contentH={} ch={} scroll={}",
            handled, fch.getInt(ms), fh.getInt(ms), ((int[]) fscroll.get(ms))[ftab.getInt(ms)]);
    }

    private static void setBuy(net.minecraft.client.gui.screens.Screen s) throws Exception {
        // For any other screen this does nothing.
        if (!(s instanceof PassScreen)) return;
        java.lang.reflect.Field f = PassScreen.class.getDeclaredField("buyOpen");
        f.setAccessible(true);
        f.setBoolean(s, true);
    }

    /** Test screen that draws a preview of each familiar in a grid, showing the error type where one fails. */
    static final class Fams extends Screen {
        /**
         * Seven ids fill a 4x2 grid, so the last cell stays empty.
         */
        private static final String[] IDS = {"bastion", "tavraks", "aurelion",
            "ekhorn", "salarion", "fenaris", "morgul"};

        Fams() { super(net.minecraft.network.chat.Component.literal("fams")); }

        @Override
        public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                       int mx, int my, float dt) {
            g.fill(0, 0, width, height, 0xFF1A2026);
            int cols = 4;
            int rows = 2;
            int cw = width / cols;
            int ch = height / rows;
            // The millisecond clock is reduced modulo 100000 before scaling, so wave stays in
            // 0..2000 and keeps float precision. It wraps every 100 seconds.
            float wave = (System.currentTimeMillis() % 100000L) / 50.0F;
            for (int i = 0; i < IDS.length; i++) {
                // Cell position comes from the index. For example, i=5 gives column 1 and row 1.
                int x = (i % cols) * cw;
                int y = (i / cols) * ch;
                g.outline(x + 2, y + 2, cw - 4, ch - 4, 0xFF3D5965);
                g.centeredText(font, IDS[i], x + cw / 2, y + 6, 0xFFFFFFFF);
                // Each preview is wrapped on its own, so one failing familiar shows its error type
                // in its cell while the others still draw.
                try {
                    g.skin(FamiliarRender.preview("test:" + IDS[i], new java.util.HashSet<>(),
                            0, wave, IDS[i]),
                        FamiliarRender.tex(IDS[i]), ch * 0.62F, 12, 150 + i * 20, -0.6F,
                        x + 4, y + 16, x + cw - 4, y + ch - 4);
                } catch (Throwable t) {
                    g.centeredText(font, "ERR " + t.getClass().getSimpleName(),
                        x + cw / 2, y + ch / 2, 0xFFFF5555);
                }
            }
        }

    }

}
