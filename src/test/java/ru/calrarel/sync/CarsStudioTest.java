/*
 * Drives the mod end to end through one launched server and client, the way a player or admin
 * would: typing console lines, pressing keys, clicking text found in the screen dump and advancing
 * ticks. Each test then checks three things: the printed output, the requests the launcher records
 * for the website, and the mod's static client state. The Launcher and its world are shared by
 * every test, so a test first clears what it counts on, such as cars, cooldowns or open screens.
 * Short sleeps before commands and clicks keep each action past the mod's client-side rate limits
 * and tab animations.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import host.Launcher;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import ru.calrarel.sync.mixin.TeamFreezeMixin;

/** Cars, the title studio, donors, /niks, the achievement tests and the team freeze, started as their users start them. */
class CarsStudioTest {
    /**
     * Started once for the class. Cars, donors, titles and players stay between tests, so no test
     * may rely on another having run first.
     */
    static Launcher l;

    @BeforeAll
    static void start() throws Exception {
        // The config folder sits inside a fresh temporary directory, and its parent becomes the
        // game directory handed to the launcher below.
        Path cfg = Files.createDirectories(Files.createTempDirectory("cars-studio").resolve("config"));
        Files.writeString(cfg.resolve("calrarel-sync.json"), "{\"client_version_check\": false}");
        // No admins are listed, so Alex has no admin rights. The refusal checks against Alex rely
        // on this, while Steve, the host player, is an op (the studio test deops and re-ops him).
        Files.writeString(cfg.resolve("calrarel-admins.json"), "{\"require_client_mod\":false,\"admins\":[]}");
        // Makes Steve the niks owner, which is why /niks info reports him and Alex cannot see
        // /niks at all.
        Files.writeString(cfg.resolve("calrarel-niks.json"), "{\"owner_name\":\"Steve\",\"owner_uuid\":\"\"}");
        l = Launcher.start(cfg.getParent(), "Steve");
        // A second online player, used as a grant target, a passenger and the non-admin in refusal
        // checks.
        l.run("join Alex");
    }

    @AfterAll
    static void stop() { l.stop(); }

    /**
     * Starts every test with no screen open, so the screen dump that click() reads holds only what
     * the test itself opens.
     */
    @BeforeEach
    void closeScreens() { l.client().gui.setScreen(null); }

    /** Runs a console line (after the menu's 150 ms request limit) and checks that the output holds every part. */
    static String expect(String line, String... parts) throws Exception {
        // 170 ms clears the 150 ms limit with a little margin, so a request sent by the previous
        // step cannot make this one be dropped.
        Thread.sleep(170);
        return holds(l.run(line), parts);
    }

