/*
 * Drives the Niks owner powers end to end through the Launcher. Each test writes fresh config
 * files into its own temporary game directory, starts a server with Steve, then issues commands,
 * key presses, ticks and damage. It checks health, effects, attribute modifiers, recorded sounds
 * and output text. start must be the first call in every test, because it sets the field l that
 * the zombie helper and the AfterEach stop rely on.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Niks powers and the Warden form, started from the owner's keys, events and commands through the launcher. */
class NiksTest {
    /**
     * JUnit gives each test its own empty directory, so config and state files never carry over
     * between tests.
     */
    @TempDir Path dir;
    Launcher l;

    /** Starts with the Niks owner named in config/calrarel-niks.json, cooldowns cleared and the powers awakened. */
    private Launcher start(String owner, String extra) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // other players join without the mod's client
        Files.writeString(dir.resolve("config/calrarel-sync.json"), "{\"client_version_check\":false}");
        Files.writeString(dir.resolve("config/calrarel-admins.json"), "{\"require_client_mod\":false,\"admins\":[]}");
        // extra is spliced in just before the closing brace, so a non-empty value must begin with
        // a comma, e.g. ",\"refusal_seconds\":1".
        Files.writeString(dir.resolve("config/calrarel-niks.json"), "{\"owner_name\":\"" + owner + "\",\"owner_uuid\":\"\"" + extra + "}");
        l = Launcher.start(dir, "Steve");
        l.run("/niks reset");
        l.run("/calrarel-legacy niks 1");
        return l;
    }

    @AfterEach
    void stop() {
        // l is still null when start failed before Launcher.start returned, and the guard keeps a
        // NullPointerException from hiding that first failure.
        if (l != null) l.stop();
    }

    /**
     * Adds a fresh zombie at height 0 in Steve's level. A zombie starts with 20 health, which the
     * damage checks subtract from.
     */
    private Zombie zombie(double x, double z) {
        ServerLevel level = l.player().level();
        Zombie zb = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED);
        zb.snapTo(x, 0, z, 0, 0);
        level.addFreshEntity(zb);
        return zb;
    }

    @Test
    void heartPulseHealsShieldsAndCleansesPlayersInReach() throws Exception {
        start("Steve", "");
        l.run("join Alex");
        ServerPlayer alex = l.player("Alex");
        l.run("tick 45");
        alex.setHealth(10f);
        alex.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.POISON, 200, 0));
        // The count of 2 in the message shows the pulse reaches the owner as well as Alex.
        String out = l.run("key key.calrarel_sync.niks_v");
        assertTrue(out.contains("исцелено игроков — 2"), out);
        // From 10 health the pulse brings Alex to 18, so it restores 8 health.
        assertEquals(18f, alex.getHealth());
        assertTrue(alex.hasEffect(MobEffects.ABSORPTION));
        // The absorption it grants lasts exactly 200 ticks.
        assertEquals(200, alex.getEffect(MobEffects.ABSORPTION).getDuration());
        assertTrue(alex.getAbsorptionAmount() > 0);
        assertFalse(alex.hasEffect(MobEffects.POISON));
        // the cooldown is on: a second press is refused with the time left
        assertTrue(l.run("key key.calrarel_sync.niks_v").contains("Ещё 35 с до готовности"));
    }

    @Test
    void refusalOfDeathKeepsTheOwnerAliveOnceThenProtects() throws Exception {
        // refusal_seconds of 1 shortens the protection window to one second, so the test can wait
        // it out with a short sleep.
        start("Steve", ",\"refusal_seconds\":1");
        l.run("tick 45");
        ServerPlayer p = l.player();
        ServerLevel level = p.level();
        // 1000 damage is far above any player's health, so only the refusal can keep Steve alive.
        p.hurtServer(level, level.damageSources().generic(), 1000f);
        // Health and the message are checked only after this tick, which is when the refusal's
        // result and its chat line appear.
        String out = l.run("tick");
        assertTrue(p.isAlive());
        assertEquals(12f, p.getHealth());
        assertTrue(out.contains("Скалк отказал смерти — 1 с защиты"), out);
        assertTrue(NiksClient.left("refusal_active") > 0);
        // The used refusal is written to the state file under a "refusal" key.
        assertTrue(Files.readString(dir.resolve("config/calrarel-niks-state.json")).contains("\"refusal\":"));
        // protected while it lasts (past the vanilla 20 ticks of hurt immunity)
        l.run("tick 20");
        // A hit 20 ticks later falls outside vanilla hurt immunity, so health staying at 12 shows
        // the refusal absorbed it.
        p.hurtServer(level, level.damageSources().generic(), 5f);
        assertEquals(12f, p.getHealth());
        // the HUD line shows the active protection
        assertTrue(l.run("hud").contains("♥ Отказ от смерти · АКТИВЕН"));
        // The test waits in real time, 100 ms past the one-second window, before the next fatal
        // blow.
        Thread.sleep(1100);
        // These 20 ticks end the hurt immunity left by the 5-damage hit, so the fatal blow below
        // is not ignored.
        l.run("tick 20");
        // once only: the next fatal blow within refusal_cooldown kills
        p.hurtServer(level, level.damageSources().generic(), 1000f);
        assertFalse(p.isAlive());
    }

    @Test
    void refusalIsOffWhenSwitchedOffOrForOthers() throws Exception {
        // death_refusal false turns refusal off even for the owner Steve, while Alex, who is not
        // the owner, dies in either case.
        start("Steve", ",\"death_refusal\":false");
        l.run("join Alex");
        ServerPlayer alex = l.player("Alex");
        alex.hurtServer(alex.level(), alex.level().damageSources().generic(), 1000f);
        assertFalse(alex.isAlive());
        ServerPlayer p = l.player();
        p.hurtServer(p.level(), p.level().damageSources().generic(), 1000f);
        assertFalse(p.isAlive());
    }

    @Test
    void deepDashMovesHitsAndGivesResistance() throws Exception {
        start("Steve", "");
        l.run("tick 45");
        Zombie zb = zombie(0.5, 4);
        // The dash's output carries a client message whose key is "n_step".
        String out = l.run("key key.calrarel_sync.niks_c");
        ServerPlayer p = l.player();
        assertTrue(out.contains("\"k\":\"n_step\""), out);
        // The dash ends with Steve at z 9.0, and the zombie standing at z 4 on the way loses 6
        // health, from 20 to 14.
        assertEquals(9.0, p.getZ(), 0.01);
        assertEquals(14f, zb.getHealth());
        assertTrue(p.hasEffect(MobEffects.RESISTANCE));
        // Resistance from the dash lasts 40 ticks.
        assertEquals(40, p.getEffect(MobEffects.RESISTANCE).getDuration());
    }

    @Test
    void wardenFormAppliesItsBonusesHealsAndRemovesThemOnExit() throws Exception {
        start("Steve", "");
        l.run("join Alex");
        ServerPlayer p = l.player(), alex = l.player("Alex");
        p.setDeltaMovement(new net.minecraft.world.phys.Vec3(0, -0.5, 0));
        l.run("tick 45");
        String out = l.run("key key.calrarel_sync.niks_g");
        assertTrue(out.contains("\"ph\":\"dig\""), out);
        // 110 ticks carry the form past its "dig" entry phase, after which the aura message is
        // printed.
        out = l.run("tick 110");
        assertTrue(out.contains("Форма Вардена: игроки в радиусе 50 блоков исцеляются"), out);
        // The form's speed and size bonuses are attribute modifiers under these ids, so entering
        // and leaving are checked by id.
        Identifier speed = Identifier.fromNamespaceAndPath("calrarel_sync", "niks_form_speed");
        Identifier scale = Identifier.fromNamespaceAndPath("calrarel_sync", "niks_form_scale");
        assertTrue(p.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(speed));
        assertTrue(p.getAttribute(Attributes.SCALE).hasModifier(scale));
        assertTrue(p.hasEffect(MobEffects.STRENGTH));
        assertTrue(p.hasEffect(MobEffects.RESISTANCE));

        // the aura heals an injured player every form_heal_interval_ticks
        alex.setHealth(10f);
        // Clearing Alex's recorded sounds makes the heartbeat count below cover only the next 40
        // ticks.
        alex.sounds.clear();
        l.run("tick 40");
        // One aura heal in 40 ticks takes Alex from 10 to 12.
        assertEquals(12f, alex.getHealth());
        // while the form walks, those near hear its heartbeat every 40 ticks
        assertEquals(1, alex.sounds.stream().filter(s -> s.contains("heartbeat") && s.contains("vol 1.00")).count());

        // abilities hit ×form_ability_power in the form: Echo Cleave 9 × 1.25
        Zombie zb = zombie(0.5, 4);
        l.run("key key.calrarel_sync.niks_z");
        // 9 × 1.25 = 11.25, leaving 20 − 11.25 = 8.75 health.
        assertEquals(20f - 11.25f, zb.getHealth(), 0.01);

        l.run("key key.calrarel_sync.niks_g");
        // After the second G press, 50 ticks let the exit run to the "off" phase, when all bonuses
        // are gone.
        out = l.run("tick 50");
        assertTrue(out.contains("\"ph\":\"off\""), out);
        assertFalse(p.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(speed));
        assertFalse(p.getAttribute(Attributes.SCALE).hasModifier(scale));
        assertFalse(p.hasEffect(MobEffects.STRENGTH));
        assertFalse(p.hasEffect(MobEffects.RESISTANCE));
        // The pattern accepts a "g" value from 119000 to 120000 followed by a word boundary, so up
        // to a second of the 120 s may already have run.
        assertTrue(out.matches("(?s).*\"g\":1(19\\d{3}|20000)\\b.*"), out); // the form's 120 s cooldown has started
    }

    @Test
    void ownerJoinSendsHeartbeatToOthersAndHeartbeatPassivePlays() throws Exception {
        // Alex is the owner here, so Steve is the bystander who hears the heartbeats.
        start("Alex", "");
        l.run("tick");
        l.run("join Alex");
        String out = l.run("tick 10");
        ServerPlayer steve = l.player(), alex = l.player("Alex");
        assertTrue(out.contains("Первый Носитель Alex вернулся в CALRAREL"), out);
        assertTrue(steve.connection.sent.stream().anyMatch(x -> x instanceof ClientboundSoundPacket s
                && s.sound().value().toString().contains("warden_heartbeat")));
        // Alex, the one joining, is sent no sound packet at all.
        assertFalse(alex.connection.sent.stream().anyMatch(x -> x instanceof ClientboundSoundPacket));

        // heartbeat every heartbeat_interval_ticks (30), heard to heartbeat_range (32 blocks = volume 2)
        steve.sounds.clear();
        l.run("tick 60");
        // 60 ticks at one beat per 30 give exactly two beats.
        assertEquals(2, steve.sounds.stream().filter(s -> s.contains("warden_heartbeat") && s.contains("vol 2.00")).count());
        // below heartbeat_fast_below_health it quickens to every 14 ticks
        alex.setHealth(4f);
        steve.sounds.clear();
        l.run("tick 56");
        // 56 ticks at one beat per 14 give exactly four beats.
        assertEquals(4, steve.sounds.stream().filter(s -> s.contains("warden_heartbeat")).count());
    }

    @Test
    void soulAbsorptionHealsTheOwner() throws Exception {
        start("Steve", "");
        l.run("tick 45");
        ServerPlayer p = l.player();
        p.setHealth(10f);
        Zombie zb = zombie(3, 3);
        // The player-attack source credits the kill to Steve, and on the next tick the soul heals
        // him by 2, from 10 to 12.
        zb.hurtServer(p.level(), p.level().damageSources().playerAttack(p), 1000f);
        l.run("tick");
        assertEquals(12f, p.getHealth());
    }

    @Test
    void hudSwitchShowsAndHidesTheRefusalLine() throws Exception {
        start("Steve", "");
        l.run("tick 45");
        // LegacyHud.cfg is static and outlives earlier tests, so it is forced visible first to
        // make the toggle's direction certain.
        LegacyHud.cfg.visible = true;
        assertTrue(l.run("hud").contains("♥ Отказ от смерти · готов"));
        l.run("key key.calrarel_sync.niks_hud");
        assertFalse(LegacyHud.cfg.visible);
        Thread.sleep(250); // the line fades out over 200 ms
        assertFalse(l.run("hud").contains("Отказ от смерти ·"));
        // the screen's switch reads and flips the same value
        l.run("key key.calrarel_sync.niks_screen");
        String screen = l.run("screen");
        int i = screen.indexOf("\"Панель на экране\" @");
        // Skipping 20 characters passes the quoted label and " @" to reach the "x,y" pair. The
        // click then lands 2 pixels below that y.
        String[] xy = screen.substring(i + 20).split("\\s")[0].split(",");
        l.run("click " + xy[0] + " " + (Integer.parseInt(xy[1]) + 2));
        assertTrue(LegacyHud.cfg.visible);
    }

    @Test
    void castGatesOwnerAndAwakening() throws Exception {
        start("Steve", "");
        l.run("tick 45");
        // niks 0 puts the powers back to sleep, so V is refused with the awakening message.
        l.run("/calrarel-legacy niks 0");
        assertTrue(l.run("key key.calrarel_sync.niks_v").contains("Силы спят до Церемонии Насыщения."));
        l.run("/calrarel-legacy niks 1");
        // another player's cast payload is ignored: nothing is healed or charged
        l.run("join Alex");
        ServerPlayer alex = l.player("Alex");
        alex.setHealth(10f);
        // Calls the server's cast handler directly as Alex, as his client would. Health staying at
        // 10 shows a non-owner's cast does nothing.
        NiksServer.cast(l.server(), alex, "v");
        assertEquals(10f, alex.getHealth());
    }
}
