/*
 * Takes one shared server through a season of the pass, cosmetics, item and player skins, pay and
 * trade. Steve acts through the mod's client screens, while Alex acts through direct calls to the
 * server handlers. Tests run in Order and depend on one another: the level from test 1 sets what
 * later claims return, premium bought in 3 is delivered in 4, and site balances carry through pay
 * and trade. The helpers use the launcher's text commands: "screen" lists labels with coordinates,
 * "click" hits them, and "tick" advances the server and returns its output. Test 99 stops the site
 * and the server, so it must stay last.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.util.List;
import java.util.regex.*;
import javax.imageio.ImageIO;

import com.google.gson.*;
import host.*;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.*;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.*;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.*;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.*;

/**
 * Pass, cosmetics, item skins, trade and pay (the eye glow is in requiem/SkinEyeGlowTest). Steve plays with the mod's client, Alex joins without it. Steve's season moves on
 * through the ordered tests: activity → claims → premium → deliveries → cosmetics and cases.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PassTradeTest {
    /**
     * Static because one launcher is started in BeforeAll and shared by all the ordered tests.
     */
    private static Launcher l;
    private static ServerPlayer steve;

    @BeforeAll
    static void start() throws Exception {
        // The config files are written before Launcher.start so the server reads them on startup.
        Path dir = Files.createTempDirectory("pass");
        Files.createDirectories(dir.resolve("config"));
        // Alex and Bob join without the mod's client and are not sent away for that
        Files.writeString(dir.resolve("config/calrarel-sync.json"), "{\"client_version_check\": false}");
        Files.writeString(dir.resolve("config/calrarel-admins.json"), "{\"require_client_mod\": false, \"admins\": []}");
        l = Launcher.start(dir, "Steve");
        steve = l.player();
        l.run("join Alex");
    }

    @AfterAll static void stop() { l.stop(); }
    /**
     * Each test starts with no screen open, so a screen left over from an earlier test cannot take
     * its clicks or key presses.
     */
    @BeforeEach void noScreen() { l.client().gui.setScreen(null); }

    private static ServerPlayer alex() { return l.player("Alex"); }
    /**
     * Rethrows an interrupt unchecked so the helpers can pause without declaring exceptions.
     */
    private static void pause(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }
    private static void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), p + " missing in:\n" + out); }
    /**
     * Copies the list and streams over that copy rather than over the recorded list itself.
     */
    private static boolean any(List<String> lines, String prefix) { return List.copyOf(lines).stream().anyMatch(x -> x.startsWith(prefix)); }
    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }
    /** What Alex's client would send on legacy_act, handed to the server's trade handler. */
    private static void act(String msg) { TradeServer.handle(alex(), json(msg)); }
    private static void cosmetics(String... sets) { for (String s : sets) l.run("/calrarel cosmetics set " + s); }
    private static String file(String name) throws Exception { Path f = l.gameDir().resolve("config/" + name); return Files.exists(f) ? Files.readString(f) : ""; }
    /**
     * Only the "report" requests to ingame_pass.php; getLast is the newest one.
     */
    private static List<Website.Request> reports() { return l.site().requests("ingame_pass.php", "report"); }

    /** A pass request as PassClient sends it; the server takes one per 400 ms. */
    private static String pass(String op, String slot, String cosmetic) { pause(450); PassClient.request(op, null, null, slot, cosmetic); return l.run("tick"); }
    /** A click that sends a pass request, after the server's 400 ms. */
    private static String send(String text) { pause(450); return click(text); }

    /** Clicks the first text on the open screen that starts with {@code text}. */
    private static String click(String text) {
        String s = l.run("screen");
        // Screen lines read "label" @x,y, and the pattern takes the first label starting with text
        // and its possibly negative coordinates. The click goes 2 pixels in from that corner.
        Matcher m = Pattern.compile("\"" + Pattern.quote(text) + "[^\"]*\" @(-?\\d+),(-?\\d+)").matcher(s);
        assertTrue(m.find(), text + " is not on screen:\n" + s);
        return l.run("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2));
    }

    /** R opens the menu (or the pass, if it was shown last: «← Меню» leads back), then a tab. */
    private static void menuTab(String tab) {
        pause(450);
        l.run("key key.calrarel_sync.menu");
        // R reopens the pass screen if the pass was shown last, so "← Меню" leads back to the menu
        // before the tab is chosen.
        if (l.client().gui.screen() instanceof PassScreen) click("← Меню");
        click(tab);
        l.run("screen");
    }

    /**
     * Fires Fabric's after-break event directly with a stone state and a null block entity, so no
     * real block has to exist at pos.
     */
    private static void breakBlock(BlockPos pos) { PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(steve.level(), steve, pos, Blocks.STONE.defaultBlockState(), null); }
    /**
     * Each break uses a different x, so n calls give n distinct positions.
     */
    private static void mine(int n) { for (int i = 0; i < n; i++) breakBlock(new BlockPos(i, 60, 5)); }

    private static void kill(LivingEntity victim) {
        // The victim is put two blocks from Steve and killed with his player-attack source, so the
        // kill counts for him.
        victim.snapTo(steve.getX() + 2, steve.getY(), steve.getZ(), 0, 0);
        steve.level().addFreshEntity(victim);
        victim.die(steve.damageSources().playerAttack(steve));
    }

    /** Brings the pass report forward and lets it run: local cosmetic sets then last until the next one (30 s). */
    private static void reportNow() { mine(1); l.run("tick 45"); }

    /** The stack the inventory holds after one of that item is given. */
    private static ItemStack held(Item item) {
        steve.getInventory().add(new ItemStack(item));
        // The stack passed to add is not kept. The first matching stack in the 36 main slots is
        // returned, so an earlier stack of the item wins if there is one.
        return java.util.stream.IntStream.range(0, 36).mapToObj(steve.getInventory()::getItem).filter(st -> st.is(item)).findFirst().orElseThrow();
    }

    private static int count(ServerPlayer p, Item item) {
        // Sums only the 36 main and hotbar slots, so armour and offhand are not counted.
        return java.util.stream.IntStream.range(0, 36).map(i -> p.getInventory().getItem(i).is(item) ? p.getInventory().getItem(i).getCount() : 0).sum();
    }

    private static JsonObject counters(JsonObject report) {
        for (var p : report.getAsJsonArray("players"))
            if (p.getAsJsonObject().get("nick").getAsString().equals("Steve")) return p.getAsJsonObject().getAsJsonObject("counters");
        // Returns an empty object when Steve is absent, so counter lookups yield null and the
        // assertion shows it.
        return new JsonObject();
    }

    /** Item model, banner colour, our mark and equipment asset of a stack, as one line. */
    private static String look(ItemStack s) {
        var eq = s.get(DataComponents.EQUIPPABLE);
        // A missing component prints as "null", and the expected strings in the skin test rely on
        // that format.
        return s.get(DataComponents.ITEM_MODEL) + " " + s.get(DataComponents.BASE_COLOR) + " " + s.get(DataComponents.CUSTOM_DATA)
                + (eq == null ? "" : " " + eq.assetId().get().identifier());
    }

    // ── pass ─────────────────────────────────────────────────────────────────────────────────

    @Test @Order(1)
    void activityIsReportedAndTheLevelBannerShows() {
        mine(20);
        // The report keys boss kills by entity type id, so a bare Mob of type WITHER counts as
        // "boss:minecraft:wither".
        kill(new Mob(EntityTypes.WITHER, steve.level()) {});
        for (int i = 0; i < 15; i++) kill(new Zombie(steve.level()));
        // 60 ticks let the next report go out, and its request is what reports().getLast() reads.
        String out = l.run("tick 60");
        JsonObject c = counters(reports().getLast().request());
        for (String kv : new String[]{"mine_natural=20", "mine:minecraft:stone=20", "boss:minecraft:wither=1", "kill_hostile=15", "kill:minecraft:zombie=15"})
            assertEquals(kv, kv.split("=")[0] + "=" + c.get(kv.split("=")[0]), c.toString());
        has(out, "CALRAREL PASS: задание «Убийца иссушителя» выполнено!", "задание «Гроза монстров» выполнено!");
        // 320 XP from the quests; the achievements they bring may already count too
        Matcher up = Pattern.compile("\\{\"type\":\"pass_level\",\"from\":0,\"to\":([34])}").matcher(out);
        assertTrue(up.find(), out);
        has(l.run("hud"), "\"УРОВНИ 1–" + up.group(1) + "!\"");
    }

    @Test @Order(2)
    void passScreenShowsTheSeasonClaimsAndPreviews() {
        menuTab("Кейсы");
        has(click("ОТКРЫТЬ ПРОПУСК"), "[screen] open ru.calrarel.sync.PassScreen");
        // The level comes from the client's pass data, so the expected texts follow whatever test
        // 1 reached.
        int level = PassClient.data.get("level").getAsInt();
        has(l.run("screen"), "\"Сезон эха: Тестовый сезон\"", "\"Уровень пасса: " + level + "/5\"", "\"До конца сезона:\"",
                "\"Убийца иссушителя\"", "\"Получить награду · " + level + "\"");
        // a card's «Доступно!» claims that reward; «Получить награду» claims the rest
        has(send("Доступно!"), "\"op\":\"claim\",\"level\":1,\"track\":\"free\"", "Награда получена: 8× хлеб.");
        // The card above already claimed level 1 free, so claim_all reports level − 1 further
        // rewards.
        has(send("Получить награду"), "\"op\":\"claim_all\"", "Получено наград: " + (level - 1) + ".");
        has(l.run("screen"), "\"✓ Получено\"");
        // a cosmetic card opens the 3D preview; Esc closes only the preview
        click("3D");
        has(l.run("screen"), "\"Премиум · уровень 1\"", "\"След скалка\"", "\"↻ Повторить\"", "\"Закрыть\"");
        // 256 is the GLFW Escape key code. It closes only the preview, and PassScreen stays open.
        l.run("press 256");
        assertFalse(l.run("screen").contains("↻ Повторить"));
        assertInstanceOf(PassScreen.class, l.client().gui.screen());
    }

    @Test @Order(3)
    void premiumIsBoughtWithShardsButNeverConfirmedByPremiumPaid() {
        pause(450);
        l.run("key key.calrarel_sync.menu");
        assertInstanceOf(PassScreen.class, l.client().gui.screen(), "R reopens the pass it showed last");
        send("Купить пропуск");
        // "Не хватает 500 ◈" asks for the whole price, so Steve has no shards on the site at this
        // point.
        has(l.run("screen"), "\"Не хватает 500 ◈\"", "\"Оформить заказ и получить реквизиты\"");
        has(send("Оформить заказ и получить реквизиты"), "ingame_pass.php premium_order");
        has(l.run("screen"), "\"Код платежа\"", "\"299 ₽\"", "\"Открыть на сайте\"");
        has(send("✓ Я оплатил"), "Отметили оплату — администратор проверит перевод.");
        has(l.run("screen"), "Ты сообщил об оплате — ждём проверки администратора.");
        // Reporting payment only marks the order, and the site still shows no premium for Steve.
        assertFalse(l.site().premium("Steve"));
        // with shards on the site the purchase takes two presses
        l.site().setBalance("Steve", 600);
        pass("view", null, null);
        // The first click only arms the purchase and sends nothing, and the second press sends
        // buy_premium. 600 − 500 leaves 100.
        assertFalse(click("Купить Premium за Осколки").contains("buy_premium"));
        has(send("Нажми ещё раз: списать 500 ◈"), "\"op\":\"buy_premium\"", "Премиум-пропуск куплен за 500 ◈.");
        assertTrue(l.site().premium("Steve"));
        assertEquals(100, l.site().balance("Steve"));
    }

    @Test @Order(4)
    void premiumRewardsAreDeliveredWithTheNextReport() {
        // With premium bought, claim_all now takes the premium rewards too.
        has(pass("claim_all", null, null), "Получено наград: ");
        int diamonds = count(steve, Items.DIAMOND);
        // 700 ticks cover the next report, whose reply carries the two diamonds that arrive in the
        // inventory.
        l.run("tick 700");
        has(reports().getLast().reply().getAsJsonArray("deliveries").toString(), "\"count\":2,\"item\":\"minecraft:diamond\"");
        assertEquals(diamonds + 2, count(steve, Items.DIAMOND));
        // bread is no item of this server: the next report says so
        l.run("tick 650");
        has(reports().getLast().request().getAsJsonArray("delivered").toString(), "\"status\":\"failed\"", "нет такого предмета на сервере");
    }

    @Test @Order(5)
    void equipSetsTheTrailThatFollowsTheMovingPlayer() {
        has(pass("equip", "trail", "trail_sculk"), "Надето: След скалка.");
        assertEquals("trail_sculk", CosmeticServer.equipped(steve.getUUID(), "trail"));
        steve.particles.clear();
        // Three steps of 0.3 blocks, each followed by a tick, make Steve move so the trail emits.
        for (int i = 0; i < 3; i++) { steve.snapTo(steve.getX() + 0.3, steve.getY(), steve.getZ()); l.run("tick"); }
        assertTrue(any(steve.particles, "minecraft:sculk_charge_pop x1"), steve.particles.toString());
        // not owned on the site: refused, and nothing is put on
        has(pass("equip", "aura", "aura_sparks"), "Эта косметика тебе не принадлежит.");
        // A refused equip leaves the aura slot empty, so equipped returns null.
        assertNull(CosmeticServer.equipped(steve.getUUID(), "aura"));
    }

    @Test @Order(6)
    void casesOpenFromTheCasesTab() {
        menuTab("Кейсы");
        has(l.run("screen"), "\"✺ Кейс эффектов\"", "\"✺ Единый кейс фамильяров\"");
        has(send("ОТКРЫТЬ КЕЙС"), "\"op\":\"open_cos_case\"", "\"type\":\"case_world\"", "\"chest\":\"case_effects\"",
                "[screen] close ru.calrarel.sync.MenuScreen");
        // The roll is announced in Steve's chat only after the 2.4 s pause.
        pause(2400);
        has(l.run("tick"), "[client chat] ✦ Ты открыл «Кейс эффектов» — выпало: ");
        // the familiar case: the site rolls it and hands the grant to the familiars
        menuTab("Кейсы");
        // The client's case count is taken before opening, so the site's grant can be checked
        // against a list one shorter.
        int cases = PassClient.data.getAsJsonArray("cases").size();
        has(send("ОТКРЫТЬ КЕЙС"), "\"op\":\"open_case\"");
        assertTrue(l.site().requests("ingame_pass.php", "open_case").getLast().reply().has("grant"));
        assertEquals(cases - 1, PassClient.data.getAsJsonArray("cases").size());
    }

    // ── cosmetics and skins ──────────────────────────────────────────────────────────────────

    @Test @Order(7)
    void adminCommandAndWorldEffectsFollowTheEquippedSet() {
        reportNow();
        // Before the set is equipped, previewing "join" only reports that it is not worn.
        has(l.run("/calrarel cosmetics preview join"), "Этот эффект не надет");
        cosmetics("join join_basic");
        has(l.run("/calrarel cosmetics preview join"), "[chat Steve] ✦ Эффект показан");
        assertTrue(any(steve.particles, "minecraft:sculk_soul x60") && any(steve.sounds, "minecraft:sculk_catalyst_bloom"));
        cosmetics("join -");
        has(l.run("/calrarel cosmetics preview join"), "Этот эффект не надет");
        // Alex is no admin: the branch is not there for him
        has(l.run("as Alex /calrarel cosmetics set join join_basic"), "[chat Alex] Incorrect argument");
        cosmetics("aura aura_sparks", "teleport tp_echo", "kill kill_souls", "killsound kill_sound_victory");
        steve.particles.clear();
        // Eight ticks give the equipped aura time to emit its sparks.
        l.run("tick 8");
        assertTrue(any(steve.particles, "minecraft:electric_spark x2"), steve.particles.toString());
        // A 20-block jump in one tick triggers the tp_echo teleport effect.
        steve.snapTo(steve.getX() + 20, steve.getY(), steve.getZ());
        l.run("tick");
        assertTrue(any(steve.particles, "minecraft:reverse_portal x80") && any(steve.sounds, "minecraft:sculk_shrieker_shriek"));
        // kill particles for all; the victory sound on the killer's connection only
        int alexSounds = alex().sounds.size();
        kill(new Zombie(steve.level()));
        assertTrue(any(steve.particles, "minecraft:soul_fire_flame x10"));
        assertTrue(steve.connection.sent.stream().anyMatch(p -> p.toString().contains("note_block_chime")));
        assertTrue(alex().sounds.subList(alexSounds, alex().sounds.size()).stream().noneMatch(x -> x.contains("note_block")));
        // a join effect plays 3 s after the join, once the joining player's set is known
        l.run("join Bob op");
        l.run("as Bob /calrarel cosmetics set join join_basic");
        ServerPlayer bob = l.player("Bob");
        l.run("tick");
        assertFalse(any(bob.particles, "minecraft:sculk_soul x60"));
        pause(3000);
        l.run("tick");
        assertTrue(any(bob.particles, "minecraft:sculk_soul x60"));
        // Bob leaves so the later tests see only Steve and Alex.
        l.run("leave Bob");
    }

    @Test @Order(8)
    void itemSkinsFollowTheEquippedSkinAndRevert() {
        reportNow();
        // held returns the live inventory stacks, so look sees the skin changes made to them.
        ItemStack sword = held(Items.DIAMOND_SWORD), shield = held(Items.SHIELD),
                helmet = held(Items.IRON_HELMET), trident = held(Items.TRIDENT);
        cosmetics("skin_sword skin_sword", "skin_shield skin_shield_guardian", "skin_armor armor_plague", "skin_trident trident_polar");
        // 20 ticks let the server apply the newly equipped skins to the held stacks.
        l.run("tick 20");
        assertEquals("calrarel_sync:deep_blade null null", look(sword));
        assertEquals("minecraft:shield CYAN {calrarel_skin:\"shield\"}", look(shield));
        assertEquals("minecraft:iron_helmet null null calrarel_sync:arm3d_plague", look(helmet));
        assertEquals("calrarel_sync:trident_polar null null", look(trident));
        // a thrown skinned trident: the clients that start seeing it learn its model
        ThrownTrident flying = new ThrownTrident(EntityTypes.TRIDENT, steve.level());
        flying.setPickupItemStack(trident.copy());
        steve.level().addFreshEntity(flying);
        has(l.run("tick"), "\"type\":\"trident_skin\",\"id\":" + flying.getId() + ",\"model\":\"calrarel_sync:trident_polar\"");
        assertEquals(Identifier.parse("calrarel_sync:trident_polar"), WeaponSkins.FLYING.get(flying.getId()));
        // taking the skins off reverts what the mod changed; the classic armour also swaps the icon
        cosmetics("skin_sword -", "skin_shield -", "skin_armor skin_armor");
        l.run("tick 20");
        assertEquals("minecraft:diamond_sword null null", look(sword));
        assertEquals("minecraft:shield null null", look(shield));
        // The helmet stays an iron helmet underneath, while its model and equipment asset change.
        assertEquals("calrarel_sync:infected_guardian_helmet null null calrarel_sync:infected_guardian", look(helmet));
    }

    @Test @Order(9)
    void siteSkinReplacesTheVanillaSkin() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64×64 ARGB PNG is enough, and true marks the slim model that is checked below.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        l.site().setSkin("Steve", png.toByteArray(), true);
        // PlayerSkinMixin hands PlayerInfo.getSkin's result to CalrarelSkins.apply: vanilla until the download is in
        PlayerSkin vanilla = PlayerSkin.defaultFor(steve.getUUID());
        // assertSame shows the exact vanilla object comes back until the download has been taken
        // in.
        assertSame(vanilla, CalrarelSkins.apply("Steve", vanilla));
        // One tick lets the client take in the downloaded skin.
        l.run("tick");
        PlayerSkin site = CalrarelSkins.apply("Steve", vanilla);
        assertEquals(PlayerModelType.SLIM, site.model());
        assertInstanceOf(net.minecraft.client.renderer.texture.DynamicTexture.class, l.client().getTextureManager().getTexture(site.body().id()));
        assertTrue(site.body().id().toString().startsWith("calrarel:skins/steve_"));
    }

    // ── pay and trade ────────────────────────────────────────────────────────────────────────

    @Test @Order(10)
    void payIsRefusedAtZeroAndAcceptedAfterSetBalance() throws Exception {
        l.site().setBalance("Steve", 0);
        // Without the confirming word, /pay only asks for confirmation.
        has(l.run("/pay Alex 10"), "[chat Steve] ◈ Перевести 10 Осколков игроку Alex? [Подтвердить]");
        has(l.run("/pay Alex 10 подтвердить"), "Недостаточно Осколков Эха: на балансе 0 ◈.");
        assertEquals(0, l.site().balance("Alex"));
        l.site().setBalance("Steve", 100);
        // Waits past the 3 s spacing between transfers before the menu transfer.
        pause(3100);
        // the Trade tab: «◈ Перевести» opens the dialog, the second press sends
        menuTab("Обмен");
        click("◈ Перевести");
        l.run("type 1x0");
        click("Перевести");
        has(click("Подтвердить 10 ◈"), "\"a\":\"pay\",\"nick\":\"Alex\",\"amount\":10", "[chat Alex] ◈ Steve перевёл тебе 10 Осколков Эха.",
                "[chat Steve] ◈ Ты перевёл 10 Осколков игроку Alex.", "{\"t\":\"bal_refresh\"}");
        // 100 − 10 leaves Steve 90, and Alex goes from 0 to 10.
        assertEquals(90, l.site().balance("Steve"));
        assertEquals(10, l.site().balance("Alex"));
        assertTrue(alex().sounds.getLast().startsWith("minecraft:amethyst_block_chime"));
        has(file("calrarel-trade-log.txt"), "PAY Steve -> Alex 10 ref=pay:");
        assertInstanceOf(MenuScreen.class, l.client().gui.screen());
        // the rules: not to oneself, only to players online, 1..10 000 000, one transfer per 3 s
        pause(3100);
        has(l.run("/pay Steve 5 подтвердить"), "Нельзя переводить самому себе.");
        has(l.run("/pay Ghost 5"), "Игрок Ghost не в сети.");
        // Brigadier's integer argument rejects out-of-range amounts with its own messages, before
        // the command runs.
        has(l.run("/pay Alex 0"), "Integer must not be less than 1");
        has(l.run("/pay Alex 10000001"), "Integer must not be more than 10000000");
        has(l.run("/pay Alex 1 подтвердить"), "Переведено 1 ◈ игроку Alex");
        // A second transfer straight after the first is refused by the 3 s spacing, so Alex ends
        // at 10 + 1 = 11.
        has(l.run("/pay Alex 1 подтвердить"), "Подожди пару секунд перед следующим переводом.");
        assertEquals(11, l.site().balance("Alex"));
    }

    @Test @Order(11)
    void tradeSwapsItemsAfterTheShardsSettle() throws Exception {
        steve.getInventory().setItem(20, new ItemStack(Items.GOLD_INGOT, 4));
        // The gold goes into slot 20 on both the server player and the client player, so the trade
        // screen shows it and the server can take it.
        l.client().player.getInventory().setItem(20, new ItemStack(Items.GOLD_INGOT, 4));
        alex().getInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        int emeralds = count(steve, Items.EMERALD);
        has(l.run("/trade Alex"), "[chat Alex] ⇄ Steve предлагает обмен. [Принять]  [Отказаться]");
        has(l.run("as Alex /trade accept"), "[screen] open ru.calrarel.sync.TradeScreen");
        // slot 20 is row 1, column 2 of the grid under «Твой инвентарь…»
        Matcher m = Pattern.compile("\"Твой инвентарь[^\"]*\" @(\\d+),(\\d+)").matcher(l.run("screen"));
        assertTrue(m.find());
        // Slot 20 is row 1, column 2. The grid's x is the label's x − 10 + 84, half of 330 − 162,
        // and its y is 11 below the label. The click goes 5 pixels into the cell, at +36 and +18.
        int gx = Integer.parseInt(m.group(1)) - 10 + (330 - 162) / 2, gy = Integer.parseInt(m.group(2)) + 11;
        has(l.run("click " + (gx + 2 * 18 + 5) + " " + (gy + 18 + 5)), "\"mine\":[{\"id\":\"minecraft:gold_ingot\",\"count\":4}]");
        assertTrue(steve.getInventory().getItem(20).isEmpty());
        // While the gold is offered it is kept in the escrow file, away from Steve's slot 20.
        has(file("calrarel-trade-escrow.json"), "minecraft:gold_ingot");
        // As Alex: offer his slot 0 emeralds, offer 20 shards, and mark ready.
        for (String a : new String[]{"\"tr_add\",\"slot\":0", "\"tr_shards\",\"n\":20", "\"tr_ready\",\"on\":true"}) act("{\"a\":" + a + "}");
        // Alex has 50 shards on the site, so the trade leaves him 50 − 20 = 30.
        l.site().setBalance("Alex", 50);
        long steveShards = l.site().balance("Steve");
        click("Готов");
        // Readiness on both sides starts a 3 s countdown, and the swap happens on the first tick
        // after it.
        has(l.run("screen"), "\"Обмен через 3…\"");
        pause(3100);
        has(l.run("tick"), "Обмен завершён!", "[screen] close ru.calrarel.sync.TradeScreen");
        assertEquals(emeralds + 3, count(steve, Items.EMERALD));
        assertEquals(4, count(alex(), Items.GOLD_INGOT));
        assertEquals(30, l.site().balance("Alex"));
        assertEquals(steveShards + 20, l.site().balance("Steve"));
        has(file("calrarel-trade-log.txt"), "DONE #");
        assertFalse(file("calrarel-trade-escrow.json").contains("gold_ingot"));
    }

    @Test @Order(12)
    void tradeRules() throws Exception {
        has(l.run("/trade Steve"), "Нельзя обмениваться с самим собой.");
        has(l.run("/trade Ghost"), "Игрок Ghost не в сети.");
        has(l.run("/trade accept"), "Нет активных предложений обмена.");
        // Alex's invite shows in the Trade tab; «Принять» there opens the trade
        l.run("as Alex /trade Steve");
        menuTab("Обмен");
        has(l.run("screen"), "\"⇄ Alex предлагает обмен\"");
        has(click("Принять"), "[screen] open ru.calrarel.sync.TradeScreen");
        has(l.run("/trade Alex"), "У тебя уже открыт обмен.");
        has(click("Готов"), "Обмен пустой — положи предмет или укажи Осколки.");
        // twelve stacks a side; a click on one's own offer takes it back
        for (int i = 9; i < 22; i++) { steve.getInventory().setItem(i, new ItemStack(Items.PAPER, 1)); TradeScreen.send("tr_add", "slot", i); }
        has(l.run("tick"), "Не больше 12 стопок за один обмен.");
        String s = l.run("screen");
        Matcher mine = Pattern.compile("\"Ты отдаёшь\" @(\\d+),(\\d+)").matcher(s), field = Pattern.compile("\"◈\" @(\\d+),(\\d+)").matcher(s);
        assertTrue(mine.find() && field.find());
        // The click 20 right of and 16 below the "Ты отдаёшь" label hits the first offered stack
        // and takes it back, leaving 11.
        has(l.run("click " + (Integer.parseInt(mine.group(1)) + 20) + " " + (Integer.parseInt(mine.group(2)) + 16)), "\"a\":\"tr_remove\",\"i\":0");
        assertEquals(11, TradeScreen.state.getAsJsonArray("mine").size());
        // the shards field sends 600 ms after typing; the server clamps it to 10 000 000
        l.run("click " + (Integer.parseInt(field.group(1)) - 80) + " " + (Integer.parseInt(field.group(2)) + 1));
        l.run("type 20000000");
        // 650 ms passes the 600 ms delay before the field is sent.
        pause(650);
        has(l.run("tick"), "\"a\":\"tr_shards\",\"n\":20000000");
        assertEquals(10_000_000, TradeScreen.state.get("my_shards").getAsLong());
        // Esc cancels and gives everything back
        has(l.run("press 256"), "Обмен отменён: Steve отменил обмен. Предметы возвращены.");
        // All 13 papers are back: the 11 still offered, the one taken back, and the one never
        // accepted.
        assertEquals(13, count(steve, Items.PAPER));
        // an owner who leaves gets the offer back from the escrow file on the next join
        l.run("/trade Alex");
        l.run("as Alex /trade accept");
        alex().getInventory().setItem(5, new ItemStack(Items.EMERALD, 2));
        int emeralds = count(alex(), Items.EMERALD);
        act("{\"a\":\"tr_add\",\"slot\":5}");
        String uuid = alex().getUUID().toString();
        has(l.run("leave Alex"), "Обмен отменён: Alex вышел с сервера. Предметы возвращены.");
        // When Alex leaves, his offered emeralds are kept in escrow under "hold", keyed by his
        // UUID.
        assertTrue(json(file("calrarel-trade-escrow.json")).getAsJsonObject("hold").has(uuid));
        l.run("join Alex");
        assertEquals(emeralds, count(alex(), Items.EMERALD));
        // On rejoin the emeralds are given back and "hold" is empty again.
        assertEquals("{}", json(file("calrarel-trade-escrow.json")).get("hold").toString());
    }

    // ── rules of the pass ────────────────────────────────────────────────────────────────────

    @Test @Order(13)
    void passCountsOnlyWhatTheRulesAllow() {
        pause(450);
        // Only reports sent after this point are summed below.
        int seen = reports().size();
        // a block the player placed pays nothing when broken; creative breaks are not counted
        PassServer.placed(steve.getUUID(), steve.level(), new BlockPos(100, 60, 100));
        // Marking the position as placed counts one "place", and breaking it then adds no mining
        // counter.
        breakBlock(new BlockPos(100, 60, 100));
        steve.setGameMode(GameType.CREATIVE);
        mine(3);
        steve.setGameMode(GameType.SURVIVAL);
        // walking is sent in whole metres; 60 m within a second is dropped
        var walk = Stats.CUSTOM.get(Stats.WALK_ONE_CM);
        // 250 cm is counted as 2 whole metres. The 7000 cm step that follows is 70 m within a
        // second and is dropped, so "walk" sums to 2.
        steve.getStats().setValue(walk, steve.getStats().getValue(walk) + 250);
        l.run("tick 20");
        steve.getStats().setValue(walk, steve.getStats().getValue(walk) + 7000);
        l.run("tick 720");
        JsonObject c = new JsonObject();
        // Adds up each counter across all the reports since seen, key by key.
        for (Website.Request r : reports().subList(seen, reports().size())) counters(r.request()).entrySet()
                .forEach(e -> c.addProperty(e.getKey(), e.getValue().getAsInt() + (c.has(e.getKey()) ? c.get(e.getKey()).getAsInt() : 0)));
        assertEquals(1, c.get("place").getAsInt(), c.toString());
        assertEquals(2, c.get("walk").getAsInt(), c.toString());
        assertFalse(c.has("mine_natural") || c.has("mine:minecraft:stone"), c.toString());
        // ops outside the list are dropped without a word, and so is a second request within 400 ms
        int asked = l.site().requests("ingame_pass.php", null).size();
        // admin_give_case is not an allowed op, so no request reaches the site.
        MenuClient.request("{\"action\":\"pass\",\"op\":\"admin_give_case\",\"case\":\"unified\"}");
        l.run("tick");
        assertEquals(asked, l.site().requests("ingame_pass.php", null).size());
        pause(450);
        PassClient.request("view", null, null, null, null);
        // The second of two requests in quick succession falls inside the 400 ms limit, so only
        // one request is added.
        PassClient.request("view", null, null, null, null);
        l.run("tick");
        assertEquals(asked + 1, l.site().requests("ingame_pass.php", null).size());
    }

    @Test @Order(99)
    void anUnconfirmedReportKeepsItsBatchAndShutdownClosesTradesOnce() throws Exception {
        // With the site stopped, reports go unconfirmed and stay in the pending file.
        l.site().stop();
        mine(2);
        l.run("tick 60");
        JsonObject pending = json(file("calrarel-pass-pending.json"));
        assertEquals(2, counters(pending).get("mine_natural").getAsInt());
        mine(1);
        l.run("tick 1300");   // the retry after the back-off sends the same batch; the new count waits
        JsonObject again = json(file("calrarel-pass-pending.json"));
        // The batch id is unchanged, so the retry resends the old batch rather than a merged one.
        assertEquals(pending.get("batch").getAsString(), again.get("batch").getAsString());
        assertEquals(2, counters(again).get("mine_natural").getAsInt());
        // stopping the server cancels an open trade once
        l.run("/trade Alex");
        l.run("as Alex /trade accept");
        // stop returns the output lines produced while the server shuts down.
        String out = String.join("\n", l.stop());
        // Splitting with −1 keeps trailing empty parts, so the number of parts minus one is
        // exactly the number of occurrences.
        assertEquals(1, out.split("\"t\":\"trade_closed\"", -1).length - 1, out);
        assertEquals(1, file("calrarel-trade-log.txt").split("сервер выключается", -1).length - 1);
    }
}