    /**
     * Returns the output unchanged so calls can chain. On failure the message prints the whole
     * output to show what did arrive.
     */
    static String holds(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "no «" + p + "» in\n" + out);
        return out;
    }

    /** Clicks the middle of the text drawn with this label; waits first, as a new tab slides in over 200 ms. */
    static String click(String label, String... parts) throws Exception {
        Thread.sleep(220);
        String s = l.run("screen");
        // Matches a dump line made of two spaces, the quoted label and "@x,y", one line at a time
        // because of (?m). Pattern.quote keeps labels with +, …, ← or ★ literal, and coordinates
        // may be negative.
        var m = Pattern.compile("(?m)^  \"" + Pattern.quote(label) + "\" @(-?\\d+),(-?\\d+)$").matcher(s);
        assertTrue(m.find(), "no \"" + label + "\" on\n" + s);
        // Clicks at half the label's drawn width and 2 pixels below its top. For example, a label
        // drawn at @100,40 that is 60 pixels wide is clicked at 130,42.
        int x = Integer.parseInt(m.group(1)) + l.client().font.width(label) / 2, y = Integer.parseInt(m.group(2)) + 2;
        return holds(l.run("click " + x + " " + y), parts);
    }

    /** Clicks the field showing this text or hint, empties it and types. */
    static void type(String field, String text) throws Exception {
        click(field);
        // Key 259 is GLFW's backspace. Forty presses empty any field holding up to 40 characters
        // before the new text is typed.
        for (int i = 0; i < 40; i++) l.run("press 259");
        l.run("type " + text);
    }

    static void scrollDown() {
        // A negative vertical amount scrolls the open tab down. The position (600,300) only needs
        // to fall over the scrollable part.
        l.client().gui.screen().mouseScrolled(600, 300, 0, -30);
        l.run("screen"); // the tab clamps the scroll as it draws
    }

    /**
     * Runs the line as the server console, not as a player, then ticks once so replies are
     * delivered. Console-only answers carry the "ok:" or "fail:" prefixes the tests look for.
     */
    static List<String> console(String line) {
        var src = l.server().createCommandSourceStack();
        l.server().getCommands().performPrefixedCommand(src, line);
        l.run("tick");
        return src.output;
    }

    static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }
    /**
     * Counts recorded website calls for one endpoint and action. Tests compare counts before and
     * after to prove a refused action never reached the site.
     */
    static int siteCalls(String endpoint, String action) { return l.site().requests(endpoint, action).size(); }
    /**
     * Body of the most recent matching call; getLast throws if none was made.
     */
    static JsonObject lastSite(String endpoint, String action) { return l.site().requests(endpoint, action).getLast().request(); }

    @Test
    void niksCommandsInfoResetReloadAndTheStatePush() throws Exception {
        expect("/niks info", "✦ NIKS: владелец Steve · " + l.player().getUUID());
        // The niks legacy is given first, and the 45 ticks below let its state reach Steve's
        // client before the key press.
        l.run("/calrarel-legacy niks 1");
        l.run("tick 45");
        // The Z ability key sends {"a":"z"}. This also starts the cooldown that the pushed state
        // shows as 8 later on.
        expect("key key.calrarel_sync.niks_z", "{\"a\":\"z\"}");
        Path state = l.gameDir().resolve("config/calrarel-niks-state.json");
        expect("/niks reset", "✦ NIKS: перезарядки сброшены");
        // Reset rewrites the state file to an empty ready map with refusal 0.
        assertEquals("{\"ready\":{},\"refusal\":0}", Files.readString(state));
        expect("/niks reload", "✦ NIKS: конфиг перечитан (calrarel-niks.json)", "calrarel_sync:niks_state");
        // Reload writes the config back pretty-printed with "enabled" present, and pushes
        // niks_state to the owner's client.
        holds(Files.readString(l.gameDir().resolve("config/calrarel-niks.json")), "\n  \"enabled\": true");
        // the owner's client holds the pushed state: cooldowns, params without the bound UUID
        l.run("tick 10");
        assertTrue(NiksClient.isNiks() && NiksClient.state.get("awakened").getAsBoolean());
        assertEquals(8, NiksClient.state.getAsJsonObject("cooldowns").get("z").getAsInt());
        assertTrue(NiksClient.params().has("cleave_range") && !NiksClient.params().has("owner_uuid"));
        // Alex is neither owner nor admin, so the command tree does not offer /niks to him at all.
        expect("as Alex /niks info", "[chat Alex] Unknown or incomplete command");
    }

    @Test
    void niksTabOpensTheWindowWhoseCardCasts() throws Exception {
        l.run("/calrarel-legacy niks 1");
        // Cooldowns are cleared so the card cast at the end is not refused after the Z cast in
        // another test.
        l.run("/niks reset");
        l.run("tick 45");
        l.run("key key.calrarel_sync.menu");
        click("Способности");
        holds(l.run("screen"), "\"Силы пробуждены\"");
        click("Окно Красный Барона (N)");
        assertInstanceOf(NiksScreen.class, l.client().gui.screen());
        // The heart-pulse card sends {"a":"v"} and heals both online players, Steve and Alex,
        // after which the window closes itself.
        click("Пульс сердца", "{\"a\":\"v\"}", "исцелено игроков — 2");
        assertNull(l.client().gui.screen());
    }

    @Test
    void carCommandsSpawnCountAndRemove() throws Exception {
        ServerPlayer p = l.player();
        // Clears cars left by other tests so the count below is exactly 2.
        l.run("/calrarel-car removeall");
        expect("/calrarel-car spawn", "🚗 Мустанг стоит перед тобой.");
        CarEntity car = CarServer.cars(p.level()).getFirst();
        // The car is placed 3.5 blocks away horizontally, with its yaw set to the player's yaw
        // plus 90.
        assertEquals(3.5, Math.hypot(car.getX() - p.getX(), car.getZ() - p.getZ()), 1e-6);
        assertEquals(p.getYRot() + 90f, car.getYRot());
        expect("/calrarel-car spawn ae86", "🚗 Тойота Спринтер Труэно AE86 стоит перед тобой.");
        expect("/calrarel-car spawn vaz", "Нет такой машины. Есть: mustang, ae86, lambo");
        // Only the mustang and the ae86 exist here, because "vaz" was refused with the list of
        // known models.
        expect("/calrarel-car count", "Машин в загруженных чанках: 2");
        expect("/calrarel-car remove", "Машина убрана.");
        // Console removeall takes the one car left after the nearest one was removed by the
        // player.
        assertTrue(console("calrarel-car removeall").contains("ok: Убрано машин: 1 (только в загруженных чанках)."));
        expect("/calrarel-car remove", "Рядом (12 блоков) нет машины.");
        expect("as Alex /calrarel-car spawn", "[chat Alex] Unknown or incomplete command");
    }

    @Test
    void carAdminScreenSendsTheCommands() throws Exception {
        // Empties the world so "Сколько машин" reports exactly 1 after the single spawn.
        l.run("/calrarel-car removeall");
        l.run("key key.calrarel_sync.admin");
        click("🚗 Машины");
        click("Вызвать", "🚗 Мустанг стоит перед тобой.");
        holds(l.run("screen"), "\"Вызываю: Мустанг\"");
        click("Сколько машин", "Машин в загруженных чанках: 1");
        // The first click only arms the button, which then shows the confirmation label clicked
        // next.
        assertFalse(click("Убрать все").contains("Убрано")); // two clicks
        click("Точно убрать ВСЕ?", "Убрано машин: 1");
        // Back returns to the admin screen the car tab was opened from.
        click("← Назад");
        assertInstanceOf(AdminScreen.class, l.client().gui.screen());
    }

    @Test
    void carTakesTwoRidersDrivesRamsAndSavesItsModel() throws Exception {
        ServerPlayer steve = l.player(), alex = l.player("Alex");
        ServerLevel level = steve.level();
        l.run("/calrarel-car removeall");
        l.run("/calrarel-car spawn lambo");
        CarEntity car = CarServer.cars(level).getFirst();
        // A sneaking player is refused with PASS, so sneak-clicking never boards.
        alex.setShiftKeyDown(true); // sneaking does not board
        assertEquals(InteractionResult.PASS, car.interact(alex, InteractionHand.MAIN_HAND, car.position()));
        alex.setShiftKeyDown(false);
        assertEquals(InteractionResult.SUCCESS, car.interact(steve, InteractionHand.MAIN_HAND, car.position()));
        assertEquals(InteractionResult.SUCCESS, car.interact(alex, InteractionHand.MAIN_HAND, car.position()));
        l.run("join Bob");
        ServerPlayer bob = l.player("Bob");
        // Two seats are already taken, so a third player gets PASS.
        assertEquals(InteractionResult.PASS, car.interact(bob, InteractionHand.MAIN_HAND, car.position()));
        // the first rider drives, W and A held: forward (yaw 90 → -x), the synced steering follows the client's input
        var zb = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED);
        // The zombie stands 24 blocks toward -x, which is straight ahead for yaw 90, so driving
        // forward for 60 ticks runs into it.
        zb.snapTo(car.getX() - 24, car.getY(), car.getZ(), 0, 0);
        level.addFreshEntity(zb);
        steve.zza = 1f;
        // The Input flags set are forward and left, so the server-side steering value reads 1
        // below.
        steve.setLastClientInput(new Input(true, false, true, false, false, false, false));
        l.run("tick 60");
        steve.zza = 0f;
        steve.setLastClientInput(Input.EMPTY);
        assertTrue(car.getX() < -25, "" + car);
        assertEquals(1f, car.getEntityData().get(CarEntity.STEER));
        // The zombie must have lost more than 4 + 0.45 × 8 = 7.6 health, leaving it below 12.4.
        assertTrue(zb.getHealth() < 20f - 4f - 0.45f * 8, "rammed: " + zb.getHealth());
        ValueOutput out = new ValueOutput();
        // Save and load round trip: the model written by addAdditionalSaveData must come back
        // through readAdditionalSaveData on a fresh entity.
        car.addAdditionalSaveData(out);
        CarEntity loaded = new CarEntity(CarEntity.TYPE, level); // saved and read back
        loaded.readAdditionalSaveData(new ValueInput(out.values()));
        assertEquals("lambo", loaded.model());
        // only a sneaking creative admin removes it by hitting
        assertFalse(car.hurtServer(level, level.damageSources().playerAttack(bob), 50f) || car.isRemoved());
        steve.setShiftKeyDown(true);
        steve.setGameMode(GameType.CREATIVE);
        // Steve sneaking in creative removes the car with a 1-damage hit, which also drops its
        // passengers.
        assertTrue(car.hurtServer(level, level.damageSources().playerAttack(steve), 1f));
        assertTrue(car.isRemoved() && car.getPassengers().isEmpty());
        steve.setShiftKeyDown(false);
        steve.setGameMode(GameType.SURVIVAL);
        // Bob leaves so only Steve and Alex stay online for the other tests.
        l.run("leave Bob");
        // on the client a boarding opens the door (26 ticks) through CarClient's hook
        CarEntity seen = new CarEntity(CarEntity.TYPE, l.client().level);
        l.client().level.addEntity(seen);
        assertTrue(CarClientHook.h != null && l.client().player.startRiding(seen));
        l.run("tick 6");
        // The door counter starts at 26 on boarding and drops by one each tick: 26 − 6 = 20.
        assertEquals(20, seen.doorTicks);
        l.client().player.stopRiding();
    }

    @Test
    void titlesCommandAndMenuButtonOpenTheStudioWithTheList() throws Exception {
        // The command sends ts_open to the client, and the client then asks the site for the title
        // list.
        expect("/calrarel titles", "{\"type\":\"ts_open\"}", "ingame_titles.php list");
        click("Титулы");
        holds(l.run("screen"), "\"⟨Шахтёр⟩\"");
        l.client().gui.setScreen(null);
        l.run("key key.calrarel_sync.menu");
        click("Админ");
        click("✦ Студия титулов");
        assertInstanceOf(TitleStudioScreen.class, l.client().gui.screen());
        // Opening the studio needs a player, so the console gets a refusal.
        assertTrue(console("calrarel titles").contains("fail: Студия титулов открывается только в игре."));
    }

    @Test
    void studioCreatesBlocksAndDeletesATitleFromTheForm() throws Exception {
        expect("/calrarel titles");
        click("Титулы");
        click("+ Нов…");
        type("Новый титул", "Звездочёт");
        // The id is typed with spaces and capitals, and the save request below carries it trimmed
        // and lower-cased as star_gazer.
        type("id_латиницей", " Star_Gazer ");
        type("Описание (видно в профиле)", "Смотрит на звёзды");
        click("Звёзды ✦");
        click("★");
        // The rarity and kind buttons lie below the first view, so the tab is scrolled to reach
        // them.
        scrollDown();
        click("Мифический");
        click("✦ Эксклюзивный (игрок настраивает сам)");
        click("Создать титул", "Титул «Звездочёт» создан.");
        holds(lastSite("ingame_titles.php", "save").toString(), "\"code\":\"star_gazer\"", "\"frame\":\"star\"", "\"icon\":\"★\"",
                "\"rarity\":4", "\"kind\":\"exclusive\"", "\"is_unique\":true");
        // the form now edits the saved title: "Сохранить" sends its id, and a resized window keeps the form
        var studio = l.client().gui.screen();
        // Resizing to the same size rebuilds the screen's widgets. The form must still hold the
        // saved title afterwards.
        studio.resize(studio.width, studio.height);
        scrollDown();
        click("Сохранить");
        // Once created, the title is edited in place, so the save request now carries its id.
        assertTrue(lastSite("ingame_titles.php", "save").getAsJsonObject("title").has("id"));
        assertEquals("Смотрит на звёзды", lastSite("ingame_titles.php", "save").getAsJsonObject("title").get("description").getAsString());
        // blocking and deleting it
        scrollDown();
        click("Заблокировать", "Титул заблокирован.");
        assertEquals("blocked", lastSite("ingame_titles.php", "status").get("status").getAsString());
        holds(l.run("screen"), "эксклюзив · 0 вл. · блок\"");
        scrollDown();
        // The first click only arms deletion, so no delete request is sent yet.
        assertFalse(click("Удалить").contains("ingame_titles.php delete")); // two clicks
        click("Точно удалить?", "Титул «Звездочёт» удалён.");
        // After deletion the title is gone from the list as well.
        assertFalse(l.run("screen").contains("Звездочёт"));
    }

    @Test
    void studioGrantsAndRevokesATitle() throws Exception {
        expect("/calrarel titles");
        click("Титулы");
        click("⟨Легенда глубин⟩");
        click("Владельцы и выдача");
        type("Ник игрока", "Alex");
        click("30 дней");
        click("Выдать", "Титул «Легенда глубин» выдан Alex на 30 дн.");
        // The grant carries 30 days and the UUID resolved for the nick Alex.
        holds(lastSite("ingame_titles.php", "grant").toString(), "\"days\":30", "\"uuid\":\"" + l.player("Alex").getUUID());
        assertTrue(CalrarelSync.POKE);
        // The owners list counts one owner and names the admin who granted it.
        holds(l.run("screen"), "\"ВЛАДЕЛЬЦЫ (1)\"", "· выдал Steve\"");
        click("Забрать", "Титул «Легенда глубин» забран у Alex.");
        holds(l.run("screen"), "\"Титул ещё никому не выдан.\"");
    }

    @Test
    void studioDonorsAndLogTabs() throws Exception {
        expect("/calrarel titles");
        click("Донаторы");
        type("Ник игрока", "Alex");
        click("Выдать кристалл", "Кристалл донатера выдан Alex.");
        // The donor flag is checked through TitleFx, not only through the studio's own reply.
        assertTrue(TitleFx.isDonor(l.player("Alex").getUUID()));
        click("Донаторы");
        holds(l.run("screen"), "\"ДОНАТОРЫ (1)\"", " Alex\"");
        click("Забрать", "Кристалл донатера снят: Alex.");
        assertFalse(TitleFx.isDonor(l.player("Alex").getUUID()));
        click("Журнал");
        String screen = holds(l.run("screen"), "Steve: забрал кристалл донатера у Alex");
        // Every log entry shows its time as two-digit day.month and hour:minute.
        assertTrue(Pattern.compile("\"\\d\\d\\.\\d\\d \\d\\d:\\d\\d\" @").matcher(screen).find(), screen);
        // a bad nick is stopped on the client
        click("Донаторы");
        // The nick field now shows "Alex", which is why it is found by that text.
        type("Alex", "ab");
        int before = siteCalls("ingame_titles.php", "donor_set");
        click("Выдать кристалл");
        // "ab" is shorter than 3 characters. The client refuses it, and the count below proves no
        // donor_set reached the site.
        holds(l.run("hud"), "Ник: 3–16 латинских букв, цифр или _.");
        assertEquals(before, siteCalls("ingame_titles.php", "donor_set"));
    }

    @Test
    void donorCommandsGiveListAndRemove() throws Exception {
        var alex = l.player("Alex").getUUID();
        // The nick typed as Al-ex is granted to and reported as Alex.
        expect("/calrarel donor give Al-ex", "[chat Steve] Кристалл донатера выдан Alex.");
        assertTrue(TitleFx.isDonor(alex));
        expect("/calrarel donor list", "Донаторы (1): Alex");
        assertTrue(console("calrarel donor remove Alex").contains("ok: Кристалл донатера снят: Alex."));
        assertFalse(TitleFx.isDonor(alex));
        // A console action is sent to the site with the actor name Console.
        assertEquals("Console", lastSite("ingame_titles.php", "donor_set").getAsJsonObject("actor").get("name").getAsString());
        expect("/calrarel donor list", "Донаторы (0): пока никого");
        expect("/calrarel donor give a", "Ник: 3–16 латинских букв, цифр или _.");
    }

    @Test
    void achievementTestAndProgressTest() throws Exception {
        // A level-3 test for Steve plays a reveal for miner_III but grants nothing.
        expect("/calrarel achievement test 3", "Тестовая церемония уровня 3 для Steve — достижение не выдаётся.",
                "calrarel_sync:reveal RevealPayload[achievementId=miner_III");
        expect("/calrarel achievement test 5 Alex", "\"id\":\"monster_hunter_V\"");
        expect("/calrarel achievement test 2 Nobody", "Игрок не в сети.");
        // The value 1200 is reported clamped to the target 1000, with rarity 5 passed through.
        expect("/calrarel achievement progress-test 1200 1000 5", "\"value\":1000,\"target\":1000", "\"rarity\":5");
        assertTrue(console("calrarel achievement progress-test").contains("fail: Тест показывается только в игре."));
    }

    @Test
    void ownerRestylesTheirExclusiveTitle() throws Exception {
        Thread.sleep(170);
        // Grants title 4 to Steve directly through the studio request; the tick below delivers it.
        TitleStudioScreen.request("grant", json("{\"id\":4,\"target\":\"Steve\"}"));
        l.run("tick");
        l.run("key key.calrarel_sync.menu");
        click("Титулы");
        Thread.sleep(1500); // set_title: one per 1.5 s
        click("Установить", "ingame_menu.php set_title");
        click("✎ Настроить");
        type("Основатель", "Первый");
        Thread.sleep(2100); // ts_edit: one per 2 s
        click("Сохранить", "Титул сохранён — его уже видят в TAB и чате.");
        // The owner's edit addresses the exclusive title as ct_ followed by its id, 4.
        assertEquals("ct_4", lastSite("ingame_menu.php", "ts_edit").get("key").getAsString());
        assertInstanceOf(MenuScreen.class, l.client().gui.screen());
        // the title is active, so the new look shows at once in TAB
        holds(l.player().getTeam().getPlayerPrefix().getString(), "Первый");
    }

    @Test
    void teamFreezeDropsCrystalFrameOnlyUpdatesWhileAnimationIsOff() throws Exception {
        // The mixin's handler is called by reflection on an anonymous subclass, playing the part
        // of the injection at the head of the packet handler.
        var hook = TeamFreezeMixin.class.getDeclaredMethod("calrarel$freezeTitle", ClientboundSetPlayerTeamPacket.class, CallbackInfo.class);
        hook.setAccessible(true);
        // A client team named in the ar_ plus twelve hex digits form that player teams use.
        var team = l.client().level.getScoreboard().addPlayerTeam("ar_0123456789ab");
        team.setPlayerPrefix(Component.literal("\uE003 ⟨Тест⟩ "));
        // what the mixin does at the head of handleSetPlayerTeamPacket: cancel, or let the client apply the packet
        java.util.function.Function<String, Boolean> arrives = prefix -> {
            // A team-change packet that carries only new parameters, here just the prefix.
            var pkt = new ClientboundSetPlayerTeamPacket(team.getName(), null, null, List.of(), Optional.of(
                    new ClientboundSetPlayerTeamPacket.Parameters(Component.empty(), Component.literal(prefix), Component.empty())));
            CallbackInfo ci = new CallbackInfo("handleSetPlayerTeamPacket", true);
            try { hook.invoke(new TeamFreezeMixin() {}, pkt, ci); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
            // As in the real handler, the packet is applied only when the hook did not cancel it.
            if (!ci.isCancelled()) l.client().getConnection().handleSetPlayerTeamPacket(pkt);
            return ci.isCancelled();
        };
        MenuClient.settings.titleAnim = false;
        // With animation off, an update whose only change is the first character is cancelled, and
        // the old prefix stays.
        assertTrue(arrives.apply("\uE007 ⟨Тест⟩ "));
        assertEquals("\uE003 ⟨Тест⟩ ", team.getPlayerPrefix().getString());
        // A changed title text is not cancelled and is applied.
        assertFalse(arrives.apply("\uE007 ⟨Другой⟩ "));
        assertEquals("\uE007 ⟨Другой⟩ ", team.getPlayerPrefix().getString());
        MenuClient.settings.titleAnim = true;
        // With animation on, even a first-character-only update passes.
        assertFalse(arrives.apply("\uE001 ⟨Другой⟩ "));
    }

    @Test
    void calrarelBranchesAreForAdminsOnly() throws Exception {
        // Baseline for proving that no donor list was fetched for a refused player.
        int lists = siteCalls("ingame_titles.php", "donor_list");
        for (String cmd : new String[]{"calrarel donor list", "calrarel donor give Alex", "calrarel titles", "calrarel achievement test 1"})
            expect("as Alex /" + cmd, "[chat Alex] Incorrect argument for command");
        assertEquals(lists, siteCalls("ingame_titles.php", "donor_list"));
    }

    @Test
    void studioRefusesNonAdminsBadNicksUnknownOpsAndBadEdits() throws Exception {
        // Steve's profile, needed to deop and re-op him.
        NameAndId me = new NameAndId(l.player().getGameProfile());
        int grants = siteCalls("ingame_titles.php", "grant");
        Thread.sleep(170);
        // A nick containing "!" is refused before any grant is sent.
        TitleStudioScreen.request("grant", json("{\"id\":1,\"target\":\"Steve!\"}"));
        expect("tick", "Ник: 3–16 латинских букв, цифр или _.");
        TitleStudioScreen.request("drop_tables", null);
        expect("tick", "Неизвестное действие.");
        // Without op, even a list request is refused. Op is restored straight after so the
        // remaining steps and other tests keep admin rights.
        l.server().getPlayerList().deop(me);
        TitleStudioScreen.request("list", null);
        expect("tick", "Недостаточно прав для выполнения действия.");
        l.server().getPlayerList().op(me);
        assertEquals(grants, siteCalls("ingame_titles.php", "grant"));
        // the owner's edit: the key must be ct_<digits>, every value at most 64 characters
        int edits = siteCalls("ingame_menu.php", "ts_edit");
        // Waits out the 2 s ts_edit limit so the server checks the data rather than the pace.
        Thread.sleep(2100);
        // "4" is refused because the key must be ct_ followed by digits.
        MenuClient.request("{\"action\":\"ts_edit\",\"key\":\"4\",\"design\":{\"name\":\"x\"}}");
        expect("tick", "Неверные данные титула.");
        Thread.sleep(2100);
        // 65 characters is one over the 64-character limit.
        MenuClient.request("{\"action\":\"ts_edit\",\"key\":\"ct_4\",\"design\":{\"name\":\"" + "x".repeat(65) + "\"}}");
        expect("tick", "Слишком длинное значение.");
        assertEquals(edits, siteCalls("ingame_menu.php", "ts_edit"));
    }
}
