package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;

import javax.imageio.ImageIO;

import com.google.gson.*;
import host.Launcher;
import net.fabricmc.fabric.api.event.player.*;
import net.minecraft.core.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.*;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.*;
import net.minecraft.world.item.*;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.*;
import org.junit.jupiter.api.*;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import ru.calrarel.sync.mixin.AdminPermsMixin;

/** Core jobs through the launcher. client_version_check is off so that `join` players (no mod client) get in; Alex is
 *  listed in calrarel-admins.json; the weekly Deep Night schedule is off unless a test sets it. */
class CoreTest {
    static Launcher l;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("calrarel-core");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/calrarel-sync.json"), "{\"client_version_check\":false}");
        Files.writeString(dir.resolve("config/calrarel-admins.json"), "{\"require_client_mod\":false,\"admins\":[{\"uuid\":\""
                + UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)) + "\",\"name\":\"Alex\"}]}");
        Files.writeString(dir.resolve("config/calrarel-event.json"), "{\"enabled\":false}");
        l = Launcher.start(dir, "Steve");
    }

    @AfterAll
    static void stop() { l.stop(); }

    static void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), () -> "no «" + p + "» in\n" + out); }
    static Path config(String name) { return l.gameDir().resolve("config").resolve(name); }
    static void join(String name) { if (l.player(name) == null) l.run("join " + name); }
    static String prefix() { return l.server().getScoreboard().getPlayersTeam("Steve").getPlayerPrefix().getString(); }
    static String lastIngest() { return l.site().requests("achievements_ingest.php", null).getLast().request().toString(); }

    /** Ticks in steps of 20, letting the web workers answer between steps. */
    static String ticks(int n) { String out = ""; for (int i = 0; i < n; i += 20) out += l.run("tick 20") + "\n"; return out; }

    static void breakBlocks(ServerPlayer p, int n) {
        for (int i = 0; i < n; i++)
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(p.level(), p, new BlockPos(i, 0, -5), Blocks.STONE.defaultBlockState(), null);
    }

    /** Right-clicks the top of the block below {@code at} with a block in hand, the block appears, one tick. */
    static void place(ServerPlayer p, BlockPos at) {
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(new BlockItem(Blocks.STONE, new Item.Properties())));
        UseBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(at.getX(), at.getY(), at.getZ()), Direction.UP, at.below(), false));
        p.level().setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        l.run("tick");
    }

    /** Draws the open screen and clicks the first text drawn exactly as {@code text}. */
    static String clickOn(String text) {
        String screen = l.run("screen");
        for (String line : screen.split("\n"))
            if (line.startsWith("  \"" + text + "\" @")) {
                String[] xy = line.substring(line.lastIndexOf('@') + 1).split(",");
                return l.run("click " + (Integer.parseInt(xy[0]) + 2) + " " + (Integer.parseInt(xy[1]) + 2));
            }
        return fail("no \"" + text + "\" on\n" + screen);
    }

    static void skipAllReveals() {   // Shift + the skip key drops every queued reveal
        l.client().getWindow().heldKeys.add(340);
        l.run("key key.calrarel_sync.skip");
        l.client().getWindow().heldKeys.remove(340);
    }

    @Test
    void statsFromBreakKillAndPlacementAreSentToTheSite() throws Exception {
        ServerPlayer sp = l.player();
        ServerLevel level = sp.level();
        CalrarelState.PlayerData d = CalrarelSync.STATE.player(sp.getUUID());
        long mined = d.blocks_mined, killed = d.mobs_killed, placed = d.blocks_placed, play = d.play_seconds + 7;
        sp.getStats().setValue(Stats.CUSTOM.get(Stats.PLAY_TIME), (int) play * 20);
        sp.getStats().setValue(Stats.CUSTOM.get(Stats.WALK_ONE_CM), 350);
        int before = l.site().requests("achievements_ingest.php", null).size();
        breakBlocks(sp, 1);
        EntityTypes.ZOMBIE.spawn(level, new BlockPos(2, 0, 2), EntitySpawnReason.NATURAL).hurtServer(level, level.damageSources().playerAttack(sp), 1000f);
        ticks(80);   // each change is sent within seconds, not at the 60 s flush
        place(sp, new BlockPos(5, 0, 5));
        ticks(80);
        assertTrue(l.site().requests("achievements_ingest.php", null).size() >= before + 2);
        has(lastIngest(), "\"stats\":{\"play_time_seconds\":" + play + ",\"distance_blocks\":3,\"blocks_mined\":" + (mined + 1)
                + ",\"blocks_placed\":" + (placed + 1) + ",\"mobs_killed\":" + (killed + 1) + "}");
        has(Files.readString(config("calrarel-sync-state.json")).replaceAll("\\s", ""), "\"name\":\"Steve\"", "\"pending\":[]");
        // totals only rise: a lower live play time is not sent; a creative player's breaks are not counted
        sp.getStats().setValue(Stats.CUSTOM.get(Stats.PLAY_TIME), 20);
        sp.setGameMode(GameType.CREATIVE);
        breakBlocks(sp, 1);
        sp.setGameMode(GameType.SURVIVAL);
        breakBlocks(sp, 1);
        ticks(80);
        has(lastIngest(), "\"play_time_seconds\":" + play + ",\"distance_blocks\":3,\"blocks_mined\":" + (mined + 2) + ",");
    }

    @Test
    void unlockFromThePollIsCountedDownShownRevealedAndAckedWithinTheLimits() {
        assertTrue(l.startOutput().contains("[vanilla] /kill @e[tag=calrarel_fx]"));   // leftovers swept at server start
        join("Alex");   // no mod client next to Steve: the server-side show runs too
        breakBlocks(l.player(), 10);
        String out = "";
        for (int i = 0; i < 80 && !out.contains("calrarel_sync:reveal"); i++) out += l.run("tick 20");
        assertTrue(l.site().owns("Steve", "miner_I"));
        has(out, "[actionbar Steve] ✦ Достижение будет получено через 10 с ✦", "через 1 с", "ingame_bridge.php ack", "→ {\"ok\":true,\"acked\":1}",
                "[chat Alex] ✦ Steve открыл достижение «Шахтёр I»  Обычное", "\"text\":\"Получено новое достижение: «Шахтёр I»\"",
                "RevealPayload[achievementId=miner_I, name=Шахтёр I · Награда: титул «Шахтёр», rarity=1]");
        out += ticks(120);
        has(out, "summon minecraft:item_display", "\"minecraft:item_model\":\"calrarel_sync:ach/miner_i\"", "summon minecraft:text_display");
        assertTrue(out.matches("(?s).*/ride @e\\[tag=afx_\\d+i,limit=1] mount Steve.*/kill @e\\[tag=afx_\\d+].*"), out);
        // rarity is clamped to 1..6; at most 3 announcements a minute per player
        join("Finn");
        AchievementFx.play(l.server(), l.player("Finn"), "low", "Низ", 0);
        for (int i = 0; i < 3; i++) AchievementFx.play(l.server(), l.player("Finn"), "gift", "Дар · Награда: 5 ◈", 9);
        out = l.run("tick");
        has(out, "[chat Steve] ✦ Finn открыл достижение «Низ»  Обычное", "\"id\":\"gift\",\"name\":\"Дар\",\"rarity\":6");
        assertEquals(2, out.split("\\[chat Steve] ✦ Finn удостоен дара Создателя — «Дар»  Вечное", -1).length - 1);   // 3 a minute
        List<String> ran = new ArrayList<>();   // Later, which timed the countdown: max(1, ticks) server ticks
        Later.run(3, () -> ran.add("3"));
        Later.run(0, () -> ran.add("0"));
        l.run("tick");
        assertEquals(List.of("0"), ran);
        l.run("tick 2");
        assertEquals(List.of("0", "3"), ran);
    }

    @Test
    void achievementTestCommandPlaysTheRevealOnTheClientAndGrantsNothing() throws Exception {
        skipAllReveals();
        has(l.run("/calrarel achievement test 2"), "[chat Steve] Тестовая церемония уровня 2 для Steve — достижение не выдаётся.",
                "\"type\":\"afx\"", "\"rarity\":2", "\"test\":true", "RevealPayload[achievementId=wanderer_II, name=Тест: редкое, rarity=2]");
        assertFalse(l.site().owns("Steve", "wanderer_II"));
        l.run("hud");   // the overlay takes the reveal on its first frame
        Thread.sleep(1500);
        has(l.run("hud"), "✦  НОВОЕ ДОСТИЖЕНИЕ  ✦", "\"Тест: редкое\"", "\"РЕДКОЕ\"");
        l.run("key key.calrarel_sync.skip");   // 2.3 s of cinematic for this tier: the banner comes only after a skip
        l.run("hud");
        Thread.sleep(400);
        has(l.run("hud"), "\"CALRAREL · РЕДКОЕ\"");
        skipAllReveals();
    }

    @Test
    void nearCompletionIsAnnouncedAndShownAsAToast() throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 6; i++) {   // each placement is flushed and followed by a poll; every 6th brings paths
            place(l.player(), new BlockPos(20 + i, 0, 20));
            out.append(ticks(80));
        }
        has(out.toString(), "{\"type\":\"near\",\"id\":\"builder_I\",\"name\":\"Строитель I\",\"rarity\":2,\"stat\":\"blocks_placed\"");
        has(l.run("hud"), "✦ ДОСТИЖЕНИЕ БЛИЗКО", "Строитель I", "Осталось поставить");
        ticks(200);
        has(Files.readString(config("calrarel-near-state.json")).replaceAll("\\s", ""), "\"builder_I\":50");
        has(l.run("/calrarel achievement progress-test 90 100 4"), "Показано тестовое уведомление «Достижение близко»",
                "\"value\":90,\"target\":100,\"threshold\":95", "\"test\":true");
    }

    @Test
    void versionGateRefusesClientsWithoutTheProtoChannelAdmitsTheModClientAndHealthReportsJoins() {
        l.run("tick");
        CalrarelConfig gate = new CalrarelConfig();   // the gate as a server with client_version_check on runs it
        VersionGate.initServer(gate);
        try {
            has(l.run("join Vic"), "[disconnect] Vic during configuration: §b§lCALRAREL§r\\n\\n§fУ тебя старая версия сборки CALRAREL");
            l.run("leave Steve");
            assertFalse(l.run("join Steve").contains("[disconnect]"));
            assertNotNull(l.player());
            gate.min_client_protocol = VersionGate.PROTO + 1;   // the server wants a newer build
            l.run("leave Steve");
            has(l.run("join Steve"), "[disconnect] Steve during configuration: §b§lCALRAREL§r\\n\\n§fУ тебя устаревшая версия мода");
            has(l.run("screen"), "\"CALRAREL: нужно обновить сборку\"");
        } finally {
            gate.client_version_check = false;
            join("Steve");
        }
        // join timings go into the health report (the first one carries Steve's start)
        has(l.site().requests("server_health.php", null).getFirst().request().toString(), "\"tps\":20.0", "\"version\":\"1.0.0\"",
                "\"event\":false", "{\"name\":\"Steve\",\"ping\":0}", "\"type\":\"join\",\"name\":\"Steve\",\"ms\":");
    }

    @Test
    void deepNightRunsWithItsBossBarAndWarnsBeforeAScheduledNight() throws Exception {
        has(l.run("/calrarel-event start 5"), "[chat Steve] Ночь Глубин запущена на 5 мин.");
        has(l.run("tick 20"), "[title Steve] §bНочь Глубин", "§b🌑 Началась Ночь Глубин!");
        assertTrue(l.player().events.contains("bossbar show: 🌑 Ночь Глубин") && DeepNight.passMult() == 2);
        has(l.run("/calrarel-event status"), "Ночь Глубин идёт, осталось 4 мин.");
        join("Gus");
        has(l.player("Gus").events.toString(), "bossbar show: 🌑 Ночь Глубин — осталось 5 мин");
        has(l.run("/calrarel-event stop") + l.run("tick 20"), "Ночь Глубин остановлена.", "[chat Gus] §3🌑 Ночь Глубин закончилась.");
        assertTrue(l.player("Gus").events.stream().anyMatch(e -> e.startsWith("bossbar hide")) && DeepNight.passMult() == 1);
        ZonedDateTime at = ZonedDateTime.now(ZoneId.of("Asia/Krasnoyarsk")).plusMinutes(5);
        Files.writeString(config("calrarel-event.json"), "{\"day\":\"" + at.getDayOfWeek() + "\",\"start\":\""
                + String.format("%02d:%02d", at.getHour(), at.getMinute()) + "\",\"warn_minutes\":[5]}");
        try {
            has(l.run("/calrarel-event reload") + l.run("tick 20"), "[chat Steve] §3🌑 Через 5 мин. начнётся §bНочь Глубин§3");
        } finally {
            Files.writeString(config("calrarel-event.json"), "{\"enabled\":false}");
            l.run("/calrarel-event reload");
        }
    }

    @Test
    void mobsNearALegacyHeroGrowByTierSpawnExtrasAndPayBonusXp() {
        join("Cara");
        ServerPlayer cara = l.player("Cara");
        cara.snapTo(1000, 0, 1000, 0, 0);
        ServerLevel level = cara.level();
        for (int i = 0; i < 441; i++) level.setBlock(new BlockPos(990 + i / 21, -1, 990 + i % 21), Blocks.STONE.defaultBlockState(), 3);
        l.run("/calrarel-legacy grant Cara bard");
        Zombie zb = EntityTypes.ZOMBIE.spawn(level, new BlockPos(1003, 0, 1003), EntitySpawnReason.NATURAL);
        Zombie named = EntityTypes.ZOMBIE.spawn(level, new BlockPos(1004, 0, 1004), EntitySpawnReason.NATURAL);
        named.setCustomName(Component.literal("Бобби"));
        l.run("tick 40");
        assertTrue(zb.getMaxHealth() == 30f && named.getMaxHealth() == 20f);   // level 1 → tier 1: health ×1.5; named mobs are left alone
        l.run("/calrarel-legacy level Cara 20");
        l.run("tick 40");
        assertTrue(zb.getMaxHealth() == 50f && zb.getAttributeValue(Attributes.ARMOR) == 8.0);   // tier 3: ×2.5, armour 2 + 6
        MobPower.onNaturalSpawn(zb, level);   // what NaturalSpawnMixin reports for a NATURAL spawn
        l.run("tick");
        int extras = 0;
        for (var e : level.getAllEntities()) if (e.entityTags().contains(MobPower.EXTRA_TAG)) extras++;
        assertTrue(extras >= 1 && extras <= 4, "extras " + extras);
        zb.hurtServer(level, level.damageSources().playerAttack(cara), 1000f);
        boolean bonus = false;
        for (var e : level.getAllEntities()) bonus |= e instanceof ExperienceOrb o && o.getValue() == 10 && e.getX() > 1000;
        assertTrue(bonus);
    }

    @Test
    void adminsListedInTheFileUseAdminCommandsAndGetGamemasterLevel() throws Exception {
        join("Alex");
        join("Bob");
        String alex = l.run("as Alex /calrarel-event status");
        assertTrue(alex.contains("[chat Alex] ") && !alex.contains("Unknown"), alex);
        has(l.run("as Bob /calrarel-event status"), "[chat Bob] Unknown or incomplete command");
        // AdminPermsMixin on MinecraftServer.getProfilePermissions; the stand-in weaves no mixins, Mixin's call is made here
        Method m = AdminPermsMixin.class.getDeclaredMethod("calrarel$adminPermissions", NameAndId.class, CallbackInfoReturnable.class);
        m.setAccessible(true);
        for (String name : List.of("Alex", "Bob")) {
            NameAndId who = new NameAndId(l.player(name).getGameProfile());
            var cir = new CallbackInfoReturnable<>("getProfilePermissions", true, l.server().getProfilePermissions(who));
            m.invoke(new AdminPermsMixin() {}, who, cir);
            assertEquals(name.equals("Alex"), cir.getReturnValue() == LevelBasedPermissionSet.GAMEMASTER, name);
        }
    }

    @Test
    void droppedConnectionGetsAHintAndAReportAndTheMainMenuPlayConnectsAgain() throws Exception {
        try {
            l.run("tick 100");   // a ping sample every 5 s of play
            l.player().connection.disconnect(Component.literal("Timed out (session=abcdef0123456789)"));
            l.run("tick");
            has(l.run("screen"), "\"CALRAREL: связь с сервером пропала\"", "Отчёт сохранён: connection-");
            String text = Files.readString(Files.list(l.gameDir().resolve("calrarel-reports")).max(Path::compareTo).orElseThrow());
            has(text, "Обрыв на этапе: игра (play)", "Timed out (<скрыто>");
            assertTrue(!text.contains("abcdef0123") && text.matches("(?s).*Пинг во время игры \\(секунда: мс\\): \\d+:\\d+ .*"), text);
            has(clickOn("📄 Отчёт о подключении (открыть папку)"), "[open link] " + l.gameDir().resolve("calrarel-reports"));
            l.client().gui.setScreen(new CalrarelTitleScreen());   // the main menu as TitleScreenMixin swaps it in
            Thread.sleep(700);   // the buttons fade in
            l.run("press 256");   // Esc does nothing here
            has(l.run("screen"), "CalrarelTitleScreen", "\"Одиночная игра\"", "\"Настройки\"");
            has(clickOn("Играть"), "[connect] CALRAREL " + Launcher.SERVER_ADDRESS, "open net.minecraft.client.gui.screens.ConnectScreen");
        } finally {
            join("Steve");
        }
    }

    @Test
    void exclusiveTitleIsRestyledByItsOwnerWithinTheServerChecksAndDonorCrystalJoinsIt() throws Exception {
        MenuClient.request("{\"action\":\"ts_admin\",\"op\":\"grant\",\"id\":4,\"target\":\"Steve\",\"permanent\":true}");
        has(l.run("tick"), "Титул «Основатель» выдан Steve навсегда.");
        Thread.sleep(2100);
        MenuClient.request("{\"action\":\"set_title\",\"key\":\"ct_4\"}");
        l.run("tick");
        has(prefix(), "⟨Основатель⟩");
        l.run("key key.calrarel_sync.menu");
        clickOn("Титулы");
        has(clickOn("✎ Настроить"), "open ru.calrarel.sync.ExclusiveTitleScreen");
        clickOn("Основатель");
        for (int i = 0; i < 10; i++) l.run("press 259");
        l.run("type Легенда");
        clickOn("Звёзды ✦");
        Thread.sleep(2100);
        has(clickOn("Сохранить"), "\"action\":\"ts_edit\",\"key\":\"ct_4\",\"design\":{\"name\":\"Легенда\",\"color\":\"#6FFFE9\",\"color2\":\"\",\"frame\":\"star\"",
                "Титул сохранён — его уже видят в TAB и чате.", "close ru.calrarel.sync.ExclusiveTitleScreen");
        has(prefix(), "✦ Легенда ✦");
        l.run("press 256");
        // a donor crystal (U+E000–E003) goes in front at once and its frame moves every 3 ticks
        has(l.run("/calrarel donor give Steve"), "Кристалл донатера выдан Steve.");
        Set<Character> frames = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            l.run("tick 3");
            frames.add(prefix().charAt(0));
        }
        assertTrue(frames.size() > 1 && frames.stream().allMatch(c -> c >= '\uE000' && c <= '\uE003') && prefix().endsWith("✦ Легенда ✦ "), prefix());
        has(l.run("/calrarel donor remove Steve"), "Кристалл донатера снят: Steve.");
        assertTrue(prefix().chars().noneMatch(c -> c >= 0xE000 && c <= 0xE003) && l.server().getScoreboard().getPlayersTeam("Steve").getName()
                .equals("ar_" + l.player().getUUID().toString().replace("-", "").substring(0, 12)));
        // names are cleaned of format codes and private-use glyphs; the server checks the key, lengths and pace of edits
        assertEquals("Админ ✦ супер", TitleLook.clean("  Адм§ин\u0007 \uE001✦  супер ", true, 32));
        assertEquals("Админ супер", TitleLook.clean("  Адм§ин\u0007 \uE001✦  супер ", false, 32));
        String tooLong = "{\"action\":\"ts_edit\",\"key\":\"ct_4\",\"design\":{\"name\":\"" + "x".repeat(65) + "\"}}";
        Thread.sleep(2100);
        MenuClient.request("{\"action\":\"ts_edit\",\"key\":\"founder\",\"design\":{\"name\":\"X\"}}");
        has(l.run("tick"), "Неверные данные титула.");
        MenuClient.request(tooLong);
        has(l.run("tick"), "Слишком часто — подожди пару секунд.");
        Thread.sleep(2100);
        MenuClient.request(tooLong);
        String out = l.run("tick");
        assertTrue(out.contains("Слишком длинное значение.") && !out.contains("ingame_menu.php ts_edit"), out);
    }

    @Test
    void websiteSkinReplacesTheDefaultOnlyForAProperSkin() throws Exception {
        PlayerSkin vanilla = PlayerSkin.defaultFor(UUID.randomUUID());   // CalrarelSkins.apply is what PlayerSkinMixin calls
        for (String size : List.of("Steve 64", "Ann 32", "Zed 48")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, Integer.parseInt(size.split(" ")[1]), BufferedImage.TYPE_INT_ARGB), "png", png);
            l.site().setSkin(size.split(" ")[0], png.toByteArray(), size.startsWith("Steve"));
            assertSame(vanilla, CalrarelSkins.apply(size.split(" ")[0], vanilla));   // downloaded in the background
        }
        l.run("tick");
        PlayerSkin steve = CalrarelSkins.apply("Steve", vanilla), ann = CalrarelSkins.apply("Ann", vanilla);
        assertTrue(steve.body().toString().contains("calrarel:skins/steve_") && steve.model() == PlayerModelType.SLIM);
        assertTrue(ann.body().toString().contains("calrarel:skins/ann_") && ann.model() == PlayerModelType.WIDE);   // 64×32 converted
        assertSame(vanilla, CalrarelSkins.apply("Zed", vanilla));   // 64×48 refused
    }

    @Test
    void readyAlertPopsUpWhenACooldownEnds() throws Exception {
        try {
            l.run("/calrarel-legacy ceremony test_grant bard");   // test legacy: cooldowns of at most 2 s
            l.run("key key.calrarel_sync.legacy_0");
            l.run("tick");
            Thread.sleep(2100);
            l.run("tick");
            has(l.run("hud"), "\"Готово: «Песчаный вихрь» · Z\"");
        } finally {
            l.run("/calrarel-legacy ceremony test_revoke");
        }
    }

    @Test
    void syncNeedsHttpsAndALongSecretAndSiteErrorsFailTheCall() throws Exception {
        Path file = config("calrarel-sync.json");
        String kept = Files.readString(file), on = "{\"enabled\":true,\"sync_interval_seconds\":5,\"poll_interval_seconds\":7200,";
        try {
            Files.writeString(file, on + "\"site_url\":\"http://game-portal.example\",\"api_secret\":\"" + "s".repeat(32) + "\"}");
            assertFalse(CalrarelConfig.load().enabled);
            Files.writeString(file, on + "\"site_url\":\"https://game-portal.example\",\"api_secret\":\"" + "s".repeat(31) + "\"}");
            assertFalse(CalrarelConfig.load().enabled);
            Files.writeString(file, on + "\"site_url\":\"https://game-portal.example\",\"api_secret\":\"" + "s".repeat(32) + "\"}");
            CalrarelConfig ok = CalrarelConfig.load();
            assertTrue(ok.enabled && ok.sync_interval_seconds == 20 && ok.poll_interval_seconds == 600);
        } finally {
            Files.writeString(file, kept);
        }
        JsonObject bad = JsonParser.parseString("{\"action\":\"nope\"}").getAsJsonObject();
        assertEquals("website response: unknown action", assertThrows(IllegalStateException.class, () -> CalrarelSync.HTTP.post("ingame_bridge.php", bad)).getMessage());
        assertThrows(IllegalStateException.class, () -> CalrarelSync.HTTP.post("nothing.php", new JsonObject()));   // HTTP 404
    }
}
