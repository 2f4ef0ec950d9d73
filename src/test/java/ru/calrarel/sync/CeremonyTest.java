/*
 * Drives the saturation ceremony and the legacy ability bar through the /calrarel-legacy ceremony
 * commands, the admin panel's JSON and advancing ticks. Each test checks the server phase in
 * CeremonyServer, the client phase in CeremonyClient, the stored results in LegacyStore and the
 * HUD text. Timing runs as awakening for 200 ticks, then each participant's saturation with its
 * grant, then the finale and a return to idle. One launched server serves every test, and clear()
 * puts the ceremony back to idle after each one so no result or granted legacy leaks into the
 * next.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;
import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** «Церемония Насыщения» and the legacy ability bar. */
class CeremonyTest {
    private static Launcher l;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("cer");
        Files.createDirectories(dir.resolve("config"));
        // A player without the mod's client may join (to be a non-admin and a second participant).
        Files.writeString(dir.resolve("config/calrarel-sync.json"), "{\"client_version_check\": false}");
        // No admins are listed; Steve, the host player, still runs the ceremony commands while the
        // joined Bob is refused.
        Files.writeString(dir.resolve("config/calrarel-admins.json"), "{\"require_client_mod\": false, \"admins\": []}");
        l = Launcher.start(dir, "Steve");
    }

    @AfterAll
    static void stop() { l.stop(); }

    @AfterEach
    void clear() {
        l.run("/calrarel-legacy ceremony cancel");
        l.run("/calrarel-legacy revoke Steve");
        LegacyStore.data.ceremony = new LegacyStore.Ceremony();
        LegacyStore.data.niksAwakened = false;
        l.run("tick");
    }

    private static String cmd(String ceremonyOp) { return l.run("/calrarel-legacy ceremony " + ceremonyOp); }

    /** What the admin panel (CeremonyAdminScreen) sends; the answer comes back as cer_admin. */
    private static String panel(String json) {
        // Sends the JSON from the client as the panel would. The tick delivers it and returns the
        // output holding the cer_admin reply.
        LegacyClient.send(JsonParser.parseString(json).getAsJsonObject());
        return l.run("tick");
    }

    /** Center on Steve, only the given participants (the default order holds placeholders). */
    private static void setUp(String... adds) {
        assertTrue(cmd("center").contains("Центр церемонии"));
        // Removes the seven placeholder participants. The panel test, which skips this step,
        // relies on PlayerOne still being listed.
        for (String n : new String[]{"One", "Two", "Three", "Four", "Five", "Six", "Seven"}) cmd("remove Player" + n);
        // Each entry is "nick character", for example "Steve vir".
        for (String a : adds) assertTrue(cmd("add " + a).contains("добавлен в список участников"), a);
    }

    @Test
    void ceremonyRunsFromAwakeningThroughSaturationToGrantAndFinale() {
        ServerPlayer steve = l.player();
        setUp("Steve vir");
        assertTrue(cmd("start").contains("Церемония начата. Участники: Steve"));
        l.run("tick 100");
        assertEquals("awaken", CeremonyClient.phase);
        assertTrue(l.run("hud").contains("Пробуждение Наследия"));

        // 100 + 150 = 250 ticks, past the 200-tick awakening, so Steve's saturation has begun.
        l.run("tick 150");   // awaken is 200 ticks, then Steve's saturation
        assertEquals("sat", CeremonyClient.phase);
        assertEquals(steve.getId(), CeremonyClient.who);
        assertTrue(steve.entityTags().contains(CeremonyServer.TAG));
        assertTrue(steve.isNoGravity());
        assertNotNull(CeremonyHooks.pose(steve.getId()));
        float hp = steve.getHealth();
        // During saturation damage is refused and health stays the same.
        assertFalse(steve.hurtServer(steve.level(), steve.damageSources().magic(), 5f));
        assertEquals(hp, steve.getHealth());
        assertTrue(cmd("status").contains("этап насыщение · Steve"));

        // 510 ticks in total bring the grant of vir to Steve.
        String grant = l.run("tick 260");
        assertTrue(grant.contains("Древняя магия вновь подчиняется твоей воле"), grant);
        assertEquals("vir", LegacyStore.get(steve.getUUID()).chr);
        assertTrue(LegacyStore.get(steve.getUUID()).grant.startsWith("ceremony:"));
        // The ability bar shows full energy, 100 of 100, right after the grant.
        assertTrue(l.run("hud").contains("⚡ 100 / 100"));

        // At 610 ticks the finale is running and Steve's ceremony tag and no-gravity have been
        // cleared.
        l.run("tick 100");
        assertEquals("finale", CeremonyClient.phase);
        assertFalse(steve.entityTags().contains(CeremonyServer.TAG));
        assertFalse(steve.isNoGravity());
        assertTrue(l.run("tick 160").contains("ШЕСТЬ ИСТОРИЙ. ШЕСТЬ СУДЕБ. ОДИН МИР."));
        l.run("tick 200");
        assertEquals("idle", CeremonyClient.phase);
        assertEquals("done", LegacyStore.data.ceremony.result.get("Steve"));
        assertEquals("idle", LegacyStore.data.ceremony.status);
        assertTrue(cmd("status").contains("Церемония: не идёт."));
    }

    @Test
    void aParticipantAddedInOtherLetterCaseIsSaturatedOnceThenTheFinaleFollows() {
        setUp("steve vir");
        // The nick "steve" in lower case still matches the online Steve, who is saturated once;
        // the ceremony does not wait for a second pass.
        assertTrue(cmd("start").contains("Участники: steve"));
        l.run("tick 510");
        assertEquals("vir", LegacyStore.get(l.player().getUUID()).chr);
        l.run("tick 100");
        assertEquals("finale", CeremonyServer.phase);
    }

    @Test
    void adminPanelForcedStartGoesOnWithoutTheAbsentAndAwakensNiks() {
        assertTrue(panel("{\"a\":\"cer\",\"op\":\"center\"}").contains("Центр церемонии"));
        panel("{\"a\":\"cer\",\"op\":\"add\",\"nick\":\"Steve\",\"char\":\"niks\"}");
        // PlayerOne is listed but offline, so a start without force is refused and the phase stays
        // idle.
        assertTrue(panel("{\"a\":\"cer\",\"op\":\"start\"}").contains("НЕ ЗАПУЩЕНО"));
        assertEquals("idle", CeremonyServer.phase);
        // A forced start marks the missing participant absent and goes on with Steve.
        assertTrue(panel("{\"a\":\"cer\",\"op\":\"start\",\"force\":true}").contains("Без: PlayerOne"));
        assertEquals("absent", LegacyStore.data.ceremony.result.get("PlayerOne"));
        l.run("tick 520");
        assertTrue(LegacyStore.data.niksAwakened);
        assertEquals("done", LegacyStore.data.ceremony.result.get("Steve"));
        // Choosing niks sets the awakening flag instead of storing a legacy for Steve.
        assertNull(LegacyStore.get(l.player().getUUID()));
    }

    @Test
    void pauseHoldsTheSceneSkipAndLeavingMoveOnAndResumeTakesTheRest() {
        l.run("join Alex");
        setUp("Steve vir", "Alex bard");
        cmd("start");
        l.run("tick 250");
        assertTrue(cmd("pause").contains("на паузе"));
        // While paused, the phase counter pt must not move over 40 ticks.
        int pt = CeremonyServer.pt;
        l.run("tick 40");
        assertEquals(pt, CeremonyServer.pt);
        assertTrue(CeremonyClient.paused);
        assertTrue(l.player().entityTags().contains(CeremonyServer.TAG));
        assertTrue(cmd("resume").contains("продолжается"));

        // Skipping Steve ends his saturation without a grant and moves on to Alex.
        assertTrue(l.run("/calrarel-legacy ceremony skip").contains("Steve пропущен администратором"));
        assertEquals("skipped", LegacyStore.data.ceremony.result.get("Steve"));
        assertEquals("Alex", CeremonyServer.curNick);
        assertFalse(l.player().entityTags().contains(CeremonyServer.TAG));
        assertNull(LegacyStore.get(l.player().getUUID()));

        // Alex leaving mid-saturation marks him interrupted, and with no one left the ceremony
        // goes to the finale.
        assertTrue(l.run("leave Alex").contains("Alex покинул сервер"));
        assertEquals("interrupted", LegacyStore.data.ceremony.result.get("Alex"));
        assertEquals("finale", CeremonyServer.phase);
        l.run("tick 360");
        assertEquals("interrupted", LegacyStore.data.ceremony.status);
        l.run("join Alex");
        // After Alex rejoins, resume continues from him, and 420 ticks are enough for his bard
        // grant.
        assertTrue(cmd("resume").contains("продолжена с участника Alex"));
        l.run("tick 420");
        assertEquals("bard", LegacyStore.get(l.player("Alex").getUUID()).chr);
        // clear() revokes only Steve, so Alex's legacy is removed here and he leaves.
        l.run("/calrarel-legacy revoke Alex");
        l.run("leave Alex");
    }

    @Test
    void testGrantAndTestAnimationOnOneself() {
        // A test grant gives vir at level 30 and is marked test.
        assertTrue(cmd("test_grant vir").contains("Тест: у тебя способности «Вир» — уровень 30"));
        assertTrue(LegacyStore.get(l.player().getUUID()).test);
        assertTrue(cmd("test_grant nobody").contains("Выбери персонажа."));

        assertTrue(cmd("test_anim vir").contains("Анимация «Вир» на тебе — без награды"));
        assertTrue(cmd("status").contains("повтор анимации"));
        cmd("pause");
        cmd("resume");   // a replay leaves the stored status as it was
        assertEquals("idle", LegacyStore.data.ceremony.status);
        l.run("tick 150");
        assertEquals("sat", CeremonyClient.phase);
        // The replay runs the saturation scene with the replay flag set.
        assertTrue(CeremonyClient.replay);
        l.run("tick 270");
        assertEquals("idle", CeremonyClient.phase);
        assertFalse(l.player().entityTags().contains(CeremonyServer.TAG));
        // The replay grants nothing new; the legacy keeps its test grant.
        assertEquals("test", LegacyStore.get(l.player().getUUID()).grant);
        assertTrue(cmd("test_revoke").contains("Тестовые способности сняты."));
    }

    @Test
    void legacyHudDrawsTheAbilityBarOnlyWithALegacyAndWhileShown() {
        assertFalse(l.run("hud").contains("⚡"));
        cmd("test_grant vir");
        l.run("tick");
        String hud = l.run("hud");
        assertTrue(hud.contains("\"ВИР\""), hud);
        assertTrue(hud.contains("\"Z\"") && hud.contains("\"V\""), hud);
        // The level-30 test legacy shows 130 energy, against 100 right after a ceremony grant.
        assertTrue(hud.contains("⚡ 130 / 130"), hud);
        NiksClient.toggleHud();   // the H key / NiksScreen switch
        assertFalse(l.run("hud").contains("\"ВИР\""));
        NiksClient.toggleHud();
        assertTrue(l.run("hud").contains("\"ВИР\""));
    }

    @Test
    void refusals() {
        // Start is refused until a center is set.
        assertTrue(cmd("start").contains("Сначала назначь центр церемонии"));
        assertTrue(cmd("skip").contains("Сейчас никто не проходит насыщение."));
        assertTrue(cmd("frobnicate").contains("Неизвестная команда."));
        l.run("join Bob");
        assertTrue(l.run("as Bob /calrarel-legacy ceremony start").contains("Unknown or incomplete command"));
        // Bob's refused start leaves the ceremony idle.
        assertEquals("idle", CeremonyServer.phase);
        l.run("leave Bob");
    }
}
