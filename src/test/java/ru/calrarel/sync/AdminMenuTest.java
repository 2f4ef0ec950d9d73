/*
 * End-to-end tests that drive one shared server-and-client launcher through console lines such as
 * join, key, press, type, click, tick, screen and hud, then check the printed text for substrings.
 * All tests share the launcher, its config files, the local player and its menu rate limit. That
 * is why tests close the screen first, make joined players leave and wait with calm() between menu
 * requests. With OrderAnnotation the three @Order questionnaire tests run first and in sequence,
 * each relying on the one before; unordered tests follow.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;
import host.Launcher;
import net.minecraft.server.players.NameAndId;
import org.junit.jupiter.api.*;

/** Admin panel and player menu, started by keys, commands, clicks and joins through the launcher. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminMenuTest {
    /**
     * Temporary root holding config/, where the JSON files are written and later read back by the
     * tests.
     */
    static Path dir;
    static Launcher l;

    @BeforeAll
    static void start() throws Exception {
        // createDirectories returns the config path, and getParent gives back the temporary root,
        // so later resolves of config/… land inside the created folder.
        dir = Files.createDirectories(Files.createTempDirectory("admin-menu").resolve("config")).getParent();
        // joined players without the mod's client are let in; no calrarel-admins.json: ops only, client mod required
        Files.writeString(dir.resolve("config/calrarel-sync.json"), "{\"client_version_check\": false}");
        // Starts everything with the local player's name; every test reuses this one launcher.
        l = Launcher.start(dir, "Steve");
    }

    @AfterAll static void stop() { l.stop(); }

    /**
     * Closes any screen a previous test left open, so at() and click() see only what the current
     * test opens.
     */
    @BeforeEach void noScreen() { l.client().gui.setScreen(null); }

    static void has(String out, String... parts) {
        // The failure message, with the full output, is built only when the check fails.
        for (String p : parts) assertTrue(out.contains(p), () -> "no «" + p + "» in:\n" + out);
    }
    static void lacks(String out, String part) { assertFalse(out.contains(part), () -> "«" + part + "» in:\n" + out); }

    /** Runs console lines in order; what they printed, together. */
    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // Each line's output ends with a newline, so substrings from different lines never run
        // together.
        for (String line : lines) out.append(l.run(line)).append('\n');
        return out.toString();
    }
    static String screen() { return l.run("screen"); }

    /** Draws the open screen; where the first text drawn exactly as {@code label} starts. */
    static int[] at(String label) {
        String scr = screen();
        // A drawn text shows as a line starting with the label in quotes followed by " @". A label
        // therefore matches only text drawn exactly so (for example, "1" does not match "10"), and
        // the first such line wins.
        for (String t : scr.split("\n"))
            if (t.strip().startsWith("\"" + label + "\" @")) {
                // The coordinates come after the last '@', so a label that itself holds '@' still
                // parses.
                String[] xy = t.substring(t.lastIndexOf('@') + 1).split(",");
                return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
            }
        // fail throws, so this line never returns; its generic return type lets it stand as the
        // method's result.
        return fail("no \"" + label + "\" on the screen:\n" + scr);
    }
    /** Clicks just inside the text drawn as each label in turn (drawing first); what the last click printed. */
    static String click(String... labels) {
        String out = "";
        // Each label is looked up again after the previous click, so a button on a screen or
        // dialog that the click opened is found. Adding 2 on both axes lands just inside the
        // text's start. Only the last click's output is kept.
        for (String label : labels) { int[] xy = at(label); out = l.run("click " + (xy[0] + 2) + " " + (xy[1] + 2)); }
        return out;
    }
    /** The mouse wheel over the middle of the open screen; negative is down. */
    static void wheel(int notches) { l.client().gui.screen().mouseScrolled(480, 270, 0, notches); }
    /** The menu takes one action per player per 0.8–4 s (one timestamp for all actions). */
    static void calm(long ms) throws InterruptedException { Thread.sleep(ms); }
    /** Payloads as the panel and the menu send them. */
    static String admin(String json) { AdminClient.request(json); return l.run("tick"); }
    /**
     * Like admin(), the client only queues the request; the tick that follows carries it to the
     * server, and that tick's output holds the answer.
     */
    static String menu(String json) { MenuClient.request(json); return l.run("tick"); }
    /**
     * Waits first, so the rate limit from an earlier request has passed.
     */
    static String menu(long waitMs, String json) throws InterruptedException { calm(waitMs); return menu(json); }
    /** A joined player (no mod client), selected in the panel opened by /admin. */
    static void panelOn(String name) { run("join " + name, "/admin"); click(name); }
    /** The menu opened by its key, then a section key (49 = 1 … 57 = 9). */
    static void menuAt(int key) { run("key key.calrarel_sync.menu", "press " + key); }

    @Test void opensThePanelByF6AndAdminCommand() {
        // The key sends the open request; the answer shows the local player as op, and then the
        // panel opens.
        has(l.run("key key.calrarel_sync.admin"), "admin_request Request[json={\"action\":\"open\"}]",
                "State[json={\"open\":true,\"message\":\"\",\"op\":true,\"me\":\"Steve\"", "open ru.calrarel.sync.AdminScreen");
        has(screen(), "АДМИН-ПАНЕЛЬ", "в сети: ", "РЕЖИМ ИГРЫ", "ВЫДАТЬ ПРЕДМЕТ");
        has(click("✦ Наследие"), "open ru.calrarel.sync.LegacyAdminScreen");
        // Closes the panel directly, since @BeforeEach runs only before a test.
        noScreen();
        has(l.run("/admin"), "open ru.calrarel.sync.AdminScreen");
        has(click("← Меню"), "open ru.calrarel.sync.MenuScreen");
    }

    @Test void actsOnTheSelectedPlayer() {
        panelOn("Alex");
        has(click("Творческий"), "[vanilla] /gamemode creative Alex", "Alex: режим «Творческий»");
        has(click("Вылечить"), "/effect give Alex minecraft:instant_health 1 20 true",
                "/effect clear Alex minecraft:poison", "/effect clear Alex minecraft:wither");
        has(click("Накормить"), "/effect give Alex minecraft:saturation 1 40 true");
        has(click("Телепорт к нему"), "/tp Steve Alex");
        has(click("Позвать к себе"), "/tp Alex Steve");
        lacks(click("Очистить инвентарь"), "/clear"); // clear and kick ask first
        has(click("Да"), "[vanilla] /clear Alex");
        // Two labels: the kick button, then the confirmation. Only the confirmation's output is
        // returned and checked.
        has(click("Кикнуть", "Да"), "/kick Alex Отключён администратором", "Alex отключён с сервера");
        // Joined players leave at the end, so later tests, such as the online count in the TAB
        // list, see only their own.
        l.run("leave Alex");
    }

    @Test void givesAnItemPickedFromTheGridWithTheCountClamped() {
        panelOn("Ann"); click("Предмет: алмаз, diamond…"); l.run("type emerald");
        int[] label = at("ВЫДАТЬ ПРЕДМЕТ"); // the grid starts 34 px under it
        // 42 is 8 px past the grid's start 34 px below the label, and x is 8 px right of the
        // label. That point lies inside the grid where the filtered emerald entry is drawn.
        l.run("click " + (label[0] + 8) + " " + (label[1] + 42));
        has(screen(), "\"Emerald\"");
        // The count field holding 1 is clicked, its digit deleted and 9999 typed. The next check
        // expects 6400, the same cap that limits 100000 in the bad-value test, while a count of 0
        // becomes 1.
        click("1"); run("press 259", "type 9999");
        has(click("Выдать"), "\"action\":\"give\",\"target\":\"Ann\",\"value\":\"minecraft:emerald\",\"count\":6400",
                "[vanilla] /give Ann minecraft:emerald 6400", "Выдано Ann: emerald × 6400");
        l.run("leave Ann");
    }

    @Test void opGrantsAndRevokesPanelAdmin() throws Exception {
        panelOn("Bea");
        has(click("★ Выдать админку", "Да"), "[chat Bea] ✦ Тебе выдали права администратора CALRAREL", "Bea теперь администратор");
        // Granting writes the admins file, listing the player and turning require_client_mod on.
        has(Files.readString(dir.resolve("config/calrarel-admins.json")), "\"require_client_mod\": true", "\"name\": \"Bea\"");
        assertTrue(l.player("Bea").events.stream().anyMatch(e -> e.startsWith("permission level")));
        // a listed admin passes /admin; without the mod's client the panel comes as a chat notice
        has(l.run("as Bea /admin"), "[chat Bea] ⚠ У тебя старая версия мода CALRAREL Sync");
        has(click("Снять админку", "Да"), "[chat Bea] Права администратора CALRAREL сняты.");
        lacks(Files.readString(dir.resolve("config/calrarel-admins.json")), "Bea");
        // After the revoke the player is neither op nor listed, so /admin is not a known command
        // for them.
        has(run("as Bea /admin", "leave Bea"), "[chat Bea] Unknown");
    }

    @Test void managesSiteAchievementsOfThePlayer() {
        panelOn("Ada"); click("Достижения");
        // Opening the tab sends ach_list, and the site answers 200.
        has(screen(), "\"action\":\"ach_list\",\"target\":\"Ada\"", "[site] 200 ingame_admin.php list");
        has(screen(), "Достижений: 0 из 6", "Шахтёр I");
        has(click("Выдать"), "ingame_admin.php grant", "Достижение «Шахтёр I» выдано Ada.");
        // The grant is checked on the site itself, not only in the printed text.
        assertTrue(l.site().owns("Ada", "miner_I"));
        // Clicking the owned achievement leads to Забрать, which also needs confirmation.
        has(click("Есть", "Забрать", "Да"), "ingame_admin.php revoke");
        assertFalse(l.site().owns("Ada", "miner_I"));
        l.run("leave Ada");
    }

    @Test void controlsTimeAndWeatherFromTheWorldTab() {
        l.run("/admin");
        has(click("Мир", "Ночь"), "[vanilla] /time set 13000", "Время: ночь");
        has(click("⏸ Остановить время"), "/time pause", "/gamerule advance_time false", "Время остановлено");
        has(click("▶ Запустить время"), "/time resume", "/gamerule advance_time true");
        has(click("⚡ Гроза"), "[vanilla] /weather thunder");
        has(click("Закрепить погоду"), "[vanilla] /gamerule advance_weather false", "Погода закреплена");
    }

    @Test void giveAFamiliarAndACaseFromTheGiveTab() {
        l.run("/admin");
        has(click("Выдача", "Аурелион", "Да"), "\"action\":\"fam_give\",\"target\":\"Steve\",\"value\":\"aurelion\"", "\"type\":\"case_world\"",
                "Выдан фамильяр «Аурелион» игроку Steve");
        l.run("/admin"); // the case opening in the world closed the panel
        has(click("Выдача", "Кейс эффектов", "Да"), "Выдаю кейс Steve…", "ingame_pass.php admin_give_cos_case", "«Кейс эффектов» выдан игроку Steve",
                "Тебе выдан Кейс эффектов!");
    }

    @Test void givesACosmeticThroughTheSiteAndToastsOnlyWhenNew() {
        has(admin("{\"action\":\"cos_give\",\"target\":\"Steve\",\"value\":\"trail_sculk\"}"), "Выдаю косметику Steve…",
                "ingame_pass.php admin_give_cosmetic", "Тебе выдана косметика");
        String again = admin("{\"action\":\"cos_give\",\"target\":\"Steve\",\"value\":\"trail_sculk\"}");
        // A repeat grant of an owned cosmetic still reports the target but gives the player no new
        // toast.
        has(again, "→ Steve");
        lacks(again, "Тебе выдана косметика");
    }

    @Test void inviteAcceptAnthemAndSpot() {
        l.run("join Cid");
        has(l.run("/ceremony invite"), "[chat Cid] ✦ Steve приглашает тебя на церемонию «Вечное»  [⟶ ТЕЛЕПОРТИРОВАТЬСЯ]",
                "[chat Steve] ✦ Приглашение на церемонию отправлено: ");
        has(l.run("as Cid /ceremony accept"), "[chat Cid] ✦ Ты на церемонии.",
                "/execute at Steve rotated as Steve rotated ~ 0 run tp Cid ^-2.80 ^ ^-3.00 facing entity Steve eyes");
        assertTrue(l.player("Cid").sounds.stream().anyMatch(x -> x.startsWith("calrarel_sync:fx.warp")));
        // A non-op cannot invite; the invite argument is refused for them.
        has(l.run("as Cid /ceremony invite"), "[chat Cid] Incorrect argument");
        has(l.run("/ceremony spot set"), "✦ Место церемонии сохранено");
        // The anthem payload appears only after the following ticks.
        has(run("/ceremony anthem", "tick 5"), "✦ Гимн CALRAREL запущен", "{\"type\":\"anthem_play\"}");
        has(l.run("/ceremony stop"), "{\"type\":\"anthem_stop\"}");
        has(run("/ceremony spot clear", "leave Cid"), "Место церемонии сброшено");
    }

    @Test void kicksAJoinedPlayerWithoutTheModButNotAnOp() {
        run("join Bob", "join Carl op");
        // A joined player without the mod client is not kicked during the first 99 ticks but is
        // kicked by the next one; the op is never kicked.
        lacks(l.run("tick 99"), "[disconnect] Bob");
        String out = l.run("tick");
        has(out, "[disconnect] Bob: CALRAREL обновился!");
        lacks(out, "[disconnect] Carl");
        l.run("leave Carl");
    }

    @Test void opensTheMenuAndItsKeysWork() throws Exception {
        has(l.run("key key.calrarel_sync.menu"), "menu_req Req[json={\"action\":\"open\"}]",
                "\"type\":\"menu\",\"admin\":true,\"name\":\"Steve\",\"stats\":{\"play_ticks\"", "open ru.calrarel.sync.MenuScreen");
        // The menu data received from the server includes site data.
        assertTrue(MenuClient.data.has("site"));
        // Key 50 opens section 2, and then its Обзор subsection is clicked.
        l.run("press 50"); click("Обзор");
        has(screen(), "Профиль  ›  Обзор");
        l.run("press 258");
        has(screen(), "Профиль  ›  Титулы");
        // Waiting past the 4 s upper end of the limit lets the first refresh through; the second,
        // sent at once, is refused.
        calm(4100);
        has(click("⟳"), "ingame_menu.php all", "Данные профиля обновлены.");
        has(click("⟳"), "Подожди пару секунд перед обновлением.");
        has(l.run("press 82"), "close ru.calrarel.sync.MenuScreen");
    }

    @Test void readOnlyViewsAndAchievementDetail() {
        menuAt(49);
        has(screen(), "Привет, Steve!", "БЫСТРЫЙ ДОСТУП");
        l.run("press 50"); click("Достижения");
        has(screen(), "Профиль  ›  Достижения", "Пути");
        click("✦");
        has(screen(), "Закрыть");
        l.run("press 256"); click("Статистика");
        has(screen(), "ИГРОВАЯ СТАТИСТИКА СЕРВЕРА", "Игровых сессий", "Дракон Края: 0");
    }

    @Test void profileButtonsLeadToSiteAndQuestionnaire() throws Exception {
        menuAt(50); click("Обзор");
        has(screen(), "Регистрация на сайте", "АНКЕТА");
        // Scrolls down so the lower buttons are drawn before click() looks for them.
        wheel(-10);
        has(click("Открыть профиль на сайте"), "open net.minecraft.client.gui.screens.ConfirmLinkScreen");
        has(screen(), "https://profile-site.example/profile.php");
        // Waits past the 0.8 s lower bound before the questionnaire request.
        l.run("press 256"); calm(900);
        has(click("Приватность"), "open ru.calrarel.sync.QuestionnaireScreen", "\"action\":\"q_get\"");
    }

    @Test void setsStylesAndClearsATitle() throws Exception {
        admin("{\"action\":\"ach_grant\",\"target\":\"Steve\",\"value\":\"miner_I\"}"); // brings the title «Шахтёр»
        // A long wait comes before the refresh, and shorter waits separate the title actions that
        // follow.
        menuAt(50); click("Титулы"); calm(4100); click("⟳"); calm(1600);
        has(click("Установить"), "set_title\",\"key\":\"miner\"", "\"type\":\"title_result\",\"ok\":true", "Титул «Шахтёр» установлен.");
        has(l.run("hud"), "Титул «Шахтёр» установлен.");
        click("✎ Стиль", "Радуга");
        calm(1600);
        has(click("Сохранить"), "\"action\":\"set_title_style\",\"key\":\"miner\",\"color\":\"#9AA2AC\",\"fx\":\"rainbow\"",
                "Стиль титула сохранён.");
        calm(1600);
        has(click("Снять"), "set_title\",\"key\":\"\"", "Активный титул снят.");
    }

    @Test void settingsToggleIsSavedAtOnce() throws Exception {
        menuAt(56);
        Path file = dir.resolve("config/calrarel-client.json");
        click("Красивый список игроков (TAB)");
        // The file is read right after each click: the first click turns fancyTab off, and the
        // second turns it back on.
        assertFalse(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("fancyTab").getAsBoolean());
        click("Красивый список игроков (TAB)");
        assertTrue(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("fancyTab").getAsBoolean());
    }

    @Test void adminTabQuickActionsAndPanel() {
        l.run("join Dan"); menuAt(57);
        has(click("☀ День"), "[vanilla] /time set 1000");
        has(click("Дождь"), "[vanilla] /weather rain");
        has(click("✦ Пригласить на церемонию"), "[chat Dan] ✦ Steve приглашает тебя");
        has(click("✦ Студия титулов"), "TitleStudioScreen");
        l.run("press 256");
        has(click("Открыть панель управления"), "menu_req Req[json={\"action\":\"admin\"}]", "open ru.calrarel.sync.AdminScreen");
        l.run("leave Dan");
    }

    @Test void familiarsAndCasesTabsSendTheirRequests() throws Exception {
        admin("{\"action\":\"fam_give\",\"target\":\"Steve\",\"value\":\"ekhorn\"}");
        admin("{\"action\":\"case_give\",\"target\":\"Steve\",\"value\":\"unified\"}"); calm(500); menuAt(51);
        has(screen(), "Эхорн");
        has(click("ПРИЗВАТЬ"), "\"action\":\"fam\",\"op\":\"summon\"");
        calm(500); l.run("press 53");
        has(screen(), "Мои кейсы");
        has(click("ОТКРЫТЬ КЕЙС"), "\"action\":\"pass\",\"op\":\"open_");
    }

    @Test void passTabIsReachedFromThePassScreen() throws Exception {
        calm(500); l.run("key key.calrarel_sync.menu");
        has(run("press 55", "screen"), "open ru.calrarel.sync.PassScreen");
        has(click("Косметика"), "open ru.calrarel.sync.MenuScreen");
        has(screen(), "Пропуск");
        // PassScreen.lastOpen is false once the menu has replaced the pass screen.
        assertFalse(PassScreen.lastOpen);
    }

    @Test void tradeTabTransferNeedsTwoClicks() {
        l.run("join Eve"); menuAt(54);
        has(click("◈ Перевести"), "open ru.calrarel.sync.PayScreen");
        l.run("type 50");
        // The first click only arms the transfer and relabels the button; the payment goes out on
        // the confirming click.
        lacks(click("Перевести"), "\"a\":\"pay\"");
        has(click("Подтвердить 50 ◈"), "\"a\":\"pay\"", "\"nick\":\"Eve\"", "50");
        l.run("leave Eve");
    }

    /**
     * Runs first, while the join of the launcher's player is recent. Within 800 ticks the server
     * asks the site for the questionnaire status and sends the prompt.
     */
    @Test @Order(1) void questionnaireReminderAfterJoinShowsOnTheHud() {
        has(l.run("tick 800"), "ingame_menu.php q_status", "{\"type\":\"q_prompt\"}");
        has(l.run("hud"), "[J] ЗАПОЛНИТЬ АНКЕТУ");
    }

    @Test @Order(2) void questionnaireIsFilledAndSaved() throws Exception {
        calm(900);
        has(l.run("key key.calrarel_sync.questionnaire"), "\"action\":\"q_get\"", "open ru.calrarel.sync.QuestionnaireScreen");
        l.run("type Nikita");
        lacks(click("Далее →", "СОХРАНИТЬ АНКЕТУ"), "q_save"); // no role chosen: refused on the client
        has(screen(), "Выбери свою роль.");
        // Picking a role and then waiting lets the save pass both the client check and the rate
        // limit.
        click("⛏ Шахтёр"); calm(2100);
        has(click("СОХРАНИТЬ АНКЕТУ"), "\"real_name\":\"Nikita\"", "\"role\":\"miner\"", "\"type\":\"q_saved\"",
                "Анкета сохранена", "close ru.calrarel.sync.QuestionnaireScreen");
        lacks(l.run("hud"), "ЗАПОЛНИТЬ АНКЕТУ");
    }

    @Test @Order(3) void savedAnswersFillTheQuestionnaireOfANewSessionAndAreSavedBack() throws Exception {
        QuestionnaireScreen.DRAFT.loaded = false;   // a new client session: the draft is empty
        QuestionnaireScreen.DRAFT.name = QuestionnaireScreen.DRAFT.role = "";
        calm(2100);
        l.run("key key.calrarel_sync.questionnaire");
        // The screen fills from the answers saved by the previous test, not from the cleared
        // draft.
        has(screen(), "Nikita");
        calm(2100);
        has(click("Далее →", "СОХРАНИТЬ АНКЕТУ"), "\"real_name\":\"Nikita\"", "\"role\":\"miner\"", "Анкета сохранена");
    }

    @Test void publicProfileLookupNotFoundAndShortNick() throws Exception {
        menuAt(50); click("Обзор"); wheel(-10);
        has(click("Профиль игрока…"), "open ru.calrarel.sync.PublicProfileScreen");
        calm(1300);
        has(run("type Nobody1", "press 257"), "Игрок «Nobody1» не найден.");
        has(screen(), "Введи ник и нажми «Найти»."); // the screen stops waiting and can search again
        // Seven deletions remove the seven characters of the unknown nick before the next search.
        for (int i = 0; i < 7; i++) l.run("press 259");
        calm(1300);
        has(run("type Steve", "press 257"), "\"type\":\"public_profile\",\"profile\":{\"name\":\"Steve\"");
        has(screen(), "Регистрация", "Достижения", "Роль");
        for (int i = 0; i < 5; i++) l.run("press 259");
        lacks(run("type ab", "press 257"), "public_profile"); // refused on the client
    }

    @Test void balanceHudAndToastsFollowTheSite() throws Exception {
        l.site().setBalance("Steve", 1500);
        calm(4100); l.run("key key.calrarel_sync.menu"); click("⟳");
        has(run("press 256", "hud"), "ОСКОЛКИ ЭХА", "\"1 500\"", "Данные профиля обновлены.");
        l.site().setBalance("Steve", 1200);
        calm(4100); l.run("key key.calrarel_sync.menu"); click("⟳");
        // The toast shows the difference, 1200 − 1500 = −300.
        has(run("press 256", "hud"), "\"1 200\"", "−300");
    }

    @Test void tabListShowsCardsOnlineCountAndFooter() {
        l.run("join Fay");
        l.client().options.keyPlayerList.setDown(true); // TAB held while the HUD draws
        String hud = l.run("hud");
        l.client().options.keyPlayerList.setDown(false);
        // The HUD output was captured before the leave; the two online are the local player and
        // the joined one.
        has(run("leave Fay") + hud, "2 в сети", "Fay", "tab.server.example");
    }

    @Test void everyJoinIsWrittenToThePlayerHistory() throws Exception {
        l.run("join Gus");
        // The history file is keyed by player UUID, and each key holds an array.
        var seen = JsonParser.parseString(Files.readString(dir.resolve("config/calrarel-players.json"))).getAsJsonObject();
        assertTrue(seen.has(l.player().getUUID().toString()));
        assertEquals(3, seen.getAsJsonArray(l.player("Gus").getUUID().toString()).size());
        l.run("leave Gus");
    }

    @Test void nonAdminIsRefusedEverywhere() {
        NameAndId steve = new NameAndId(l.player().getGameProfile());
        // The deop is undone in finally, so later tests keep op rights even if a check fails.
        l.server().getPlayerList().deop(steve);
        try {
            has(admin("{\"action\":\"open\"}"), "Недостаточно прав для выполнения действия.");
            has(menu("{\"action\":\"admin\"}"), "Недостаточно прав для выполнения действия.");
            has(l.run("/admin"), "Unknown");
            has(l.run("/ceremony anthem"), "Incorrect argument");
            lacks(l.run("/ceremony"), "Приглашение на церемонию отправлено"); // bare /ceremony accepts instead
            // Without rights, the menu has no Админ tab.
            lacks(run("key key.calrarel_sync.menu", "screen"), "\"Админ\"");
        } finally {
            l.server().getPlayerList().op(steve);
        }
    }

    @Test void fileAdminUsesThePanelButOnlyAnOpGrantsAdmin() {
        // The local player is added to the admins file while still op, then deopped. The file
        // entry alone opens the panel but cannot grant admin rights.
        l.run("join Hal"); admin("{\"action\":\"admin_grant\",\"target\":\"Steve\"}");
        NameAndId steve = new NameAndId(l.player().getGameProfile());
        l.server().getPlayerList().deop(steve);
        try {
            has(l.run("/admin"), "open ru.calrarel.sync.AdminScreen");
            has(admin("{\"action\":\"admin_grant\",\"target\":\"Hal\"}"), "Выдавать админку может только оп сервера.");
        } finally {
            l.server().getPlayerList().op(steve);
            // Removes the file entry so later tests see the player as op only.
            admin("{\"action\":\"admin_revoke\",\"target\":\"Steve\"}"); l.run("leave Hal");
        }
    }

    @Test void badTargetsValuesAndCountsAreRefusedOrClamped() {
        l.run("join Ivy");
        // The fifth column is what the output must hold. A target with extra text counts as
        // offline, and a mode name in another case is accepted. A count of 0 becomes 1 and 100000
        // is capped at 6400; unknown actions all get one generic refusal.
        String[][] cases = { // {action, target, value, count} → what the admin hears or the server runs
                {"heal", "Nobody", "", "0", "Игрок не в сети."}, {"heal", "Ivy; op me", "", "0", "Игрок не в сети."},
                {"gamemode", "Ivy", "god", "0", "Неизвестный режим."}, {"gamemode", "Ivy", "Creative", "0", "/gamemode creative Ivy"},
                {"give", "Ivy", "diamond 64", "1", "Неверный предмет."}, {"give", "Ivy", "minecraft:paper", "0", "/give Ivy minecraft:paper 1"},
                {"give", "Ivy", "minecraft:paper", "100000", "/give Ivy minecraft:paper 6400"},
                {"case_give", "Ivy", "cos:X", "0", "Неверный кейс."}, {"cos_give", "Ivy", "A", "0", "Неверная косметика."},
                {"fam_give", "Ivy", "unicorn", "0", "Нет такого фамильяра: unicorn"},
                {"ach_grant", "Ivy", "bad id!", "0", "Неверное достижение."}, {"fly", "Ivy", "", "0", "Неизвестное действие."},
                {"world", "", "eclipse", "0", "Неизвестное действие."}};
        for (String[] c : cases)
            has(admin("{\"action\":\"" + c[0] + "\",\"target\":\"" + c[1] + "\",\"value\":\"" + c[2] + "\",\"count\":" + c[3] + "}"), c[4]);
        l.run("leave Ivy");
    }

    @Test void menuRequestsAreCheckedAndRateLimited() throws Exception {
        // The first request waits out the limit. The second, sent at once, is refused as too
        // frequent even though the first failed its key check, so refused requests still count.
        has(menu(4100, "{\"action\":\"set_title\",\"key\":\"bad key!\"}"), "Неизвестный титул.");
        has(menu("{\"action\":\"set_title\",\"key\":\"miner\"}"), "Слишком часто — подожди секунду.");
        // Waits differ by action: 1.6 s before title actions, 2.1 s before questionnaire saves and
        // 1.3 s before profile lookups.
        has(menu(1600, "{\"action\":\"set_title_style\",\"key\":\"miner\",\"color\":\"red\",\"fx\":\"shine\"}"), "Неверные параметры стиля.");
        has(menu(1600, "{\"action\":\"set_title\",\"key\":\"legend\"}"), "Этот титул тебе не принадлежит.");
        has(menu(2100, "{\"action\":\"q_save\",\"q\":{\"story\":\"" + "x".repeat(701) + "\"}}"), "Слишком длинный текст.");
        has(menu(2100, "{\"action\":\"q_save\",\"q\":\"text\"}"), "Неверные данные анкеты.");
        has(menu(1300, "{\"action\":\"public_profile\",\"target\":\"a b\"}"), "Ник: 3–16 латинских букв, цифр или _.");
        // These two follow without a wait, yet get their own errors rather than the rate-limit
        // message.
        has(menu("{\"action\":\"dance\"}"), "Неизвестное действие.");
        has(menu("not json"), "Не удалось выполнить действие.");
    }
}
