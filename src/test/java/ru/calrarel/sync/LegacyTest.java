/*
 * Runs a whole game session inside one shared Launcher and checks each feature through the text
 * the launcher prints (chat, packets, screen text) and through the mod's static stores. The
 * session is started once, with the config files written first, and the client player is Steve.
 * Each test grants legacies by command, presses keys, clicks drawn text or sends payloads as other
 * joined players, then ticks the world and asserts on records, client state and site requests.
 * Cooldowns are wall-clock, so tests sleep between casts. The static state every test touches is
 * reset after each test, so their order does not matter.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.List;
import java.util.regex.*;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.*;
import host.Launcher;
import net.fabricmc.fabric.api.client.rendering.v1.level.*;
import net.fabricmc.fabric.api.networking.v1.*;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.*;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.*;

/** Legacy abilities, progression, admin tools, Eternal show, anthem, invitation and effects. */
class LegacyTest {
    /**
     * One launcher shared by every test; it is started in start and stopped in stop.
     */
    private static Launcher l;
    /**
     * The config directory the mod reads at start and writes back to; tests read its data file,
     * the Eternal file and the backups folder.
     */
    private static Path cfg;

    @BeforeAll
    static void start() throws Exception {
        // A fresh temporary directory, so no data or config from an earlier run is picked up.
        Path dir = Files.createTempDirectory("legacy");
        cfg = Files.createDirectories(dir.resolve("config"));
        // Players without the mod's client may join; a legendary achievement is listed for the Eternal show; bad HUD values.
        Files.writeString(cfg.resolve("calrarel-sync.json"), "{\"client_version_check\": false}");
        Files.writeString(cfg.resolve("calrarel-admins.json"), "{\"require_client_mod\":false,\"admins\":[]}");
        // The show test unlocks legend_of_deep, which is one of the ids listed here.
        Files.writeString(cfg.resolve("calrarel-eternal.json"), "{\"achievement_ids\":[\"eternal_guardian\",\"legend_of_deep\"]}");
        // Both values are out of range; the HUD test expects ceremonyQuality clamped to 2 and
        // scale to 1.5.
        Files.writeString(cfg.resolve("calrarel-legacy-hud.json"), "{\"ceremonyQuality\":7,\"scale\":3}");
        // The name given here is the client's own player, which l.player() returns without
        // arguments.
        l = Launcher.start(dir, "Steve");
    }

    @AfterAll
    static void stop() { l.stop(); }

    /**
     * Undoes everything a test can leave behind on the server, on the client and in the mod's
     * static maps.
     */
    @AfterEach
    void clear() {
        // Revokes every name the tests use; revoking a player who has no legacy only prints a
        // refusal, so this is harmless when nothing was granted.
        for (String n : List.of("Steve", "Alex", "Bob", "Carl")) run("/calrarel-legacy revoke " + n);
        // Only the extra players are made to leave; Steve is the launcher's own player and stays.
        for (String n : List.of("Alex", "Bob", "Carl", "Eve")) if (l.player(n) != null) run("leave " + n);
        // Free upgrades and the Niks flag are kept in LegacyStore.data, which is shared by all
        // tests, so both are turned off here. A running ceremony or anthem is also stopped.
        run("/calrarel-legacy free 0", "/calrarel-legacy niks 0", "/calrarel-legacy ceremony cancel", "/ceremony stop");
        // An open menu blocks casting (the first test shows a key press sends no act while the
        // menu is open), so the screen is closed.
        l.client().gui.setScreen(null);
        ServerPlayer s = steve();
        // The effects are copied first because removeEffect changes the collection being looped
        // over.
        for (var e : List.copyOf(s.getActiveEffects())) s.removeEffect(e.getEffect());
        s.setHealth(s.getMaxHealth());
        s.teleportTo(0, 0, 0);
        // Midday; the passives test sets midnight to switch on vir_veil, and this puts the clock
        // back.
        s.level().setDayTime(6000);
        // cooldowns, key debounce, passive timers and landing protection are wall-clock: start each test afresh
        for (var m : List.of(LegacyServer.PRESS, LegacyServer.READY, LegacyServer.TIMER, UltCombo.READY)) m.clear();
        // Zero ends any landing protection left from a ceremony.
        CeremonyServer.protectUntil = 0;
        // Lets the commands above finish before the next test starts.
        run("tick 20");
    }

