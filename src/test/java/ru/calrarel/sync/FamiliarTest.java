/*
 * Drives a whole server through Launcher, with the local player's scripted client and two more
 * joined players, to check familiars end to end. It covers granting, the menu tab, the summon
 * limit, behaviour modes, paid level-ups, kit keys, death and respawn, site sync, config reload
 * and admin commands, then the legacy ult combo and fusion. All tests share one server and the
 * local player's collection. The after-each hook empties that collection, removes stray mobs and
 * revokes legacy characters, so each test starts clean. The method order puts the drop-card test
 * first and the two wall-clock legacy tests last.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadWire;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.*;

/** Familiars, Springtrap, kits, legacy actives, ult combo and fusion. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FamiliarTest {
    /**
     * Shared harness for every test, started once in start and stopped in stop.
     */
    private static Launcher l;
    /**
     * The local player's UUID, the key for every FamiliarStore and FamiliarServer lookup here.
     */
    private static UUID steve;

    @BeforeAll
    static void start() throws Exception {
        // A fresh temporary game directory gets its config files before the server starts. The
        // client version check and the client-mod requirement are switched off, and the admin list
        // is left empty.
        Path dir = Files.createTempDirectory("fam");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/calrarel-sync.json"), "{\"client_version_check\": false}");
        Files.writeString(dir.resolve("config/calrarel-admins.json"), "{\"require_client_mod\": false, \"admins\": []}");
        l = Launcher.start(dir, "Steve");
        steve = l.player().getUUID();
        for (String n : List.of("Bob", "Carl")) l.run("join " + n);
        l.player("Bob").snapTo(-6, 0, -6, 0, 0);   // behind Steve, who looks along +Z
        // Mirrors the first joined player on the other side, also behind the local player.
        l.player("Carl").snapTo(6, 0, -6, 0, 0);
    }

    @AfterAll
    static void stop() { l.stop(); }

    @AfterEach
    void clear() {
        // Despawning the familiars and clearing the stored list leaves the next test with no
        // familiars out and an empty collection.
        FamiliarServer.despawn(steve, false);
        FamiliarStore.player(steve).list.clear();
        // Discards only non-familiar mobs within 64 blocks of the origin. That covers every zombie
        // the tests spawn a few blocks out.
        for (Mob m : me().level().getEntitiesOfClass(Mob.class, new AABB(-64, -64, -64, 64, 64, 64), m -> !(m instanceof FamiliarEntity)))
            m.discard();
        // Revokes the legacy characters that the last two tests grant to all three players.
        for (String n : List.of("Steve", "Bob", "Carl")) l.run("/calrarel-legacy revoke " + n);
        // Health goes back to 20 in case a test hurt the local player.
        me().setHealth(20);
        l.run("tick");
    }

    // ── helpers: the local player's client sends the menu ops and keys; 700 ms apart, as the server asks ──
    private static ServerPlayer me() { return l.player(); }
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new IllegalStateException(e); } }
    /**
     * Waits 720 ms, just over the spacing, sends the op through the local client, and returns one
     * tick's output, which is where the server's reply appears.
     */
    private static String fam(String op, String id, Integer mode) { sleep(720); FamiliarClient.request(op, id, mode); return l.run("tick"); }
    /**
     * The slot picks the key name, so slot 0 presses key.calrarel_sync.fam_cast_0.
     */
    private static String key(int slot) { sleep(720); return l.run("key key.calrarel_sync.fam_cast_" + slot); }
    /**
     * Grants through the in-game admin command; the output carries the grant reply and any
     * drop-card payload.
     */
    private static String give(String species) { return l.run("/calrarel familiar give Steve " + species); }
    /**
     * If the species is already owned, give is refused and the record that already exists is
     * summoned.
     */
    private static String summon(String species) { give(species); return fam("summon", id(species), null); }
    /**
     * Returns the first stored record of that species, or null. Tests read level, xp, kills and
     * timers from it, and sometimes write timers into it directly.
     */
    private static FamiliarStore.Fam rec(String species) {
        return FamiliarStore.player(steve).list.stream().filter(f -> f.species.equals(species)).findFirst().orElse(null);
    }
    /**
     * Throws NullPointerException when the species is not owned, since rec then returns null.
     */
    private static String id(String species) { return rec(species).id; }
    /**
     * Returns the spawned entity of that species among the player's active familiars, or null if
     * none is out.
     */
    private static FamiliarEntity live(String species) {
        return FamiliarServer.activeOf(steve).stream().filter(e -> e.speciesId.equals(species)).findFirst().orElse(null);
    }
    /**
     * Spawns a zombie at height 0 at the given x and z, or returns null if the level refused it.
     * The local player looks along +Z, so zombie(0, 4) stands straight ahead.
     */
    private static Mob zombie(double x, double z) {
        Mob m = EntityTypes.ZOMBIE.create(me().level(), null);
        m.snapTo(x, 0, z);
        return me().level().addFreshEntity(m) ? m : null;
    }
    /** A command from the server console; its answers and what the players got. */
    private static String console(String cmd) {
        // Runs the command as the server's own source, so no in-game permission applies. The
        // source's collected replies are followed by one tick's output, which holds what players
        // received.
        var src = l.server().createCommandSourceStack();
        l.server().getCommands().performPrefixedCommand(src, cmd);
        return String.join("\n", src.output) + "\n" + l.run("tick");
    }
    /** Clicks the first text drawn with this label on the open screen. */
    private static String click(String screen, String label) {
        // The screen dump lists each text as "label" @x,y. The click lands 3 pixels right and down
        // from that point, so "ПРИЗВАТЬ" @100,40 is clicked at 103,43.
        Matcher m = Pattern.compile("\"" + Pattern.quote(label) + "\" @(\\d+),(\\d+)").matcher(screen);
        assertTrue(m.find(), label + " not on screen:\n" + screen);
        return l.run("click " + (Integer.parseInt(m.group(1)) + 3) + " " + (Integer.parseInt(m.group(2)) + 3));
    }
    /** Ticks until the next familiar sync with the site has been answered. */
    private static String sync() {
        // Counts the sync requests the site has seen so far. It then ticks in steps of 20 until
        // the count grows, giving up silently after 40 steps (800 ticks). A last tick lets the
        // reply's effects reach the players.
        int n = l.site().requests("ingame_familiars.php", "sync").size();
        String out = "";
        for (int i = 0; i < 40 && l.site().requests("ingame_familiars.php", "sync").size() == n; i++) out += l.run("tick 20");
        return out + l.run("tick");
    }
    /**
     * The body of the latest sync request, in which the tests look for ack and progress entries.
     */
    private static JsonObject lastSync() { return l.site().requests("ingame_familiars.php", "sync").getLast().request(); }
    /** A legacy key press ({"a":"cast"}) from that player's client. */
    private static String cast(String name, int slot) {
        sleep(300);
        JsonObject o = JsonParser.parseString("{\"a\":\"cast\",\"slot\":" + slot + "}").getAsJsonObject();
        // The local player casts through its own client. The other players' packets are encoded
        // with the serverbound registry and handed to the server's receiver as if their clients
        // had sent them.
        if (name.equals("Steve")) LegacyClient.send(o);
        else ServerPlayNetworking.receive(l.player(name), LegacyNet.Act.TYPE.id(),
                PayloadWire.encode(PayloadTypeRegistry.serverboundPlay(), new LegacyNet.Act(o.toString())));
        return l.run("tick");
    }

    @Test
    @Order(1)
    void grantShowsTheDropCardAndPanelOrTestCasesOpenInTheWorld() {
        String out = give("aurelion");
        // Giving sends a fam_drop payload. The HUD is drawn twice, 700 ms apart, and only the
        // second dump is expected to show the card.
        assertTrue(out.contains("\"type\":\"fam_drop\",\"name\":\"Аурелион\""), out);
        l.run("hud");
        sleep(700);
        String hud = l.run("hud");
        assertTrue(hud.contains("CALRAREL · НОВЫЙ ФАМИЛЬЯР") && hud.contains("\"Аурелион\""), hud);

        // Giving from the admin panel answers with a case_world payload rather than the drop card,
        // and still stores the record.
        AdminClient.request("{\"action\":\"fam_give\",\"target\":\"Steve\",\"value\":\"salarion\"}");
        out = l.run("tick");
        assertTrue(out.contains("\"type\":\"case_world\"") && out.contains("\"label\":\"Саларион\""), out);
        assertNotNull(rec("salarion"));
        out = l.run("/calrarel familiar drop-test 4");
        assertTrue(out.contains("Тест анимации кейса") && out.contains("\"type\":\"case_world\""), out);
        // drop-test only plays the case animation, so the collection still holds just the two
        // familiars granted above.
        assertEquals(2, FamiliarStore.peek(steve).list.size());
    }

    @Test
    void menuTabListsTheCollectionAndItsButtonsSummonAndRecall() {
        give("morgul");
        l.run("key key.calrarel_sync.menu");
        click(l.run("screen"), "Фамильяры");
        String tab = l.run("screen");
        assertTrue(tab.contains("\"Моргул\"") && tab.contains("Уровень 1 / 30") && tab.contains("Здоровье"), tab);
        // Each button click waits 720 ms first, for the same spacing as fam.
        sleep(720);
        String out = click(tab, "ПРИЗВАТЬ");
        assertTrue(out.contains("\"type\":\"fam_ent\"") && out.contains("Моргул призван."), out);
        FamiliarEntity e = live("morgul");
        // The client's INFO map is keyed by entity id and filled when the fam_ent payload arrives;
        // recall must remove that entry again.
        assertEquals("morgul", FamiliarClient.INFO.get(e.getId()).species);
        sleep(720);
        out = click(l.run("screen"), "ОТОЗВАТЬ");
        assertTrue(out.contains("Фамильяр отозван.") && out.contains("\"type\":\"fam_gone\""), out);
        assertNull(live("morgul"));
        assertFalse(FamiliarClient.INFO.containsKey(e.getId()));
        l.run("press 256");
    }

    @Test
    void threeMayBeOutAtOnceAndRecallWithoutIdTakesThemAll() {
        // Three familiars fill the limit, so the fourth summon is refused.
        for (String s : List.of("bastion", "tavraks", "morgul")) assertTrue(summon(s).contains("призван."));
        give("fenaris");
        assertTrue(fam("summon", id("fenaris"), null).contains("Уже призвано 3 фамильяра — сначала отзови одного."));
        // Sent without the 720 ms wait, the recall is refused as too fast, which is why fam always
        // sleeps first.
        FamiliarClient.request("recall", null, null);
        assertTrue(l.run("tick").contains("Не так быстро."));
        assertTrue(fam("recall", null, null).contains("Фамильяры отозваны."));
        // A recall with no id empties both the active set and FamiliarServer.wanted over the
        // stored collection.
        assertTrue(FamiliarServer.activeOf(steve).isEmpty() && FamiliarServer.wanted(FamiliarStore.peek(steve)).isEmpty());
    }

    @Test
    void behaviourModeIsStoredAndSentToClientsOutOfRangeIgnored() {
        summon("tavraks");
        String out = fam("behavior", id("tavraks"), 2);
        // The replies pair mode 2 with Attack and mode 0 with Follow, and the mode is also pushed
        // to clients as "behavior".
        assertTrue(out.contains("Поведение: Атаковать.") && out.contains("\"behavior\":2"), out);
        live("tavraks").setTarget(zombie(3, 0));
        assertTrue(fam("behavior", id("tavraks"), 0).contains("Поведение: Следовать."));
        // Switching to Follow clears a target that was set by hand.
        assertNull(live("tavraks").getTarget());
        // Mode 7 is out of range, so there is no behaviour reply and the stored mode stays 0.
        assertFalse(fam("behavior", id("tavraks"), 7).contains("Поведение:"));
        assertEquals(0, rec("tavraks").behavior);
    }

    @Test
    void levelUpIsChargedBySiteAndRefusedWithoutXpOrBalance() {
        give("ekhorn");
        // With 0 XP the level-up is refused because 26 XP is needed; adding 30 XP brings up the 1
        // 000 price.
        assertTrue(fam("levelup", id("ekhorn"), null).contains("Сначала набери опыт: 0 / 26 XP."));
        assertTrue(l.run("/calrarel familiar addxp Steve 30").contains("повышение за 1 000 ◈"));
        l.run("key key.calrarel_sync.menu");
        click(l.run("screen"), "Фамильяры");
        click(l.run("screen"), "Эхорн");
        sleep(720);
        // With a zero balance the site refuses the charge. The tab must then show the priced
        // button again rather than stay on the paying label.
        String out = click(l.run("screen"), "ПОВЫСИТЬ ДО 2 УР. · 1 000 ◈") + l.run("tick");
        assertTrue(out.contains("Не хватает Осколков Эха: нужно 1000 ◈, на балансе 0 ◈."), out);
        String tab = l.run("screen");
        assertTrue(tab.contains("ПОВЫСИТЬ ДО 2 УР. · 1 000 ◈") && !tab.contains("Оплата…"), tab);
        l.run("press 256");
        assertEquals(1, rec("ekhorn").level);
        // A balance of 5000 lets the charge go through, leaving 4000 and level 2. The site has
        // seen two level_up requests: the refused one and this one.
        l.site().setBalance("Steve", 5000);
        out = fam("levelup", id("ekhorn"), null);
        assertTrue(out.contains("Эхорн: 2 уровень!") && out.contains("Списано 1 000 ◈. Баланс: 4 000 ◈"), out);
        assertEquals(2, rec("ekhorn").level);
        assertEquals(4000, l.site().balance("Steve"));
        assertEquals(2, l.site().requests("ingame_familiars.php", "level_up").size());
    }

    @Test
    void kitKeysCastOnEnemiesTheScreamerFrightensOrTheySayWhyNot() {
        // With no familiar out, the cast key explains why nothing happens.
        assertTrue(key(2).contains("Нет призванного фамильяра."));
        give("the_entity");
        // At level 10 slot 0 works, while slot 1 answers that it unlocks at level 15.
        l.run("/calrarel familiar setlevel Steve 10");
        fam("summon", id("the_entity"), null);
        Mob z = zombie(5, 0);
        String out = key(0);   // «Скример»: the jumpscare for players near the familiar
        assertTrue(out.contains("\"arg\":\"screamer\"") && out.contains("\"type\":\"fam_scream\",\"face\":\"the_entity\""), out);
        // The zombie five blocks away takes damage and gets Darkness from the cast.
        assertTrue(z.getHealth() < z.getMaxHealth() && z.hasEffect(MobEffects.DARKNESS));
        // A second press right away is on cooldown.
        assertTrue(key(0).contains("Скример: ещё"));
        assertTrue(key(1).contains("Тень за спиной откроется на 15 уровне."));
    }

    @Test
    void springtrapIsGivenOnceAndItsCommandsAndDeathRevive() {
        assertTrue(l.run("/springtrap scream").contains("Сначала призови Спрингтрапа."));
        // The admin list written at start is empty, so the give command is not available to the
        // joined player.
        assertTrue(l.run("as Bob /springtrap give Bob").contains("Incorrect argument"));
        assertTrue(l.run("/springtrap give Steve").contains("Спрингтрап выдан игроку Steve."));
        // A second give is refused even for another player, because there is only ever one owner.
        assertTrue(l.run("/springtrap give Bob").contains("Спрингтрап уже закреплён за владельцем."));
        fam("summon", id("springtrap"), null);
        // With no mob within 12 blocks the scream finds no target, so the zombie is then placed 8
        // blocks out.
        assertTrue(l.run("/springtrap scream").contains("Нет подходящей цели в радиусе 12 блоков."));
        Mob z = zombie(8, 0);
        assertTrue(l.run("/springtrap scream").contains("\"arg\":\"last_scream\""));
        // The scream's effects are checked only after 12 ticks.
        l.run("tick 12");
        assertTrue(z.hasEffect(MobEffects.DARKNESS) && z.hasEffect(MobEffects.SLOWNESS));
        assertTrue(l.run("/springtrap scream").contains("Последний крик:"));
        assertTrue(l.run("/springtrap hunt").contains("\"arg\":\"hunt_in_the_dark\""));
        l.run("tick 12");
        FamiliarEntity st = live("springtrap");
        // The hunt must bring the familiar within 2.5 blocks of the zombie.
        assertTrue(st.distanceTo(z) < 2.5, "behind the target: " + st.position());
        console("calrarel familiar kill Steve");
        // Killed from the console, this familiar stays alive in a down state instead of
        // despawning. After 170 ticks it is up again with about 40% of its maximum health, within
        // 0.5.
        assertTrue(st.isAlive() && Springtrap.down(st));
        l.run("tick 170");
        assertFalse(Springtrap.down(st));
        assertEquals(st.getMaxHealth() * 0.4f, st.getHealth(), 0.5f);
    }

    @Test
    void attackingFamiliarKillsAndEarnsXpWithinTheHourlyCap() {
        summon("morgul");
        // Attack mode plus 300 ticks lets the familiar kill the zombie by itself; the kill is
        // reported in a fam_xp payload.
        fam("behavior", id("morgul"), 2);
        Mob z = zombie(4, 0);
        String out = l.run("tick 300");
        assertFalse(z.isAlive());
        assertTrue(out.contains("\"type\":\"fam_xp\"") && out.contains("\"kills\":1"), out);
        int xp = rec("morgul").xp;
        assertTrue(xp > 0, "zombie kill XP");
        // With the hour's XP set to the cap, the next kill still counts but adds no XP.
        FamiliarStore.peek(steve).hourXp = FamiliarDefs.cfg.xp_per_hour_cap;
        z = zombie(4, 0);
        l.run("tick 300");
        assertFalse(z.isAlive());
        assertEquals(2, rec("morgul").kills);
        assertEquals(xp, rec("morgul").xp);
    }

    @Test
    void kitPassivesPulseOncePerPeriod() {
        give("bastion");   // «Алый бастион»: Resistance for the owner every 6 s (120 ticks)
        for (int round = 0; round < 2; round++) {   // two summons whose ability ticks fall on other game ticks
            fam("summon", id("bastion"), null);
            for (int period = 0; period < 2; period++) {
                int before = me().particles.size();
                l.run("tick 120");
                // Counts the particle records added during one period that match the guard pulse.
                // Exactly one per 120 ticks means the pulse is neither skipped nor doubled.
                long pulses = me().particles.subList(before, me().particles.size()).stream().filter(p -> p.contains("color=#D8382B,scale=1.0} x6")).count();
                assertEquals(1, pulses, "guard pulses, summon " + round + " period " + period);
            }
            assertTrue(me().hasEffect(MobEffects.RESISTANCE));
            // Recalling and waiting 5 ticks before summoning again makes the second round's
            // ability ticks fall on other game ticks.
            fam("recall", null, null);
            l.run("tick 5");
        }
    }

    @Test
    void deathStartsTheRespawnTimerAndJoinResummons() {
        summon("fenaris");
        // Death starts a five-minute respawn timer, and summoning is refused until it runs out.
        assertTrue(console("calrarel familiar kill Steve").contains("Фенарис пал. Восстановится через 5:00."));
        assertTrue(fam("summon", id("fenaris"), null).contains("Фамильяр восстанавливается: ещё"));
        rec("fenaris").respawnAt = System.currentTimeMillis();   // the five minutes have passed
        // Within 100 ticks the server notices the expired timer and announces it.
        assertTrue(l.run("tick 100").contains("Фенарис восстановился и снова готов к призыву."));
        fam("summon", id("fenaris"), null);
        // Leaving despawns the familiar, and joining again summons it back with no request from
        // the client.
        assertTrue(l.run("leave Steve").contains("\"type\":\"fam_gone\""));
        assertNull(live("fenaris"));
        String out = l.run("join Steve") + l.run("tick");
        assertTrue(out.contains("\"type\":\"fam_ent\"") && out.contains("\"species\":\"fenaris\""), out);
        assertNotNull(live("fenaris"));
    }

    @Test
    void siteSyncGrantsRepeatsAsXpRevokesAndAcks() {
        give("morgul");
        // Four site grants: a new species, a repeat of one already owned, one for an offline
        // player, and an exclusive species.
        String g = l.site().adminGiveFamiliar("Steve", "ekhorn");
        String repeat = l.site().adminGiveFamiliar("Steve", "morgul");
        String offline = l.site().adminGiveFamiliar("Zed", "ekhorn");
        String exclusive = l.site().adminGiveFamiliar("Steve", "springtrap");
        String out = sync();
        assertTrue(out.contains("Новый фамильяр: Эхорн (Мифический)!"), out);
        // The repeat turns into 26 XP on the familiar already owned.
        assertTrue(out.contains("«Моргул» у тебя уже есть — повтор превратился в +26 опыта"), out);
        assertEquals("site", rec("ekhorn").source);
        assertEquals(26, rec("morgul").xp);
        assertNull(rec("springtrap"));
        // Acks go out in the next sync, and only for the grants that took effect. The offline and
        // exclusive grants stay unacknowledged.
        sync();
        String acks = lastSync().get("ack").toString();
        assertTrue(acks.contains(g) && acks.contains(repeat) && !acks.contains(offline) && !acks.contains(exclusive), acks);
        assertTrue(lastSync().get("progress").toString().contains(g));
        // A revoke from the site removes the record on the next sync, and the sync after that acks
        // it as "revoke:" plus the grant id.
        l.site().revokeFamiliar(g);
        sync();
        assertNull(rec("ekhorn"));
        sync();
        assertTrue(lastSync().get("ack").toString().contains("revoke:" + g));
    }

    @Test
    void reloadReadsSiteSpeciesWhichUseLegacyAbilitiesAndSkins() throws Exception {
        // The species is unknown until it is added to the config file and the config is reloaded.
        assertTrue(give("ghost_pup").contains("Не выдано: unknown_species"));
        Path file = l.gameDir().resolve("config/calrarel-familiars.json");
        JsonObject cfg = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        cfg.getAsJsonObject("species").add("ghost_pup", JsonParser.parseString("{\"id\":\"ghost_pup\",\"name\":\"Призрачный щенок\","
                + "\"desc\":\"\",\"rarity\":2,\"health\":20,\"damage\":4,\"speed\":0.3,\"size\":1,\"abilities\":[\"sonic_pulse\",\"life_pulse\"],"
                + "\"parts\":[],\"texture\":\"sculk_mite\",\"enabled\":true}"));
        Files.writeString(file, cfg.toString());
        assertTrue(l.run("/calrarel reload").contains("Настройки фамильяров перечитаны."));
        summon("ghost_pup");
        fam("behavior", id("ghost_pup"), 2);
        zombie(3, 0);
        zombie(4, 0);   // the site species has no kit: its own abilities run
        assertTrue(l.run("tick 100").contains("\"arg\":\"sonic_pulse\""));
        // the site's cosmetics answer equips a familiar skin: the marker is sent again with the skin's texture
        CosmeticServer.update(JsonParser.parseString("{\"" + steve + "\":{\"fam_skin\":\"fam_skin_exclusive\"}}")
                .getAsJsonObject(), l.server());
        // The marker is sent again with texture fam_crimson for the equipped skin.
        assertTrue(l.run("tick").contains("\"species\":\"ghost_pup\",\"texture\":\"fam_crimson\""));
    }

    @Test
    void adminCommandsRunFromConsoleAndNeedRightsInGame() {
        // Players without admin rights get Incorrect argument, while the console runs the same
        // commands.
        assertTrue(l.run("as Bob /calrarel familiar list Bob").contains("Incorrect argument"));
        assertTrue(l.run("as Bob /calrarel reload").contains("Incorrect argument"));
        assertTrue(console("calrarel familiar give Steve moss_golem").contains("ok: Выдан фамильяр moss_golem игроку Steve"));
        assertTrue(console("calrarel familiar give Steve moss_golem").contains("Не выдано: у игрока уже есть такой фамильяр"));
        assertTrue(console("calrarel familiar give Steve sculk_mite").contains("Не выдано: unknown_species"));
        assertTrue(console("calrarel familiar list Nobody").contains("Игрок Nobody не в сети."));
        // The list shows ids by their first 8 characters, and revoke accepts that prefix.
        String prefix = id("moss_golem").substring(0, 8);
        assertTrue(console("calrarel familiar list Steve").contains(prefix + "  moss_golem  ур.1 (0/26)  admin"));
        assertTrue(console("calrarel familiar setlevel Steve 15").contains("Моховой голем: 15 уровень!"));
        assertEquals(15, rec("moss_golem").level);
        assertTrue(console("calrarel familiar addxp Steve 50").contains("XP → moss_golem (ур. 15)"));
        assertTrue(console("calrarel familiar kill Steve").contains("Фамильяр не призван."));
        // A respawn timer a minute ahead is reset to 0 by revive.
        rec("moss_golem").respawnAt = System.currentTimeMillis() + 60_000;
        assertTrue(console("calrarel familiar revive Steve").contains("Таймеры возрождения сброшены."));
        assertEquals(0, rec("moss_golem").respawnAt);
        assertTrue(l.run("/calrarel familiar evolve-test 2").contains("Сначала призови фамильяра."));
        fam("summon", id("moss_golem"), null);
        // evolve-test plays the stage 2 effect but leaves the stored level at 15.
        assertTrue(l.run("/calrarel familiar evolve-test 2").contains("\"kind\":\"evolve\",\"arg\":\"2\""));
        assertEquals(15, rec("moss_golem").level);
        assertTrue(console("calrarel familiar log").contains("admin give moss_golem → Steve by Console"));
        assertTrue(console("calrarel familiar revoke Steve " + prefix).contains("Отозван moss_golem"));
        assertTrue(console("calrarel familiar list Steve").contains("Коллекция пуста."));
        // A second revoke with the same prefix finds nothing.
        assertTrue(console("calrarel familiar revoke Steve " + prefix).contains("Нет фамильяра с таким id"));
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)   // the legacy ults run on the wall clock: the familiar tests go first
    void legacyActivesAndTwoUltsMakeAComboOnCooldown() {
        // Two players get two different legacy characters, both at level 30, so their ults can
        // pair into a combo.
        for (String g : List.of("grant Steve vir", "grant Bob bard", "level Steve 30", "level Bob 30")) l.run("/calrarel-legacy " + g);
        // The zombie stands 4 blocks straight ahead, where the aimed bolt from slot 0 lands.
        Mob z = zombie(0, 4);
        cast("Steve", 0);
        assertTrue(z.getHealth() < z.getMaxHealth(), "vir_bolt hits the aimed zombie");
        // Both players casting slot 3 forms the combo. Each player gets the chat line, and a
        // "combo" payload goes out.
        cast("Steve", 3);
        String out = cast("Bob", 3);
        assertTrue(out.contains("[chat Steve] ✦ Связка ультов «Песчаная гроза» — Вир + Бард Песков")
                && out.contains("[chat Bob] ✦ Связка ультов «Песчаная гроза»") && out.contains("\"k\":\"combo\""), out);
        assertTrue(me().hasEffect(MobEffects.SPEED));
        // tryStart returns true for this pair, and the next tick reports the combo's cooldown.
        assertTrue(UltCombo.tryStart(me(), l.player("Bob")));
        assertTrue(l.run("tick").contains("Связка «Песчаная гроза» восстановится через"));
        l.run("tick 250");   // the ults and the combo run out
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void allPlayersUltingTogetherStartTheFusion() {
        for (String n : List.of("Steve", "Bob", "Carl")) {
            l.run("/calrarel-legacy grant " + n + " mira");   // one character: no pair combo takes the casts
            l.run("/calrarel-legacy level " + n + " 30");
        }
        // Each ult adds to the fusion count, shown here as 1 / 3; the third player's ult completes
        // it.
        assertTrue(cast("Steve", 3).contains("Слияние Наследий: 1 / 3"));
        cast("Bob", 3);
        String out = cast("Carl", 3);
        assertTrue(out.contains("[chat Carl] ✦ СЛИЯНИЕ НАСЛЕДИЙ ✦") && out.contains("объединили свои силы!"), out);
        assertTrue(out.contains("\"k\":\"fusion\""), out);
        assertTrue(l.player("Carl").hasEffect(MobEffects.STRENGTH));
        // A zombie placed after the fusion starts still takes a fusion strike within 20 ticks.
        Mob z = zombie(3, 0);
        l.run("tick 20");
        assertTrue(z.getHealth() < z.getMaxHealth(), "a fusion strike");
        l.run("tick 250");   // the fusion ends with its final blast
    }
}
