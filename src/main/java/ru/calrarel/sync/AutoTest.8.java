package ru.calrarel.sync;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.monster.zombie.Zombie;

/*
 * Scripted in-game test routines that drive the client through timed steps,
 * log the state of zombies and the player, take screenshots and stop the
 * game at the end.
 */
final class AutoTest {
    /**
     * Shared by every routine and only reset by conndiag. Starting at -1 makes the first counted
     * tick 0, so the step numbers below count ticks since the player and level first existed.
     */
    private static int tick = -1;
    private static int step = 0;

    private static void synctest(Minecraft mc, java.io.File shots) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 60 || tick == 90)
            CalrarelSync.LOG.info("CALRAREL synctest state t={} dead={} hp={} screen={}", tick, mc.player.isDeadOrDying(), mc.player.getHealth(), mc.gui.screen() == null ? "-" : mc.gui.screen().getClass().getSimpleName());
        // Respawns a player who died before the test and closes the death screen.
        if (tick == 70 && mc.player.isDeadOrDying()) { mc.player.respawn(); mc.gui.setScreen(null); }
        if (tick == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode survival"); cmd(mc, "time set 18000");
            cmd(mc, "kill @e[type=!player]"); cmd(mc, "tp Tester 0.5 -60 0.5 0 15"); cmd(mc, "clear Tester");
            cmd(mc, "item replace entity Tester weapon.mainhand with netherite_sword");
        }
        // Three rounds, 300 ticks apart. Each round summons a zombie, attacks 20 ticks later and
        // counts 10 ticks after the hit.
        if (tick == 180 || tick == 480 || tick == 780)
            cmd(mc, "execute at Tester run summon zombie ~ ~ ~2 {NoAI:1b,Health:1f,PersistenceRequired:1b}");
        if (tick == 200 || tick == 500 || tick == 800) {
            net.minecraft.world.entity.Entity target = null;
            // The last live zombie within 4 blocks in iteration order becomes the target.
            for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
                if (e instanceof Zombie && e.isAlive() && e.distanceTo(mc.player) < 4f) target = e;
            if (target != null) {
                CalrarelSync.LOG.info("CALRAREL synctest kill ms={} d={}", System.currentTimeMillis(), target.distanceTo(mc.player));
                mc.gameMode.attack(mc.player, target);
                mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            } else {
                // When no target is found, lists every entity with its distance and marks dead
                // ones, to show why.
                StringBuilder log = new StringBuilder();
                for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
                    log.append(e.getType().toShortString()).append("@").append(String.format("%.1f", e.distanceTo(mc.player))).append(e.isAlive() ? "" : "(dead)").append(" ");
                CalrarelSync.LOG.info("CALRAREL synctest no target t={} pos={} ents={}", tick, mc.player.position(), log);
            }
        }
        if (tick == 210 || tick == 510 || tick == 810) {
            int alive = 0;
            for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
                if (e instanceof Zombie && e.isAlive()) alive++;
            CalrarelSync.LOG.info("CALRAREL synctest zombies alive after hit: {}", alive);
        }
        if (tick == 1000) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    private static String zinfo(Minecraft mc) {
        StringBuilder sb = new StringBuilder();
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
            if (e instanceof Zombie z) sb.append(String.format(java.util.Locale.ROOT, "[hp=%.1f @%.1f,%.1f]", z.getHealth(), z.getX(), z.getZ()));
        return sb.toString();
    }

    /**
     * Shared by niks55A and niks55B. -1 is a value health does not take, so the first sampled
     * health is always logged.
     */
    private static float lastHp = -1;

    private static void niks55A(Minecraft mc, java.io.File shots) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        int t = tick;
        // Every 40 ticks a dead player is respawned so the script keeps running.
        if (t % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (t == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode survival"); cmd(mc, "time set 18000");
            // Each rule is issued under both its snake_case and camelCase name, so whichever one
            // the server recognizes takes effect.
            cmd(mc, "gamerule natural_health_regeneration false");
            cmd(mc, "gamerule naturalRegeneration false"); cmd(mc, "gamerule spawn_mobs false");
            cmd(mc, "gamerule doMobSpawning false");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy niks 1"); cmd(mc, "niks reset"); cmd(mc, "calrarel-car removeall");
            cmd(mc, "kill @e[type=!player]");
            // Lays a grass floor at y=-61 and clears air above it over x -20..20, z -20..60. This
            // area holds both Tester at z 0.5 and Tester2 at z 40.5.
            cmd(mc, "fill -20 -61 -20 20 -61 60 minecraft:grass_block");
            cmd(mc, "fill -20 -60 -20 20 -55 60 minecraft:air");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "tp Tester2 0.5 -60 40.5 180 0");
            cmd(mc, "effect give @a night_vision 999 0 true");
            cmd(mc, "effect clear Tester2 minecraft:regeneration");
        }
        if (t == 130) {
            cmd(mc, "damage Tester 10 minecraft:generic");
            for (int i = 0; i < 3; i++)
                cmd(mc, "summon zombie " + (-1 + i) + ".5 -60 5.5 {NoAI:1b,PersistenceRequired:1b}");
        }
        if (t == 150) {
            mc.player.setYRot(0); mc.player.setXRot(10);
            CalrarelSync.LOG.info("CALRAREL niks55 before Z zombies {}", zinfo(mc));
            NiksClient.cast(0);
        }
        if (t == 165) CalrarelSync.LOG.info("CALRAREL niks55 after Z zombies {} cdZ={}", zinfo(mc), NiksClient.cooldownLeft("z"));
        if (t == 170) shot(mc, shots, "n55_z");
        // Moves the zombies 3 blocks further along +Z, to z 8.5, before the X cast at a steeper
        // pitch.
        if (t == 190) cmd(mc, "tp @e[type=zombie] ~ ~ ~3");
        if (t == 200) {
            mc.player.setXRot(25);
            CalrarelSync.LOG.info("CALRAREL niks55 before X zombies {}", zinfo(mc));
            NiksClient.cast(1);
        }
        if (t == 212) shot(mc, shots, "n55_x");
        if (t == 225) CalrarelSync.LOG.info("CALRAREL niks55 after X zombies {}", zinfo(mc));
        if (t == 236) { cmd(mc, "kill @e[type=zombie]"); mc.player.setXRot(0); mc.player.setYRot(90); }
        if (t == 240) {
            CalrarelSync.LOG.info("CALRAREL niks55 before C pos {}", mc.player.position());
            NiksClient.cast(2);
        }
        if (t == 255) CalrarelSync.LOG.info("CALRAREL niks55 after C pos {}", mc.player.position());
        if (t == 270) cmd(mc, "damage Tester 10 minecraft:generic");
        if (t == 280) {
            CalrarelSync.LOG.info("CALRAREL niks55 before V hp {}", mc.player.getHealth());
            NiksClient.cast(3);
        }
        if (t == 284) shot(mc, shots, "n55_v");
        if (t == 295) CalrarelSync.LOG.info("CALRAREL niks55 after V hp {} absorb {}", mc.player.getHealth(), mc.player.getAbsorptionAmount());
        if (t == 320) { cmd(mc, "tp Tester 0.5 -60 0.5 0 10"); cmd(mc, "damage Tester 8 minecraft:generic"); }
        if (t == 330) {
            CalrarelSync.LOG.info("CALRAREL niks55 cast G hp {}", mc.player.getHealth());
            NiksClient.cast(4);
        }
        // Samples health every 20 ticks between the first G cast and shortly after the second,
        // logging only when it changes.
        if (t > 330 && t < 760 && t % 20 == 0 && mc.player.getHealth() != lastHp) {
            CalrarelSync.LOG.info("CALRAREL niks55 A hp {} t={} phase={}",
                    mc.player.getHealth(), t, WardenFormClient.phaseOf(mc.player.getId()));
            lastHp = mc.player.getHealth();
        }
        if (t == 430) {
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "effect give Tester2 instant_health 1 5 true");
        }
        if (t == 450) {
            cmd(mc, "damage Tester2 12 minecraft:generic");
            CalrarelSync.LOG.info("CALRAREL niks55 damaged Tester2 ms={}", System.currentTimeMillis());
        }
        // Third-person view so the screenshot shows the player model.
        if (t == 480) { mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); shot(mc, shots, "n55_form"); }
        if (t == 700) { CalrarelSync.LOG.info("CALRAREL niks55 cast G again (leave form)"); NiksClient.cast(4); }
        if (t == 820) {
            CalrarelSync.LOG.info("CALRAREL niks55 after leaving phase={} scale={} cdG={} total={}",
                    WardenFormClient.phaseOf(mc.player.getId()), mc.player.getScale(),
                    NiksClient.cooldownLeft("g"), NiksClient.cooldownTotal("g"));
            shot(mc, shots, "n55_hud");
        }
        if (t == 840) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    private static void niks55B(Minecraft mc, java.io.File shots) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        // Passive counterpart of niks55A: it only respawns, logs health changes every 20 ticks and
        // stops at tick 1500.
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (tick % 20 == 0 && mc.player.getHealth() != lastHp) {
            CalrarelSync.LOG.info("CALRAREL niks55 B hp {} t={} pos={}", mc.player.getHealth(), tick, mc.player.position());
            lastHp = mc.player.getHealth();
        }
        if (tick == 1500) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    private static int cdT = 0, pT = 0;

    private static void conndiag(Minecraft mc, java.io.File shots) {
        cdT++;
        // pT counts only in-world ticks, so the kick comes 100 ticks after joining.
        if (mc.player != null) pT++;
        if (mc.player != null && pT == 100) {
            CalrarelSync.LOG.info("CALRAREL conndiag kicking");
            cmd(mc, "kick Tester Timed out");
        }
        Screen s = mc.gui.screen();
        // The step check makes the disconnect handling run once. From then on tick is reused as a
        // counter from that moment.
        if (s instanceof DisconnectedScreen && step == 0) {
            step = 1; tick = 0;
            CalrarelSync.LOG.info("CALRAREL conndiag disconnected screen hint={} report={}", ConnDiag.hint, ConnDiag.lastReport);
        }
        if (step == 1) {
            tick++;
            if (tick == 40) shot(mc, shots, "conndiag");
            if (tick == 60) {
                // Throwable also covers a missing or unreadable report. The game stops whether or
                // not the report was read.
                try { CalrarelSync.LOG.info("CALRAREL conndiag report:\n{}", java.nio.file.Files.readString(ConnDiag.lastReport)); }
                catch (Throwable t) { CalrarelSync.LOG.info("CALRAREL conndiag no report {}", t.toString()); }
                CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop();
            }
        }
        // cdT counts every call, even without a player, so the game still stops if the disconnect
        // screen never appears.
        if (cdT > 3000) { CalrarelSync.LOG.info("CALRAREL autotest done (timeout) screen={}", s); mc.stop(); }
    }

    private static String zhp(Minecraft mc) {
        StringBuilder sb = new StringBuilder();
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
            if (e instanceof Zombie z)
                sb.append(String.format(java.util.Locale.ROOT, "[%s hp=%.1f/%.1f armor=%d]",
                        z.getUUID().toString().substring(0, 4), z.getHealth(), z.getMaxHealth(), z.getArmorValue()));
        return sb.toString();
    }

    private static void mobev(Minecraft mc, java.io.File shots) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        int t = tick;
        if (t == 60 && mc.player.isDeadOrDying()) mc.player.respawn();
        if (t == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode survival"); cmd(mc, "time set 18000");
            cmd(mc, "gamerule spawn_mobs false"); cmd(mc, "gamerule doMobSpawning false");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "effect give Tester resistance 999 4 true");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy niks 1");
            cmd(mc, "item replace entity Tester weapon.mainhand with netherite_sword");
        }
        if (t == 120) cmd(mc, "summon zombie 0.5 -60 2.5 {NoAI:1b,PersistenceRequired:1b}");
        if (t == 200) CalrarelSync.LOG.info("CALRAREL mobev near Niks: {}", zhp(mc));
        // Turns the legacy off between the two summons, so zombie stats can be compared with and
        // without it.
        if (t == 210) { cmd(mc, "kill @e[type=zombie]"); cmd(mc, "calrarel-legacy niks 0"); }
        if (t == 220) cmd(mc, "summon zombie 0.5 -60 2.5 {NoAI:1b,PersistenceRequired:1b}");
        if (t == 300) CalrarelSync.LOG.info("CALRAREL mobev ordinary player: {}", zhp(mc));
        if (t == 310) cmd(mc, "calrarel-event start 2");
        if (t == 380) {
            CalrarelSync.LOG.info("CALRAREL mobev during event: {}", zhp(mc));
            shot(mc, shots, "mobev_event");
            cmd(mc, "calrarel-event status");
            cmd(mc, "calrarel familiar addxp Tester 25");
        }
        // The damage is attributed to Tester, so it counts as a kill by the player.
        if (t == 400) cmd(mc, "damage @e[type=zombie,limit=1,sort=nearest] 200 minecraft:player_attack by Tester");
        if (t == 420) cmd(mc, "summon zombie 0.5 -60 2.5 {NoAI:1b,PersistenceRequired:1b}");
        if (t == 470) { CalrarelSync.LOG.info("CALRAREL mobev new zombie in event: {}", zhp(mc)); cmd(mc, "calrarel-event stop"); }
        if (t == 530) CalrarelSync.LOG.info("CALRAREL mobev after event: {}", zhp(mc));
        if (t == 560) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    private static final String[] KITSP = {"sculk_mite", "whisperer", "resonator", "echo_hunter", "deep_warden",
            "bastion", "tavraks", "aurelion", "salarion", "fenaris", "morgul", "ekhorn", "brambleback", "the_entity", "fire_dragon", "dead_traveler", "peridot_scout", "skeleton_lord", "irritator", "sculken_raven", "abyssal_warden", "lantern_wraith", "elderbark_treant", "stormfeather_griffin", "moss_golem"};
    private static int kitI = 0, kitT = 0;
    private static String curFam;

    /**
     * Counts only live zombies, so killed ones add nothing to the total.
     */
    private static float zsum(Minecraft mc) {
        float s = 0;
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
            if (e instanceof Zombie z && z.isAlive()) s += z.getHealth();
        return s;
    }

    /**
     * Keeps the last match, so with several familiars of one species the one listed latest is
     * chosen. Returns null when none matches.
     */
    private static String famIdLast(String sp) {
        String last = null;
        for (com.google.gson.JsonElement el : FamiliarClient.list()) {
            var o = el.getAsJsonObject();
            if (o.has("species") && o.get("species").getAsString().equals(sp)) last = o.get("id").getAsString();
        }
        return last;
    }

    private static void famkit(Minecraft mc, java.io.File shots) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        int t = tick;
        if (t % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (t == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode creative"); cmd(mc, "time set 18000");
            cmd(mc, "gamerule spawn_mobs false");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "calrarel-legacy niks 0");
        }
        // Nothing per-species runs before tick 140. Once all species are done, the game stops on
        // the next multiple of 20.
        if (t < 140 || kitI >= KITSP.length) {
            if (kitI >= KITSP.length && t % 20 == 0) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
            return;
        }
        kitT++;
        int k = kitT;
        String sp = KITSP[kitI];
        // Per-species timeline: recall and give at k=1, list at 18, summon at 25 using the id read
        // from that list, level at 40, behavior at 56.
        if (k == 1) {
            FamiliarClient.request("recall", null, null);
            cmd(mc, "kill @e[type=zombie]");
            cmd(mc, "calrarel familiar give Tester " + sp);
        }
        if (k == 18) FamiliarClient.request("list", null, null);
        if (k == 25) {
            curFam = famIdLast(sp);
            if (curFam != null) FamiliarClient.request("summon", curFam, null);
            else CalrarelSync.LOG.info("CALRAREL famkit {} no id", sp);
        }
        if (k == 40) cmd(mc, "calrarel familiar setlevel Tester 30");
        if (k == 56 && curFam != null) FamiliarClient.request("behavior", curFam, 0);
        // Runs three ability slots per species, 50 ticks apart at k = 70, 120 and 170. Each slot
        // resets zombies at base, casts at base+12 and measures at base+45, so slot 2 finishes at
        // k=215, before the species advances at k=222.
        for (int slot = 0; slot < 3; slot++) {
            int base = 70 + slot * 50;
            if (k == base) {
                cmd(mc, "kill @e[type=zombie]");
                for (int i = 0; i < 3; i++)
                    cmd(mc, "summon zombie " + (-1.5 + i * 1.5) + " -60 4.5 {NoAI:1b,PersistenceRequired:1b,Health:200f,attributes:[{id:\"minecraft:max_health\",base:200}]}");
            }
            if (k == base + 12) {
                CalrarelSync.LOG.info("CALRAREL famkit {} slot{} before {}", sp, slot, zsum(mc));
                FamiliarClient.request("cast", null, slot);
            }
            if (k == base + 45) {
                CalrarelSync.LOG.info("CALRAREL famkit {} slot{} after {} ownerAbs={}", sp, slot, zsum(mc), mc.player.getAbsorptionAmount());
            }
        }
        // Front camera for these three species only, 16 ticks before their screenshot. First
        // person is restored right after the screenshot.
        if (k == 160 && (sp.equals("aurelion") || sp.equals("stormfeather_griffin") || sp.equals("salarion"))) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (k == 176 && (sp.equals("aurelion") || sp.equals("stormfeather_griffin") || sp.equals("salarion"))) {
            shot(mc, shots, "famkit_" + sp);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // Each species takes 222 ticks, so the 25 entries need about 5550 ticks after the start at
        // tick 140.
        if (k == 222) { kitI++; kitT = 0; }
    }

}