    private static ServerPlayer steve() { return l.player(); }
    /**
     * Presses the legacy key for the given slot on Steve's client and returns what that press
     * printed.
     */
    private static String key(int slot) { return run("key key.calrarel_sync.legacy_" + slot); }
    /**
     * Sends an act as if it came from that player's client, so a player without the client can
     * still cast.
     */
    private static String act(ServerPlayer p, String json) { return send(p, new LegacyNet.Act(json)); }

    /**
     * Runs each line in order and joins their outputs with newlines; one has call can then check
     * text from several commands.
     */
    private static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(l.run(line)).append('\n');
        return out.toString();
    }

    private static void has(String out, String... parts) {
        // The failure message shows the whole output, so a missing fragment can be seen in
        // context.
        for (String p : parts) assertTrue(out.contains(p), () -> "«" + p + "» not in:\n" + out);
    }

    /** What a player's client sends (for players joined without the mod's client). */
    private static String send(ServerPlayer p, CustomPacketPayload payload) {
        // Encodes the payload with the serverbound play registry and passes the bytes to receive
        // under the payload's own type id, the same path a real packet takes. The tick that
        // follows lets the server handle it.
        ServerPlayNetworking.receive(p, payload.type().id(), PayloadWire.encode(PayloadTypeRegistry.serverboundPlay(), payload));
        return run("tick");
    }

    /**
     * Sends from Steve's own client through LegacyClient, unlike send, which acts for a
     * server-side player.
     */
    private static String mine(String json) { LegacyClient.send(JsonParser.parseString(json).getAsJsonObject()); return run("tick"); }
    /**
     * Turns an interrupt into an unchecked exception so tests need no throws clause.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

    /**
     * After clear Steve stands at the origin, so the zombie is z blocks straight ahead of him
     * along z.
     */
    private static Zombie zombie(double z) {
        Zombie zb = new Zombie(steve().level());
        zb.setPos(0, 0, z);
        // Returns null when the level refuses the entity.
        return steve().level().addFreshEntity(zb) ? zb : null;
    }

    /** Clicks the middle of the first drawn text containing label whose y is at or below minY. */
    private static String click(String label, int minY) {
        String screen = run("screen");
        // Each match in the screen dump is a quoted text followed by its x,y position; group 1 is
        // the text, 2 is x and 3 is y.
        Matcher m = Pattern.compile("\"([^\"]*)\" @(-?\\d+),(-?\\d+)").matcher(screen);
        while (m.find())
            if (m.group(1).contains(label) && Integer.parseInt(m.group(3)) >= minY)
                return run("click " + (Integer.parseInt(m.group(2)) + m.group(1).length() * 3) + " " + (Integer.parseInt(m.group(3)) + 3));
        throw new AssertionError("no \"" + label + "\" on " + screen);
    }

    /** An admin grants the achievement on the site; ticks until the site poll brings what is awaited. */
    private static String unlock(String who, String achievement, String awaited) {
        // Count 0 is sent together with the grant.
        AdminClient.request("{\"action\":\"ach_grant\",\"target\":\"" + who + "\",\"value\":\"" + achievement + "\",\"count\":0}");
        StringBuilder out = new StringBuilder();
        // Ticks 50 at a time, up to 2400 ticks, and stops as soon as the awaited text appears.
        // Everything printed is returned so callers can check earlier packets too.
        for (int t = 0; t < 2400 && !out.toString().contains(awaited); t += 50) out.append(run("tick 50"));
        return out.toString();
    }

    /** The level render the host would fire: each effect's geometry is written and its vertices counted. */
    private static final class Frame implements LevelRenderContext, SubmitNodeCollector, VertexConsumer {
        final PoseStack pose = new PoseStack();
        final LevelRenderState state = new LevelRenderState();
        int vertices;
        public PoseStack poseStack() { return pose; }
        public LevelRenderState levelState() { return state; }
        public SubmitNodeCollector submitNodeCollector() { return this; }
        /**
         * Renders at once with the current pose, so vertices is complete as soon as collectSubmits
         * returns.
         */
        public void submitCustomGeometry(PoseStack p, RenderType t, CustomGeometryRenderer r) { r.render(p.last(), this); }
        public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setOverlay(int o) { return this; }
        public VertexConsumer setLight(int li) { return this; }
    }

    @Test
    void castKeySendsLegacyActTheAbilityHitsAndEnergyAndCooldownAreTaken() {
        run("/calrarel-legacy grant Steve vir");
        // Five blocks in front, within reach of the bolt.
        Zombie z = zombie(5);
        // Slot 0 sends the cast act, and the server answers with a bolt effect for the client.
        has(key(0), "legacy_act Act[json={\"a\":\"cast\",\"slot\":0}]", "\"k\":\"bolt\"");
        assertTrue(z.getHealth() < z.getMaxHealth());
        // 80 is left after the cast; the refusal further down gives the bolt's cost as 20.
        assertEquals(80.0, LegacyClient.state.get("energy").getAsDouble());
        // Longer than the key debounce (other tests wait 260 ms between presses), yet the bolt is
        // still cooling down.
        sleep(300);
        assertFalse(key(0).contains("\"k\":\"bolt\""), "still cooling down");
        assertEquals(1L, LegacyStore.get(steve().getUUID()).counters.get("casts:vir_bolt"));
        sleep(260);   // refusals: locked, no energy, a menu open
        // Slot 2 is still locked at the granted level.
        has(key(2), "«Буря чёрных перьев» откроется на 10 уровне наследия.");
        // Clears the bolt's cooldown so the energy check is the one that refuses.
        LegacyServer.READY.clear();
        // Five is below the cost of 20.
        LegacyServer.ENERGY.put(steve().getUUID(), 5.0);
        sleep(260);
        has(key(0), "Недостаточно энергии: нужно 20.");
        // With the menu open, the key sends no act at all.
        run("key key.calrarel_sync.menu");
        assertFalse(key(0).contains("legacy_act"));
    }

    @Test
    void ultsOfTwoHeroesWithinSixSecondsBraidAComboAndOfAllThreeAFusion() {
        // Steve gets a test record for vir. Alex gets bard at level 30 so his ult slot is open.
        run("join Alex", "/calrarel-legacy ceremony test_grant vir", "/calrarel-legacy grant Alex bard", "/calrarel-legacy level Alex 30");
        // Alex is told about Steve's ult.
        has(key(3), "[actionbar Alex] ✦ Steve использовал ульт");
        // Two different heroes casting ults close together make a combo, announced to both
        // players.
        has(act(l.player("Alex"), "{\"a\":\"cast\",\"slot\":3}"), "[chat Steve] ✦ Связка ультов «Песчаная гроза» — Вир + Бард Песков", "\"k\":\"combo\"");
        // Bob takes the same hero as Steve and Carl takes a third, so only three distinct heroes
        // can complete the fusion.
        run("leave Alex", "join Bob", "join Carl", "/calrarel-legacy grant Bob vir", "/calrarel-legacy grant Carl mira",
                "/calrarel-legacy level Bob 30", "/calrarel-legacy level Carl 30");
        sleep(2100);   // a test record's cooldown is at most 2 s
        // Steve's new ult starts the fusion count.
        has(key(3), "Слияние Наследий: 1 / 3");
        has(act(l.player("Bob"), "{\"a\":\"cast\",\"slot\":3}"), "Слияние Наследий: 2 / 3");   // same hero as Steve: no pair
        // The third distinct hero brings the count to 3 / 3, and the fusion effect is sent.
        has(act(l.player("Carl"), "{\"a\":\"cast\",\"slot\":3}"), "✦ СЛИЯНИЕ НАСЛЕДИЙ ✦ Steve, Bob, Carl объединили свои силы!", "\"k\":\"fusion\"");
    }

    @Test
    void passivesWorkByThemselves() {
        // Midnight, when vir_veil switches on.
        steve().level().setDayTime(18000);
        run("/calrarel-legacy ceremony test_grant vir", "tick 20");
        assertTrue(LegacyClient.state.getAsJsonObject("on").get("vir_veil").getAsBoolean());
        // The base walking speed is 0.1, so any boost passes.
        assertTrue(steve().getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.1);
        // Each test_grant switches Steve's test record to another hero, so each passive is checked
        // in turn.
        run("/calrarel-legacy ceremony test_grant ivan");
        steve().addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        run("tick 10");
        assertNull(steve().getEffect(MobEffects.POISON));
        run("/calrarel-legacy ceremony test_grant uriel");
        assertTrue(steve().getMaxHealth() > 20f);
        run("/calrarel-legacy ceremony test_grant bard");
        // A hit of 100 would kill; bard's passive leaves exactly 8 health and sends a message on
        // the next tick.
        steve().hurtServer(steve().level(), steve().damageSources().generic(), 100);
        assertEquals(8f, steve().getHealth());
        has(run("tick"), "Память странницы спасла тебя");
    }

    @Test
    void killsAndPlayTimeGiveXpAndTrialsCompleteInOrder() {
        run("/calrarel-legacy grant Steve vir");
        LegacyStore.Rec r = LegacyStore.get(steve().getUUID());
        // A player attack of 100 kills the zombie at once.
        zombie(2).hurtServer(steve().level(), steve().damageSources().playerAttack(steve()), 100);
        assertEquals(4, r.xp);   // a hostile mob
        assertEquals(1L, r.counters.get("kills:minecraft:zombie"));
        r.counters.put("ability_kills@vir_t1", 29L);   // one ability kill short of «Первый разряд»
        // At 1 health the bolt kills it, which makes the 30th ability kill.
        zombie(4).setHealth(1);
        has(key(0), "✦ Испытание «Первый разряд» пройдено. Ступень пробуждения: II");
        assertEquals(List.of("vir_t1"), r.trials);
        // The trial's 1500 XP on top of the kill XP lifts the record to level 7.
        assertEquals(7, r.level);   // the trial's 1500 XP
        long xp = r.xp;
        // 1200 ticks add exactly one XP.
        run("tick 1200");   // a minute in the game
        assertEquals(xp + 1, r.xp);
    }

    @Test
    void abilitiesTabShowsTheHeroCardAndUpgradesAreChargedThroughTheSiteAndRefusedWithoutShards() {
        // With no legacy, the tab shows only the catalogue text.
        has(run("key key.calrarel_sync.menu", "press 52", "screen"), "Здесь можно посмотреть, какие наследия существуют в мире.");
        run("/calrarel-legacy grant Steve vir", "/calrarel-legacy level Steve 5");
        // Rank 2 of the bolt costs 300 shards and a talent point; the balance is 0, so the card
        // marks it as unaffordable.
        has(run("screen"), "Уровень 5 / 30", "опыт 0 / 340", "Очки талантов: 4", "◈ 0", "Ступень: I · Пробуждение",
                "Молния Архиепископа", "Цена ранга 2: 300 ◈ + 1 очко таланта", "мало ◈", "◆ Первый разряд");
        // The HUD button only prints a client message asking to update.
        has(click("⚙ Настроить HUD", 0), "[client chat] Для настройки панели обновите Calrarel Legacy.");
        LegacyStore.Rec r = LegacyStore.get(steve().getUUID());
        // The refusal comes back after the site was asked, and the last upgrade request carries
        // amount 300 and a ref ending in the ability, the rank and r.awakened.
        has(mine("{\"a\":\"upgrade\",\"ab\":\"vir_bolt\"}"), "Не хватает Осколков Эха: нужно 300 ◈, на балансе 0 ◈.");
        var req = l.site().requests("ingame_legacy.php", "upgrade").getLast().request();
        assertTrue(req.get("amount").getAsInt() == 300 && req.get("ref").getAsString().endsWith(":vir_bolt:r2:" + r.awakened));
        // A refused charge leaves the rank unset.
        assertNull(r.ranks.get("vir_bolt"));
        l.site().setBalance("Steve", 1000);
        click("⟳", 0);   // a fresh balance from the site
        l.client().gui.screen().mouseScrolled(500, 300, 0, -2);
        // The veil's rank 2 costs 800: 1000 − 800 leaves the 200 checked next.
        has(click("Улучшить", 0), "«Покров Ворона» — ранг 2 (−800 ◈)");   // the first card
        assertTrue(r.ranks.get("vir_veil") == 2 && l.site().balance("Steve") == 200);
        // With free upgrades on, no request reaches the site, so the count taken here must not
        // grow.
        run("/calrarel-legacy free 1");
        int sent = l.site().requests("ingame_legacy.php", "upgrade").size();
        has(mine("{\"a\":\"upgrade\",\"ab\":\"vir_bolt\"}"), "«Молния Архиепископа» — ранг 2");
        mine("{\"a\":\"upgrade\",\"ab\":\"vir_veil\"}");
        mine("{\"a\":\"upgrade\",\"ab\":\"vir_step\"}");   // the last talent point
        assertEquals(sent, l.site().requests("ingame_legacy.php", "upgrade").size());
        // refusals: maximum rank, no talent point left, locked, not this hero's
        has(mine("{\"a\":\"upgrade\",\"ab\":\"vir_veil\"}"), "«Покров Ворона» уже на максимальном ранге.");
        // The storm needs level 20, and bard_gate belongs to another hero.
        has(mine("{\"a\":\"upgrade\",\"ab\":\"vir_step\"}") + mine("{\"a\":\"upgrade\",\"ab\":\"vir_storm\"}") + mine("{\"a\":\"upgrade\",\"ab\":\"bard_gate\"}"),
                "Нет свободных очков талантов", "Способность ещё заблокирована — нужен уровень наследия 20.", "Нет такой способности.");
    }

    @Test
    void twoPaidUpgradesAskedBeforeTheSiteAnswersTakeOnlyTheOneFreeTalentPoint() {
        // Level 2 leaves a single talent point to spend.
        run("/calrarel-legacy grant Steve vir", "/calrarel-legacy level Steve 2");
        l.site().setBalance("Steve", 5000);
        // Sent without ticking, so the bolt's charge is still waiting on the site when the veil
        // upgrade arrives.
        LegacyClient.send(JsonParser.parseString("{\"a\":\"upgrade\",\"ab\":\"vir_bolt\"}").getAsJsonObject());
        // The pending bolt upgrade already holds the only point, so the veil is refused.
        has(mine("{\"a\":\"upgrade\",\"ab\":\"vir_veil\"}"), "Нет свободных очков талантов");
        run("tick 20");
        LegacyStore.Rec r = LegacyStore.get(steve().getUUID());
        assertEquals(2, r.ranks.get("vir_bolt"));
        assertNull(r.ranks.get("vir_veil"));
        // Only the bolt's 300 was charged: 5000 − 300 = 4700.
        assertEquals(4700, l.site().balance("Steve"));
        // The site's balance is not reset by clear, so it is zeroed here.
        l.site().setBalance("Steve", 0);
    }

    @Test
    void alliancesAreOfferedAcceptedListedAndBroken() {
        // Steve offers and Alex accepts through his own command.
        has(run("join Alex", "/ally Alex", "as Alex /ally accept"), "[chat Alex] 🤝 Steve предлагает союз", "Союз с Alex заключён.");
        // The alliance holds both ways.
        assertTrue(LegacyServer.allied(steve(), l.player("Alex")) && LegacyServer.allied(l.player("Alex"), steve()));
        // A second offer to an ally is refused, and removing ends the alliance.
        has(run("/ally list", "/ally Alex", "/ally remove Alex"), "🤝 Союзники: Alex", "Вы уже союзники.", "Союз с Alex разорван.");
        // Refusals: removing a player who is no longer an ally, an unknown name, and accepting
        // with no offer pending.
        has(run("/ally remove Alex", "/ally Nobody", "/ally accept"), "Такого союзника нет.", "Игрок не в сети.", "Нет предложений союза.");
    }

    @Test
    void adminCommandGrantsLevelsAndRevokesLegaciesAndTheStoreMirrorsRealOnesToTheSite() throws Exception {
        run("join Alex");
        ServerPlayer alex = l.player("Alex");
        // A player can own only one legacy, so the second grant is refused and names the current
        // one.
        has(run("/calrarel-legacy grant Alex bard", "/calrarel-legacy grant Alex vir", "/calrarel-legacy xp Alex 500"),
                "Alex получил наследие «Наследие Песчаных Врат».", "уже владеет другим наследием (bard)");
        // Steve gets a test record, then a minute of ticks lets the store save to disk and mirror
        // to the site.
        run("/calrarel-legacy ceremony test_grant vir", "tick 1200");
        // The saved file keeps test records as well, marked with "test": true.
        has(Files.readString(cfg.resolve("calrarel-legacy-data.json")), "\"chr\": \"bard\"", "\"test\": true");
        String mirrored = l.site().requests("ingame_legacy.php", "mirror").getLast().request().get("records").toString();
        has(mirrored, alex.getUUID().toString(), "\"char\":\"bard\"");
        assertFalse(mirrored.contains(steve().getUUID().toString()), "test records stay local");
        assertEquals(4, LegacyStore.get(alex.getUUID()).level);   // 100 + 160 + 220 XP
        has(run("/calrarel-legacy level Alex 12"), "Уровень наследия Alex: 12 (администратор).");
        // Energy is set low so the restore can be seen.
        LegacyServer.ENERGY.put(alex.getUUID(), 3.0);
        has(run("/calrarel-legacy energy Alex", "/calrarel-legacy niks 1", "/calrarel-legacy free 1"), "Энергия восстановлена.",
                "Силы Никса: пробуждены", "Улучшения без Осколков (только для тестового сервера): true");
        // Both global flags were switched on by the commands above.
        assertTrue(LegacyServer.ENERGY.get(alex.getUUID()) == 100.0 && LegacyStore.data.niksAwakened && LegacyStore.data.freeUpgrades);
        // The name is given in lower case and still finds Alex; the record is removed.
        assertTrue(run("/calrarel-legacy revoke alex").contains("Наследие alex снято") && LegacyStore.get(alex.getUUID()) == null);
        // A revoke first writes a backup whose file name contains before-revoke.
        try (var b = Files.list(cfg.resolve("calrarel_backups"))) { assertTrue(b.anyMatch(f -> f.toString().contains("before-revoke"))); }
        // Refusals: no legacy, an unknown hero, and an unknown player.
        has(run("/calrarel-legacy xp Alex 5", "/calrarel-legacy grant Alex zeus", "/calrarel-legacy revoke Nobody"),
                "У игрока нет наследия.", "неизвестный персонаж", "Наследие игрока не найдено.");
    }

    @Test
    void legacyAdminWindowGrantsRevokesAndWakesTheBaron() {
        // Opening the admin window sends a list request.
        has(run("key key.calrarel_sync.admin", "press 76"), "lgadm_req Req[json={\"a\":\"list\"");
        // Steve is the only player, so the first «Выдать» is on his row.
        click("Выдать", 0);   // Steve's row
        has(run("screen"), "✔ выдано наследие vir → Steve");
        assertEquals("vir", LegacyStore.get(steve().getUUID()).chr);
        click("Забрать", 0);
        // The revoke only happens after this confirmation.
        click("Точно?", 0);
        assertNull(LegacyStore.get(steve().getUUID()));
        click("Отметить пробуждённым", 0);
        click("Сбросить", 0);
        // The first click on «Сбросить» only asks for confirmation.
        assertTrue(LegacyStore.data.niksAwakened, "awake; a reset waits for the second click");
        click("Точно сбросить?", 0);
        assertFalse(LegacyStore.data.niksAwakened);
    }

    @Test
    void selfTestScreenGrantsAnimatesAndRevokes() {
        // F6 → L → «Церемония» (the ceremony panel) → «Тест на себе»
        run("key key.calrarel_sync.admin", "press 76");
        // Opens the ceremony panel from the admin window.
        click("Церемония", 0);
        assertInstanceOf(CeremonyAdminScreen.class, l.client().gui.screen());
        click("Тест на себе", 0);
        assertInstanceOf(LegacyTestScreen.class, l.client().gui.screen());
        click("Выдать мне", 0);
        has(run("screen"), "Тест: у тебя способности «Вир» — уровень 30");
        click("Анимация на себе", 0);
        // Starting the animation closes the screen; the result text is kept in
        // CeremonyAdminScreen.lastMsg.
        assertNull(l.client().gui.screen());
        assertTrue(CeremonyAdminScreen.lastMsg.startsWith("Анимация «Вир» на тебе — без награды"), CeremonyAdminScreen.lastMsg);
        // The animation is cancelled before the revoke is tested.
        run("/calrarel-legacy ceremony cancel");
        // The screen is reopened directly, with no parent screen.
        l.client().gui.setScreen(new LegacyTestScreen(null));
        click("Снять тест", 0);
        assertEquals("Тестовые способности сняты.", CeremonyAdminScreen.lastMsg);
        assertNull(LegacyStore.get(steve().getUUID()));
    }

    @Test
    void abilityEffectsReachTheClientAndDrawIn3dAndOpenMenusShowBadges() {
        run("/calrarel-legacy ceremony test_grant uriel");
        zombie(4);
        // Each slot is pressed after 260 ms so the key debounce never drops a press.
        for (int s = 0; s < 4; s++) { sleep(260); key(s); }
        // The list is read while holding its own lock.
        synchronized (LegacyFx3D.EVENTS) {
            assertTrue(LegacyFx3D.EVENTS.stream().map(e -> e.k).toList().containsAll(List.of("chain", "cone", "nova", "demons")));
        }
        Frame f = new Frame();
        // Fires the level render event through Frame; more than 100 counted vertices and no
        // Fx3.broken flag mean the effects drew.
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(f);
        assertTrue(f.vertices > 100 && !Fx3.broken);
        // Opening the menu makes the server broadcast Steve's entity id as having a menu open, and
        // the client records it.
        has(run("key key.calrarel_sync.menu"), "\"t\":\"menus\",\"ids\":[" + steve().getId() + "]");
        assertTrue(LegacyClient.MENU_IDS.contains(steve().getId()));
        l.client().gui.setScreen(null);
        // Closing the screen sends an empty list on the next tick.
        assertTrue(run("tick").contains("\"t\":\"menus\",\"ids\":[]") && LegacyClient.MENU_IDS.isEmpty());
    }

    @Test
    void legendaryUnlockFliesTheHeroToTheSpotPlaysTheShowOnceThenTheAnthemAndOnlookersSeeTitlesFlashAndShake() throws Exception {
        // The spot is saved from Steve's position and facing.
        steve().teleportTo(10, 0, 10);
        has(run("/ceremony spot set"), "✦ Место церемонии сохранено: 10.0 0.0 10.0, взгляд 0°");
        has(Files.readString(cfg.resolve("calrarel-eternal.json")), "\"x\": 10.0");
        // Steve is moved away so the flight to the spot can be seen.
        steve().teleportTo(0, 0, 0);
        // The glide comes first, then the show starts at the spot's x of 10.
        has(unlock("Steve", "legend_of_deep", "eternal_cine Cine[json={\"start\""), "eternal_cine Cine[json={\"glide\":true",
                "eternal_cine Cine[json={\"start\":true,\"x\":10.0");
        assertInstanceOf(EternalClient.CineScreen.class, l.client().gui.screen());
        assertEquals(10.0, steve().getX());
        // 1100 ticks run the show to its end, then the anthem starts.
        has(run("tick 1100"), "✦ Древний Хранитель признал Steve достойным — «СТРАЖ CALRAREL»", "summon minecraft:text_display",
                "eternal_cine Cine[json={\"end\":true}]", "\"type\":\"anthem_play\"");
        // The record pairs the player's UUID with the achievement, which is what keeps the show
        // from playing twice.
        has(Files.readString(cfg.resolve("calrarel-eternal.json")), steve().getUUID() + "|legend_of_deep|");
        assertFalse(run("tick 900").contains("eternal_cine"), "acknowledged and played once");
        has(run("/ceremony spot clear", "/ceremony spot"), "Место церемонии сброшено", "✦ Место церемонии: не задано.");
        // Creator items are excluded from the show.
        assertFalse(Eternal.matches("deep_heart_of_deep", "", 6) || Eternal.matches("creator_blessing", "", 6));   // creator items
        assertTrue(Eternal.matches("any", "", 6) && Eternal.matches("x", "Страж CALRAREL · Награда: титул", 1));   // tier 6, name
        run("join Alex");   // Steve looks on
        // Everyone within 64 blocks except Alex gets a title, and Steve, watching, receives a
        // screenfx event.
        has(unlock("Alex", "legend_of_deep", "признал Alex достойным"), "run title @a[distance=..64,name=!Alex] title",
                "S->C Steve calrarel_sync:event Ev[json={\"type\":\"screenfx\"");
        float yaw = l.client().player.getYRot();   // a flash with shake as the show sends it, drawn by the HUD element
        // Sends a screenfx event with shake straight to Steve.
        Eternal.event(steve(), "{\"type\":\"screenfx\",\"color\":\"#BFFFF6\",\"alpha\":170,\"flash\":18,\"shake\":2.2,\"shakeTicks\":28}");
        run("tick");
        // The HUD works from wall-clock time, so a short pause lets the shake start.
        sleep(20);
        run("hud");
        // The shake has turned the player's view.
        assertNotEquals(yaw, l.client().player.getYRot());
    }

    @Test
    void anthemPlaysForThoseNearAndStops() {
        // The anthem event is sent and the client's sound manager starts the track.
        has(run("/ceremony anthem", "tick"), "✦ Гимн CALRAREL запущен", "event Ev[json={\"type\":\"anthem_play\"}]");
        assertTrue(l.client().getSoundManager().log.contains("play calrarel_sync:anthem"));
        // Particles are cleared so only those from the running show are counted.
        steve().particles.clear();
        run("tick 300");
        assertFalse(steve().particles.isEmpty());
        has(run("/ceremony stop"), "event Ev[json={\"type\":\"anthem_stop\"}]");
        assertEquals("stop calrarel_sync:anthem", l.client().getSoundManager().log.getLast());
        // Alex joined without op, so his anthem command is refused and nothing starts.
        run("join Alex", "as Alex /ceremony anthem");
        assertFalse(AnthemShow.running());
    }

    @Test
    void invitationOpensItsScreenAndTeleportBringsTheGuestBehindTheHost() {
        // Eve joins as op, so her invitation goes through.
        run("join Eve op");
        // Steve gets a chat line and an invite event, which opens the invitation screen.
        has(run("as Eve /ceremony invite"), "[chat Steve] ✦ Eve приглашает тебя на церемонию «Вечное»", "\"type\":\"invite\",\"from\":\"Eve\"");
        assertInstanceOf(EventClient.InviteScreen.class, l.client().gui.screen());
        has(run("screen"), "Церемония «Вечное»", "Eve зовёт тебя увидеть");
        has(click("Телепортироваться", 0), "✦ Ты на церемонии. Встань позади и смотри!",
                "run tp Steve ^-2.80 ^ ^-3.00 facing entity Eve eyes", "\"type\":\"invite_close\"");
        assertNull(l.client().gui.screen());
        // The teleport plays the warp sound for Steve.
        assertTrue(steve().sounds.stream().anyMatch(s -> s.startsWith("calrarel_sync:fx.warp")));
    }

    @Test
    void epicRevealDrawsFirstPersonFxParticlesRegisterHudSettingsClampAndReadyAlertsPop() {
        // Waits for the epic reveal event to reach the client.
        unlock("Steve", "monster_hunter_I", "calrarel_sync:reveal");
        run("hud");   // the reveal starts on its first frame
        sleep(600);
        has(run("hud"), "ЭПИЧЕСКОЕ ДОСТИЖЕНИЕ");
        assertTrue(BuiltInRegistries.PARTICLE_TYPE.containsKey(Identifier.fromNamespaceAndPath("calrarel_sync", "rune")));
        // 7 was clamped to 2 and 3 to 1.5, and Fx3 uses the clamped quality.
        assertTrue(LegacyHud.cfg.ceremonyQuality == 2 && LegacyHud.cfg.scale == 1.5f && Fx3.quality() == 2);   // clamped
        // Casting the bolt starts its cooldown.
        run("/calrarel-legacy ceremony test_grant vir", "key key.calrarel_sync.legacy_0", "tick");
        // Longer than the bolt's cooldown, so the HUD pops its ready alert with the key's name.
        sleep(2100);
        has(run("tick", "hud"), "Готово: «Молния Архиепископа» · Z");
    }

    @Test
    void onlyAdminsGrantAndATestNeverReplacesARealLegacy() {
        run("join Alex");
        ServerPlayer alex = l.player("Alex");
        // Alex is not an admin; the record check below shows this grant made nothing.
        run("as Alex /calrarel-legacy grant Alex vir");
        // The admin list request from a non-admin gets an error reply.
        has(send(alex, new LegacyAdmin.Req("{\"a\":\"list\"}")), "{\"k\":\"err\",\"msg\":\"Нет прав администратора.\"}");
        // A test grant sent by a non-admin is ignored, and Alex still has no record.
        act(alex, "{\"a\":\"cer\",\"op\":\"test_grant\",\"char\":\"vir\"}");
        assertNull(LegacyStore.get(alex.getUUID()));
        // Bob is not online, so the grant fails with an error message.
        LegacyAdminClient.request("grant", "Bob", "vir");
        run("tick");
        assertTrue(LegacyAdminClient.err && LegacyAdminClient.msg.startsWith("Bob не в сети"), LegacyAdminClient.msg);
        // A name containing a space is refused.
        LegacyAdminClient.request("grant", "Alex op", "vir");
        run("tick");
        assertEquals("Неверный ник или персонаж.", LegacyAdminClient.msg);
        run("/calrarel-legacy grant Steve vir");
        // Steve's real vir legacy is kept, and its test flag stays false.
        has(run("/calrarel-legacy ceremony test_grant bard"), "У тебя настоящее наследие («vir») — тест его не заменяет.");
        assertFalse(LegacyStore.get(steve().getUUID()).test);
    }
}
