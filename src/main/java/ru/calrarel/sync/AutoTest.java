/*
 * Runs scripted test scenarios inside a live Minecraft client, saving screenshots to a folder and
 * writing measurements to the log. init registers run on the end of every client tick, but only
 * when the calrarel.autotest property names the output folder. On each tick, run reads
 * calrarel.autotest.mode and calls the matching scenario, or walks the pass menu when no mode
 * matches. Every scenario is a timeline on the shared static counters tick and step, with helpers
 * such as idleSince and the CSHOT set, so only one scenario can run per client process. Scenarios
 * act through chat commands, the mod's client request helpers and reflection on screen fields,
 * capture frames with shot, and end the process with mc.stop().
 */
package ru.calrarel.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

// Скриптовый автотест клиента: сценарии по тикам, скриншоты и проверки данных
final class AutoTest {
  /**
   * Shared by every scenario. tick starts at -1 so the default pass walkthrough can tell it has
   * not yet seen the title screen. Scenario methods increment it before reading it, so their first
   * call with a player present sees 0. step selects the phase. Most phase changes reset tick to 0,
   * so the first tick of a new phase reads 1.
   */
  private static int tick = -1, step = 0;

  /**
   * Only static members are used, and the private constructor keeps the class from being
   * instantiated.
   */
  private AutoTest() {}

  // включается свойством calrarel.autotest, значение — папка для скринов и данных
  static void init() {
    // An unset or empty property leaves the client untouched: nothing is registered, so no
    // scenario ever runs.
    String p = System.getProperty("calrarel.autotest");
    if (p == null || p.isEmpty()) return;
    CalrarelSync.LOG.info("CALRAREL autotest enabled: {}", p);
    // The lambda builds a new File from the same path on every tick. Nothing here creates that
    // folder; shot and pass only write into it or read from it.
    ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) mc -> run(mc, new File(p)));
  }

  // снимок всего экрана через import, при ошибке — встроенный скриншот
  private static void shot(Minecraft mc, File dir, String name) {
    try {
      // Starts the external import command to grab the whole root window into <name>.png inside
      // dir. start() does not wait, so the file can appear after this returns and a failing exit
      // code goes unnoticed. The log line only means the process was launched.
      new ProcessBuilder("import", "-window", "root", new File(dir, name + ".png").getAbsolutePath()).inheritIO().start();
      CalrarelSync.LOG.info("CALRAREL autotest shot {}", name);
    } catch (Exception e) {
      // Reached only when the process cannot be started at all, for example when the command is
      // absent. Then dir and the same file name go to the game's own capture, which logs from its
      // callback.
      Screenshot.grab(dir, name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
        msg -> CalrarelSync.LOG.info("CALRAREL autotest shot {}", name));
    }
  }

  // подставляет данные пропуска из json-файла
  private static void pass(File dir, String name) {
    // Replaces PassClient.data with the JSON object parsed from dir/name, read as UTF-8, then
    // stamps dataAt with the current time. If reading or parsing fails, or the root is not an
    // object, the exception is logged as a warning. Neither field changes in that case, because
    // both assignments run only after parsing succeeds.
    try {
      PassClient.data = JsonParser.parseString(Files.readString(new File(dir, name).toPath(),
        StandardCharsets.UTF_8)).getAsJsonObject();
      PassClient.dataAt = System.currentTimeMillis();
    } catch (Exception e) { CalrarelSync.LOG.warn("autotest data {}: {}", name, e.toString()); }
  }

  /**
   * Sends c as a command, without a leading slash, over the player's connection. With no player
   * there is no connection and the call is dropped silently. Command results come back only as
   * chat, never as a return value.
   */
  private static void cmd(Minecraft mc, String c) { if (mc.player != null) mc.player.connection.sendCommand(c); }
  /**
   * Returns the id of the first entry in FamiliarClient.list() whose species matches, skipping
   * entries without a species key. Callers send a list request some ticks before calling this.
   * With no match it returns null, and every caller then skips the summon.
   */
  private static String famId(String species) {
    for (var e : FamiliarClient.list()) {
      var f = e.getAsJsonObject();
      if (f.has("species") && f.get("species").getAsString().equals(species)) return f.get("id").getAsString();
    }
    return null;
  }

  // в мире: по очереди каждый фамильяр из списка, с обзором и драками
  private static final String[] FAMS = {"bastion","tavraks","aurelion","ekhorn","salarion","fenaris","morgul"};
  /**
   * Index into FAMS for the world scenario's summon, frame and recall loop. It advances after each
   * recall until all seven species are done.
   */
  private static int fi = 0;
  /**
   * Default world scenario, a switch over step. Step 0 is setup and step 1 requests the list.
   * Steps 2–4 loop once per FAMS entry (summon, frame, recall), steps 5–6 stage a fight, and steps
   * 7–9 run drop tests ending with a third-person frame. If calrarel.autotest.fly is set, step 1
   * jumps to the flight loop in steps 20–22 instead. Each case waits on tick before acting and
   * resets tick when it moves on.
   */
  private static void world(Minecraft mc, File dir) {
    if (mc.player == null || mc.level == null) return;
    tick++;
    switch (step) {
      // The setup commands go out once tick passes 120 in-world ticks, about six seconds at the
      // usual 20 ticks per second.
      case 0: if (tick > 120) {
        cmd(mc,"gamemode creative"); cmd(mc,"time set noon"); cmd(mc,"weather clear");
        cmd(mc,"gamerule doMobSpawning false");
        // Gives Tester one familiar of each FAMS species, then sends setlevel Tester 30.
        for (String sp: FAMS) cmd(mc,"calrarel familiar give Tester "+sp);
        cmd(mc,"calrarel familiar setlevel Tester 30");
        step++; tick=0;
      } break;
      case 1: if (tick > 60) {
        // The list request goes out once here. Step 2 then reads the cached list through famId for
        // every species, starting after its own 40-tick wait.
        FamiliarClient.request("list", null, null); step++; tick=0;
        // Any value of calrarel.autotest.fly, even an empty one, diverts the run to step 20. The
        // step++ just before is overwritten.
        if (System.getProperty("calrarel.autotest.fly")!=null) { step = 20; }
      } break;
      case 2: if (tick > 40) {
        // If the species is missing from the list, nothing is summoned, but the step still
        // advances to framing and recall, so the loop does not stall.
        String id = famId(FAMS[fi]);
        if (id != null) FamiliarClient.request("summon", id, null);
        step++; tick=0;
      } break;
      case 3:
        // At tick 50 Tester turns to yaw 0, pitch 8. Two ticks later the nearest wolf moves 1
        // block along x and 4 along z and turns to yaw 180. The frame follows at tick 60.
        if (tick == 50) cmd(mc,"tp Tester ~ ~ ~ 0 8");
        if (tick == 52) cmd(mc,"tp @e[type=wolf,limit=1,sort=nearest] ~1 ~ ~4 180 0");
        if (tick == 60) { shot(mc,dir,"w_"+FAMS[fi]); step++; tick=0; }
        break;
      // Recall, then advance fi. With seven FAMS entries, fi reaching 7 sends the run on to step
      // 5; otherwise it returns to step 2 for the next species. Worked example: after the morgul
      // pass fi becomes 7, and 7 < 7 is false.
      case 4: if (tick > 10) { FamiliarClient.request("recall", null,null); fi++; step = fi<FAMS.length? 2 : 5; tick=0; } break;
      case 5: if (tick > 40) {
        // morgul против нескольких враждебных мобов
        String id = famId("morgul"); if (id!=null) FamiliarClient.request("summon", id, null);
        // Four hostile mobs are summoned three to four blocks from Tester, on different sides.
        cmd(mc,"summon zombie ~4 ~ ~4"); cmd(mc,"summon zombie ~-4 ~ ~4");
        cmd(mc,"summon skeleton ~4 ~ ~-3"); cmd(mc,"summon husk ~-3 ~ ~-4");
        step++; tick=0;
      } break;
      case 6:
        // пара раундов драки с обзором
        if (tick==30||tick==70||tick==110||tick==150) cmd(mc,"tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
        // Each frame comes ten ticks after the matching facing teleport at 30, 70, 110 and 150.
        // The shot name carries the tick, for example w_fight_80.
        if (tick==40||tick==80||tick==120||tick==160) shot(mc,dir,"w_fight_"+tick);
        // After tick 170 the familiar is recalled and every non-player entity is killed before the
        // drop tests.
        if (tick > 170) { FamiliarClient.request("recall", null,null);
          cmd(mc,"kill @e[type=!player]"); step++; tick=0; }
        break;
      case 7: if (tick > 30) {
        cmd(mc,"tp Tester ~ ~ ~ 0 15");
        cmd(mc,"calrarel familiar drop-test 5");
        step++; tick=0;
      } break;
      // Frames at 60, 150, 185 and 215 ticks after the drop-test command. These are fixed delays
      // and do not wait for any event from the effect.
      case 8:
        if (tick==60)  shot(mc,dir,"w_case_1");
        if (tick==150) shot(mc,dir,"w_case_2");
        if (tick==185) shot(mc,dir,"w_case_3");
        if (tick==215) shot(mc,dir,"w_case_4");
        // The camera mode is a client option, so THIRD_PERSON_BACK stays in effect through step 9
        // and its frame at tick 200.
        if (tick > 240) {
          // вид со спины
          mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
          cmd(mc,"calrarel familiar drop-test 4");
          step++; tick=0;
        } break;
      // This is an else-if: at tick 200 only the frame is taken. From tick 231 the run logs done
      // and stops. step++ moves to 10, which no case handles, so later ticks do nothing here.
      case 9: if (tick==200) shot(mc,dir,"w_case_3p"); else if (tick > 230) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; } break;
      case 20: if (tick > 40) {
        // полётный тест
        noDrops();
        // Flight loop: FLY has four species, indexed by fi2. FamDropClient's queue and current
        // drop are emptied just before each summon.
        String id = famId(FLY[fi2]); if (id!=null) FamiliarClient.request("summon", id, null);
        cmd(mc,"tp Tester ~ ~ ~ -90 10");
        step++; tick=0;
      } break;
      case 21:
        // noDrops repeats every 20 ticks. Tick 0 is never seen because tick++ runs first, so the
        // first call comes at 20.
        if (tick%20==0) noDrops();
        // стоим сбоку от фамильяра, лицом к нему
        if (tick==158||tick==175) cmd(mc,"execute at @e[type=wolf,limit=1,sort=nearest] run tp Tester ~3.5 ~0.3 ~0.5 facing entity @e[type=wolf,limit=1,sort=nearest] feet");
        // Before each frame, at 158 and 175, Tester is moved 3.5 blocks along x and 0.3 up from
        // the nearest wolf, facing its feet. The frames follow at 165 and 180.
        if (tick==165) shot(mc,dir,"f_"+FLY[fi2]+"_a");
        if (tick==180) shot(mc,dir,"f_"+FLY[fi2]+"_b");
        // After tick 185, recall and advance fi2. With four FLY entries, the fourth pass leads to
        // step 22, which stops the client once tick passes 20 there.
        if (tick>185) { FamiliarClient.request("recall", null,null); fi2++; step = fi2<FLY.length? 20 : 22; tick=0; } break;
      case 22: if (tick > 20) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; } break;
    }
  }

  /**
   * Species for the flight loop; only steps 20 and 21 read it.
   */
  private static final String[] FLY = {"aurelion","fenaris","salarion","bastion"};
  /**
   * Index into FLY. It advances only in step 21, after each recall.
   */
  private static int fi2 = 0;
  // очищает очередь дропов и текущий дроп через рефлексию
  private static void noDrops() {
    // Reaches FamDropClient's private static fields QUEUE and cur through reflection: QUEUE is
    // cast to a Collection and cleared, and cur is set to null. A renamed field, or a QUEUE that
    // is not a Collection, throws. That exception is only logged, so the scenario goes on with the
    // drops still in place.
    try {
      var q = ru.calrarel.sync.FamDropClient.class.getDeclaredField("QUEUE");
      q.setAccessible(true);
      ((java.util.Collection<?>) q.get(null)).clear();
      var c = ru.calrarel.sync.FamDropClient.class.getDeclaredField("cur");
      c.setAccessible(true); c.set(null, null);
    } catch (Exception e) { CalrarelSync.LOG.warn("noDrops {}", e.toString()); }
  }

  /**
   * Scenario for several familiars summoned at once. It gives four species plus a second bastion,
   * summons bastion, fenaris, morgul and tavraks one at a time, and logs how many report summoned.
   * It then starts an achievement effect locally and frames it over about 250 ticks.
   */
  private static void v042(Minecraft mc, File dir) throws Exception {
    if (mc.player == null || mc.level == null) return;
    tick++;
    switch (step) {
      case 0: if (tick > 120) {
        cmd(mc,"gamemode creative"); cmd(mc,"time set noon");
        cmd(mc,"kill @e[type=armor_stand]"); cmd(mc,"kill @e[type=wolf]");
        cmd(mc,"calrarel familiar give Tester bastion");
        cmd(mc,"calrarel familiar give Tester fenaris");
        cmd(mc,"calrarel familiar give Tester morgul");
        cmd(mc,"calrarel familiar give Tester tavraks");
        cmd(mc,"calrarel familiar give Tester bastion"); // второй бастион
        // Absolute coordinates, unlike the relative ~ teleports used later in this scenario.
        cmd(mc,"tp Tester 0.5 -60 0.5 0 15");
        step++; tick=0;
      } break;
      case 1: if (tick > 40) { FamiliarClient.request("list", null,null); step++; tick=0; } break;
      // Summons happen on ticks 20, 40, 60 and 80, and tick/20-1 maps them to indices 0 to 3. For
      // example, tick 60 gives index 2, morgul. Other ticks skip the summon, and the step advances
      // after tick 85.
      case 2: if (tick == 20||tick==40||tick==60||tick==80) {
        String[] sp = {"bastion","fenaris","morgul","tavraks"};
        String id = famId(sp[tick/20-1]); if (id!=null) FamiliarClient.request("summon", id, null);
      } if (tick > 85) { step++; tick=0; } break;
      case 3:
        // Faces the nearest wolf at 60. At 80 it takes a frame and sends a new list request, so
        // the count at 100 comes 20 ticks after that request.
        if (tick==60) cmd(mc,"tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
        if (tick==80) { shot(mc,dir,"v_three"); FamiliarClient.request("list", null,null); }
        if (tick==100) {
          // Counts entries whose summoned flag is true. An entry without that key makes get return
          // null, and getAsBoolean then throws. run turns that into an error log, step 99 and a
          // stop.
          int sum=0; for (var e: FamiliarClient.list()) if (e.getAsJsonObject().get("summoned").getAsBoolean()) sum++;
          CalrarelSync.LOG.info("CALRAREL autotest summoned={} owned={}", sum, FamiliarClient.list().size());
          step++; tick=0;
        } break;
      case 4: if (tick>10) {
        mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        cmd(mc,"tp Tester ~ ~ ~ 0 10");
        // спавним FX сами, имитируя серверный пакет
        var o = new com.google.gson.JsonObject(); o.addProperty("type","afx");
        // Builds an afx object by hand: type, the player's UUID, id, display name, rarity 6 and
        // the player's current coordinates. It is passed straight to AchFx3D.on, with no server
        // message involved.
        o.addProperty("player", mc.player.getUUID().toString()); o.addProperty("id","creator_blessing");
        o.addProperty("name","Благословение Создателя"); o.addProperty("rarity",6);
        o.addProperty("x", mc.player.getX()); o.addProperty("y", mc.player.getY()); o.addProperty("z", mc.player.getZ());
        ru.calrarel.sync.AchFx3D.on(o);
        step++; tick=0;
      } break;
      case 5:
        // Seven frames at uneven gaps from 20 to 240 ticks after the effect starts. The run stops
        // at tick 251.
        if (tick==20) shot(mc,dir,"v_e1");
        if (tick==60) shot(mc,dir,"v_e2");
        if (tick==110) shot(mc,dir,"v_e3");
        if (tick==160) shot(mc,dir,"v_e4");
        if (tick==186) shot(mc,dir,"v_e5");
        if (tick==205) shot(mc,dir,"v_e6");
        if (tick==240) shot(mc,dir,"v_e7");
        if (tick > 250) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; } break;
    }
  }

  // === кейсы перед игроком + доспехи архимага ===
  private static void caseAt(Minecraft mc, double dx, String chest, String mat, int rar) {
    // Places one case effect five blocks along +z and dx along x from the player, at the player's
    // feet height, with yaw 0. In Minecraft yaw 0 faces +z, so for a player turned to yaw 0, dx
    // values of -3, 0 and 3 give a row of three ahead. An empty mat is passed on as an empty
    // texture string.
    var o = new com.google.gson.JsonObject();
    o.addProperty("x", mc.player.getX()+dx); o.addProperty("y", mc.player.getY());
    o.addProperty("z", mc.player.getZ()+5); o.addProperty("yaw", 0f);
    o.addProperty("texture", mat); o.addProperty("chest", chest);
    o.addProperty("rarity", rar); o.addProperty("owner","nobody");
    ru.calrarel.sync.CaseWorldFx.on(o);
  }

  /**
   * Scenario for case effects placed in the world, an armor stand in the archmage set, and the
   * menu opened on tab 9 with pass_c.json loaded. After setup, all of it runs on one timeline
   * inside step 1.
   */
  private static void v044(Minecraft mc, File dir) throws Exception {
    if (mc.player == null || mc.level == null) return;
    tick++;
    switch (step) {
      case 0: if (tick > 120) {
        cmd(mc,"gamemode creative"); cmd(mc,"time set noon");
        // Every non-player entity is removed before the list request and before anything is
        // placed.
        cmd(mc,"kill @e[type=!player]");
        cmd(mc,"tp Tester 0.5 -60 0.5 0 10");
        FamiliarClient.request("list", null,null);
        step++; tick=0;
      } break;
      case 1:
        // логируем список фамильяров до скринов
        if (tick == 30) {
          // n counts list entries. The TreeSet holds sorted species:level strings, so two
          // familiars with the same species and level collapse into one and the set can be smaller
          // than n.
          int n = FamiliarClient.list().size();
          java.util.Set<String> tot = new java.util.TreeSet<>();
          for (var e: FamiliarClient.list()) tot.add(e.getAsJsonObject().get("species").getAsString()
            + ":" + e.getAsJsonObject().get("level").getAsInt());
          CalrarelSync.LOG.info("CALRAREL autotest familiars after cleanup: {} → {}", n, tot); }
        // clearMessages(true) removes the chat lines and also the sent-message history before the
        // three cases are placed.
        if (tick == 40) {
        // чистим чат и ставим три кейса перед игроком
        mc.gui.hud.getChat().clearMessages(true);
        caseAt(mc, -3, "case_chest", "morgul", 5);
        caseAt(mc, 0, "case_effects", "", 3);
        caseAt(mc, 3, "case_skins", "", 4);
      }
        // Frames at 16, 46, 60 and 90 ticks after the cases are placed, all before the armor stand
        // appears at 200.
        if (tick == 56) shot(mc,dir,"c_1");
        if (tick == 86) shot(mc,dir,"c_2");
        if (tick == 100) shot(mc,dir,"c_3");
        if (tick == 130) shot(mc,dir,"c_4");
        // стойка в доспехах архимага
        if (tick == 200) cmd(mc,"summon armor_stand 0.5 -60 3.5 {Rotation:[180f,0f],ShowArms:1b,"
          +"NoBasePlate:1b,equipment:{head:"+eq("iron_helmet","head","archmage")+",chest:"
          +eq("iron_chestplate","chest","archmage")+",legs:"+eq("iron_leggings","legs","archmage")
          +",feet:"+eq("iron_boots","feet","archmage")+"}}");
        // Frames the archmage stand forty ticks after the summon.
        if (tick == 240) shot(mc,dir,"c_archmage");
        // меню сразу на вкладке 9
        if (tick == 250) { pass(dir,"pass_c.json");
          // lastTab is a private static field, so it is written through reflection with a null
          // target. The new MenuScreen is created only after the field holds 9.
          var fl = ru.calrarel.sync.MenuScreen.class.getDeclaredField("lastTab");
          fl.setAccessible(true); fl.setInt(null, 9);
          mc.gui.setScreen(new ru.calrarel.sync.MenuScreen()); }
        // Closes the menu after the frame, so the last tick runs with no screen open.
        if (tick == 300) { shot(mc,dir,"c_tab"); mc.gui.setScreen(null); }
        if (tick == 310) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; } break;
    }
  }

  /**
   * Hotbar order for the weapons run. Entries 0–3 go into slots 0–3 as diamond swords with that
   * item_model, and entry 4 is the trident in slot 4, so step 1 can select slot wi for WPN[wi].
   */
  private static final String[] WPN = {"weapon_dreaded","weapon_forgotten","weapon_emerald","weapon_midas","trident_polar"};
  /**
   * Index of the weapon being framed in step 1. It also equals the hotbar slot selected.
   */
  private static int wi = 0;



	/**
	 * Weapons scenario. Step 0 sets up Tester's hotbar and a row of demo stands, step 10 frames
	 * the stands, and step 1 frames each hotbar weapon in three camera modes. Step 2 covers the
	 * inventory screen, a trident charge and throw, a throw at a zombie, and floating tridents.
	 * The steps run in the order 0, 10, 1, 2.
	 */
	private static void weapons(Minecraft mc, File dir) throws Exception {
		if (mc.player == null || mc.level == null) return;
		tick++;
		if (step == 0) {
			if (tick <= 120) return;
			cmd(mc, "gamemode survival");
			cmd(mc, "time set noon");
			cmd(mc, "weather clear");
			cmd(mc, "kill @e[type=!player]");
			cmd(mc, "clear Tester");
			cmd(mc, "effect give Tester resistance 600 4 true");
			for (int i = 0; i < 4; i++) {
				// Uses the bracket component syntax of item replace. For i = 1 the command ends
				// with
				// diamond_sword[item_model="calrarel_sync:weapon_forgotten",enchantments={"minecraft:sharpness":5}].
				cmd(mc, "item replace entity Tester hotbar." + i
						+ " with diamond_sword[item_model=\"calrarel_sync:" + WPN[i]
						+ "\",enchantments={\"minecraft:sharpness\":5}]");
			}
			cmd(mc, "item replace entity Tester hotbar.4 with trident[item_model=\"calrarel_sync:trident_polar\",enchantments={\"minecraft:loyalty\":3}]");
			// ванильные предметы без item_model для сравнения
			cmd(mc, "item replace entity Tester hotbar.5 with diamond_sword");
			cmd(mc, "item replace entity Tester hotbar.6 with trident");
			cmd(mc, "item replace entity Tester weapon.offhand with shield");
			// демо-стенды: каждая модель в руке манекена
			String[] demo = {
				"diamond_sword",
				"diamond_sword[item_model=\"calrarel_sync:weapon_dreaded\"]",
				"diamond_sword[item_model=\"calrarel_sync:weapon_forgotten\"]",
				"diamond_sword[item_model=\"calrarel_sync:weapon_emerald\"]",
				"diamond_sword[item_model=\"calrarel_sync:weapon_midas\"]",
				"trident[item_model=\"calrarel_sync:trident_polar\"]",
				"trident"
			};
			// Stands line up along x at -4.3 + 1.6·i, so the seven entries run from -4.3 to 5.3,
			// all at z 6.5. For demo[1], the first regex strips everything from '[' on, leaving
			// diamond_sword. The second regex keeps only the quoted model, giving components
			// {"minecraft:item_model":"calrarel_sync:weapon_dreaded"}. Entries without item_model
			// get {}.
			for (int i = 0; i < demo.length; i++) {
				// id — строка до компонентов, item_model переносится в components
				cmd(mc, "summon armor_stand " + (-4.3 + i * 1.6) + " -60 6.5 {Rotation:[90f,0f],ShowArms:1b,NoBasePlate:1b,Pose:{RightArm:[-15f,0f,0f]},equipment:{mainhand:{id:\""
					+ demo[i].replaceAll("\\[.*", "").replace("\"", "")
					+ "\",components:" + (demo[i].contains("item_model")
						? "{\"minecraft:item_model\":\"" + demo[i].replaceAll(".*item_model=\"([^\"]+)\".*", "$1") + "\"}"
						: "{}") + "}}}");
			}
			cmd(mc, "tp Tester 0.5 -60 0.5 0 0");
			// Jumps to step 10, which frames the stands and then hands over to step 1.
			step = 10; tick = 0;
			return;
		}
		// Each weapon takes 61 ticks: select slot wi at tick 1, then frames in first person at 25,
		// third person front at 45 and third person back at 60.
		if (step == 1) {
			// по очереди каждое оружие: первое лицо, третье спереди, третье сзади
			if (tick == 1) mc.player.getInventory().setSelectedSlot(wi);
			if (tick == 20) mc.gui.hud.getChat().clearMessages(true);
			if (tick == 25) shot(mc, dir, "x_fp_" + WPN[wi]);
			if (tick == 26) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
			if (tick == 45) shot(mc, dir, "x_tp_" + WPN[wi]);
			if (tick == 46) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			if (tick == 60) shot(mc, dir, "x_tb_" + WPN[wi]);
			// The camera returns to first person before the next weapon. After the fifth weapon wi
			// is 5, the step moves to 2, and wi stays at 5.
			if (tick == 61) {
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				wi++; tick = 0;
				if (wi >= WPN.length) step++;
			}
			return;
		}
		if (step == 2) {
			if (tick == 5) {
				// Opens the player inventory at tick 5 and closes it right after the frame at tick
				// 30.
				mc.gui.setScreen(new InventoryScreen(mc.player));
			}
			if (tick == 30) {
				shot(mc, dir, "x_inv");
				mc.gui.setScreen(null);
			}
			// зарядка и бросок трезубца из слота 4
			if (tick == 40) {
				// Slot 4 holds the loyalty trident. Pitch -12 in the teleport tilts the view
				// slightly upward.
				mc.player.getInventory().setSelectedSlot(4);
				cmd(mc, "tp Tester 0.5 -60 0.5 0 -12");
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			}
			// Use is held from 55 to 86, a 31-tick charge. Releasing it throws the trident in
			// vanilla, and the frames from 89 to 160 follow the throw. The log at 200 prints what
			// slot 4 holds, to show whether the loyalty trident came back.
			if (tick == 55) mc.options.keyUse.setDown(true);
			if (tick == 70) shot(mc, dir, "x_charge_tb");
			if (tick == 72) mc.options.setCameraType(CameraType.FIRST_PERSON);
			if (tick == 80) shot(mc, dir, "x_charge_fp");
			if (tick == 82) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			if (tick == 86) mc.options.keyUse.setDown(false);
			if (tick == 89) shot(mc, dir, "x_throw_1");
			if (tick == 93) shot(mc, dir, "x_throw_2");
			if (tick == 100) shot(mc, dir, "x_throw_3");
			if (tick == 130) shot(mc, dir, "x_throw_4");
			if (tick == 160) shot(mc, dir, "x_throw_5");
			if (tick == 200) { shot(mc, dir, "x_throw_back"); CalrarelSync.LOG.info("CALRAREL autotest trident in hand: {}", mc.player.getInventory().getItem(4)); }
			// бросок в неподвижного зомби
			if (tick == 210) {
				mc.player.getInventory().setSelectedSlot(4);
				// The NoAI zombie stands still six blocks along +z. Tester is turned to yaw 0,
				// which faces +z.
				cmd(mc, "summon zombie ~ ~ ~6 {NoAI:1b}");
				cmd(mc, "tp Tester ~ ~ ~ 0 0");
			}
			// A 25-tick charge this time, then a frame five ticks after release.
			if (tick == 220) mc.options.keyUse.setDown(true);
			if (tick == 245) mc.options.keyUse.setDown(false);
			if (tick == 250) shot(mc, dir, "x_throw_mob");
			if (tick == 270) {
				// висящие в воздухе трезубцы: с моделью и ванильные
				cmd(mc, "kill @e[type=armor_stand]");
				cmd(mc, "kill @e[type=zombie]");
				cmd(mc, "kill @e[type=trident]");
				cmd(mc, "tp Tester 0.5 -59 0.5 0 15");
				// Two pairs of tridents with no gravity and no motion. In each pair one carries
				// the trident_polar model and the other the default item, 5.5 blocks apart on x
				// (3.0 and -2.5). The second pair sits 1.5 blocks higher and 4 blocks further
				// along z, with pitch -40.
				double x = 3.0, z0 = 5.5;
				cmd(mc, "summon trident " + x + " -58.5 " + z0 + " {NoGravity:1b,Motion:[0.0,0.0,0.0],Rotation:[90f,0f],item:{id:\"minecraft:trident\",count:1,components:{\"minecraft:item_model\":\"calrarel_sync:trident_polar\"}}}");
				cmd(mc, "summon trident " + (x-5.5) + " -58.5 " + z0 + " {NoGravity:1b,Motion:[0.0,0.0,0.0],Rotation:[90f,0f]}");
				cmd(mc, "summon trident " + x + " -57.0 " + (z0+4.0) + " {NoGravity:1b,Motion:[0.0,0.0,0.0],Rotation:[90f,-40f],item:{id:\"minecraft:trident\",count:1,components:{\"minecraft:item_model\":\"calrarel_sync:trident_polar\"}}}");
				cmd(mc, "summon trident " + (x-5.5) + " -57.0 " + (z0+4.0) + " {NoGravity:1b,Motion:[0.0,0.0,0.0],Rotation:[90f,-40f]}");
			}
			if (tick == 280) {
				// Logs each ThrownTrident among the rendered entities with its entity id, and that
				// id modulo 6 printed as variant.
				for (Entity en : mc.level.entitiesForRendering()) {
					if (en instanceof ThrownTrident t)
						CalrarelSync.LOG.info("CALRAREL autotest trident id={} x={} variant={}", t.getId(), t.getX(), t.getId()%6);
				}
			}
			if (tick == 290) mc.gui.hud.getChat().clearMessages(true);
			if (tick == 300) shot(mc, dir, "x_flying");
			if (tick == 310) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; }
			return;
		}
		// шаг 10: снимок демо-стендов, затем переход к шагу 1
		if (step != 10) return;
		// Moves Tester to a raised spot with pitch 18, clears chat, frames the stand row at 70,
		// then returns to the start point before step 1.
		if (tick == 40) cmd(mc, "tp Tester 0.5 -59.2 2.2 0 18");
		if (tick == 60) mc.gui.hud.getChat().clearMessages(true);
		if (tick == 70) {
			shot(mc, dir, "x_stands");
			cmd(mc, "tp Tester 0.5 -60 0.5 0 0");
			step = 1; tick = 0;
		}
	}

	/** Наборы брони для манекенов прогона armor. */
	private static final String[] ARM = {"malicious", "primal", "battlemage", "plague", "reverent", "heavenly"};

	/** SNBT предмета с компонентом equippable: слот и ассет брони arm3d_<skin>. */
	private static String eq(String item, String slot, String skin) {
		// For example, eq("iron_helmet", "head", "primal") gives
		// {id:"minecraft:iron_helmet",components:{"minecraft:equippable":{slot:"head",asset_id:"calrarel_sync:arm3d_primal"}}}.
		return "{id:\"minecraft:" + item + "\",components:{\"minecraft:equippable\":{slot:\""
			+ slot + "\",asset_id:\"calrarel_sync:arm3d_" + skin + "\"}}}";
	}

	/**
	 * Armor scenario, one phase per step, each waiting for its own tick threshold. It covers six
	 * stands in the ARM sets, the heavenly set on Tester seen from front and back, the menu on tab
	 * 9 with pass_b.json, and the admin panel switched to tab 3 and used to give a familiar. The
	 * steps run 0 to 7, then 70, then 8.
	 */
	private static void armor(Minecraft mc, File dir) throws Exception {
		if (mc.player == null || mc.level == null) return;
		tick++;
		if (step == 0) {
			if (tick <= 120) return;
			cmd(mc, "gamemode creative");
			cmd(mc, "time set noon");
			cmd(mc, "weather clear");
			cmd(mc, "kill @e[type=armor_stand]");
			cmd(mc, "tp Tester 0.5 -60 0.5 0 5");
			for (int i = 0; i < ARM.length; i++) {
				String a = ARM[i];
				// Stands are placed at x = -3.75 + 1.7·i. For six sets that is -3.75 to 4.75,
				// centered on Tester's x of 0.5. They stand at z 4.5 with rotation 180.
				cmd(mc, "summon armor_stand " + (-3.75 + i * 1.7) + " -60 4.5"
					+ " {Rotation:[180f,0f],ShowArms:1b,NoBasePlate:1b,Pose:{RightArm:[-20f,0f,10f],LeftArm:[-10f,0f,-10f]},equipment:{"
					+ "head:" + eq("iron_helmet", "head", a)
					+ ",chest:" + eq("iron_chestplate", "chest", a)
					+ ",legs:" + eq("iron_leggings", "legs", a)
					+ ",feet:" + eq("iron_boots", "feet", a) + "}}");
			}
			step = 1; tick = 0;
			return;
		}
		if (step == 1) {
			if (tick <= 60) return;
			shot(mc, dir, "a_stands");
			// The second frame is taken 31 ticks after this closer teleport.
			cmd(mc, "tp Tester -1.2 -60 2.6 0 10");
			step = 2; tick = 0;
			return;
		}
		if (step == 2) {
			if (tick <= 30) return;
			shot(mc, dir, "a_stands_near");
			// полный комплект heavenly на самом игроке
			cmd(mc, "item replace entity Tester armor.head with iron_helmet[equippable={slot:\"head\",asset_id:\"calrarel_sync:arm3d_heavenly\"}]");
			// These commands use the bracket component form directly, while the stands use eq's
			// SNBT string; both set the equippable slot and the asset id.
			cmd(mc, "item replace entity Tester armor.chest with iron_chestplate[equippable={slot:\"chest\",asset_id:\"calrarel_sync:arm3d_heavenly\"}]");
			cmd(mc, "item replace entity Tester armor.legs with iron_leggings[equippable={slot:\"legs\",asset_id:\"calrarel_sync:arm3d_heavenly\"}]");
			cmd(mc, "item replace entity Tester armor.feet with iron_boots[equippable={slot:\"feet\",asset_id:\"calrarel_sync:arm3d_heavenly\"}]");
			cmd(mc, "tp Tester 0.5 -60 0.5 0 0");
			// The third-person front camera shows Tester's own armor in the frame 41 ticks later.
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
			step = 3; tick = 0;
			return;
		}
		if (step == 3) {
			if (tick <= 40) return;
			shot(mc, dir, "a_self");
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			step = 4; tick = 0;
			return;
		}
		if (step == 4) {
			if (tick <= 20) return;
			shot(mc, dir, "a_self_back");
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			// меню открывается сразу на вкладке 9
			Field f = MenuScreen.class.getDeclaredField("lastTab");
			f.setAccessible(true);
			f.setInt(null, 9);
			// The pass data is loaded on the same tick as the lastTab write, before the MenuScreen
			// is constructed.
			pass(dir, "pass_b.json");
			mc.gui.setScreen(new MenuScreen());
			step = 5; tick = 0;
			return;
		}
		if (step == 5) {
			if (tick <= 80) return;
			shot(mc, dir, "a_cases");
			mc.gui.setScreen(null);
			// админ-панель
			cmd(mc, "op Tester");
			// The open action goes out right after the op command. Step 6 touches the panel only
			// if an AdminScreen is showing by then.
			AdminClient.request("{\"action\":\"open\"}");
			step = 6; tick = 0;
			return;
		}
		if (step == 6) {
			if (tick <= 40) return;
			// Writes the private int field tab on the open AdminScreen. If another screen, or
			// none, is showing, nothing changes and the step still advances.
			if (mc.gui.screen() instanceof AdminScreen as) {
				Field tf = AdminScreen.class.getDeclaredField("tab");
				tf.setAccessible(true);
				tf.setInt(as, 3);
			}
			step = 7; tick = 0;
			return;
		}
		if (step == 7) {
			if (tick <= 30) return;
			shot(mc, dir, "a_admin_fam");
			// выдача фамилиара через действие админ-панели
			if (mc.gui.screen() instanceof AdminScreen as) {
				// Calls the private act(String, String, int) method through reflection with
				// fam_give, aurelion and 0. If that signature does not exist, getDeclaredMethod
				// throws and run stops the client.
				Method m = AdminScreen.class.getDeclaredMethod("act", String.class, String.class, int.class);
				m.setAccessible(true);
				m.invoke(as, "fam_give", "aurelion", 0);
			}
			// Step 70 waits 41 ticks, frames the panel and closes it, then hands over to step 8.
			step = 70; tick = 0;
			return;
		}
		if (step == 70) {
			if (tick <= 40) return;
			shot(mc, dir, "a_admin_given");
			mc.gui.setScreen(null);
			step = 8; tick = 0;
			return;
		}
		if (step == 8) {
			if (tick <= 20) return;
			CalrarelSync.LOG.info("CALRAREL autotest done");
			mc.stop();
			step++;
		}
	}

	/** Серия снимков drop-test фамилиара и эффекта открытия кейса в мире. */
	private static void case441(Minecraft mc, File dir) throws Exception {
		if (mc.player == null || mc.level == null) return;
		tick++;
		if (step == 0) {
			if (tick <= 120) return;
			cmd(mc, "gamemode creative");
			cmd(mc, "time set noon");
			cmd(mc, "kill @e[type=!player]");
			cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
			step = 1; tick = 0;
			return;
		}
		if (step == 1) {
			if (tick == 20) {
				mc.gui.hud.getChat().clearMessages(true);
				mc.gui.setScreen(new MenuScreen());
			}
			if (tick == 40) cmd(mc, "calrarel familiar drop-test 5");
			if (tick == 52) shot(mc, dir, "k_1");
			if (tick == 75) shot(mc, dir, "k_2");
			if (tick == 92) shot(mc, dir, "k_3");
			if (tick == 115) shot(mc, dir, "k_4");
			if (tick == 160) shot(mc, dir, "k_5");
			// Reopens the menu, then places a case effect 2.2 blocks along +z with yaw 180. The
			// owner is the player's own profile name, and the label, header and sub texts are
			// added to the object.
			if (tick == 240) {
				// открытие кейса перед игроком
				mc.gui.setScreen(new MenuScreen());
				JsonObject b = new JsonObject();
				b.addProperty("x", mc.player.getX());
				b.addProperty("y", mc.player.getY());
				b.addProperty("z", mc.player.getZ() + 2.2);
				b.addProperty("yaw", 180.0f);
				b.addProperty("texture", "");
				b.addProperty("chest", "case_skins");
				b.addProperty("rarity", 4);
				b.addProperty("owner", mc.player.getGameProfile().name());
				b.addProperty("label", "Броня «Огненный архимаг»");
				b.addProperty("header", "CALRAREL · КЕЙС СКИНОВ");
				b.addProperty("sub", "Открой R → Пропуск → Косметика");
				CaseWorldFx.on(b);
			}
			if (tick == 250) shot(mc, dir, "k_6");
			if (tick == 292) shot(mc, dir, "k_7");
			if (tick == 320) shot(mc, dir, "k_8");
			// step only changes here, at tick 400, when the client is stopped.
			if (tick == 400) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; }
		}
	}

	/** Модели для прогона fptune: по снимку t_<индекс> на каждую в руке от первого лица. */
	private static final String[] TUNE = {
		"minecraft:diamond_sword",
		"calrarel_sync:weapon_dreaded",
		"calrarel_sync:weapon_forgotten",
		"calrarel_sync:weapon_emerald",
		"calrarel_sync:weapon_midas",
		"calrarel_sync:trident_polar",
	};

	/**
	 * First-person tuning scenario: one frame per TUNE model, each drawn as a diamond_sword with
	 * that item_model in hotbar slot 0. The view pitch comes from calrarel.pitch, which is pasted
	 * into the teleport as text. A non-numeric value therefore makes the server command fail; it
	 * does not throw here.
	 */
	private static void fptune(Minecraft mc, File dir) throws Exception {
		if (mc.player == null || mc.level == null) return;
		tick++;
		if (step == 0) {
			if (tick <= 120) return;
			cmd(mc, "gamemode survival");
			cmd(mc, "time set noon");
			cmd(mc, "kill @e[type=!player]");
			cmd(mc, "clear Tester");
			// наклон взгляда задаётся свойством calrarel.pitch
			cmd(mc, "tp Tester 0.5 -60 0.5 0 " + System.getProperty("calrarel.pitch", "0"));
			step = 1; tick = 0;
			return;
		}
		// шаги 1..N: выдать модель, выбрать слот, снять кадр
		int idx = step - 1;
		// With six TUNE entries, steps 1–6 frame indices 0–5 and step 7 ends the run. Because step
		// does not advance there, the stop call repeats on every tick after 10.
		if (idx >= TUNE.length) {
			if (tick > 10) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
			return;
		}
		// Slot 0 is replaced on tick 2 and selected on tick 3, leaving 27 ticks before the frame.
		// For example, step 3 gives idx 2 and frame t_2 of weapon_forgotten.
		if (tick == 2) cmd(mc, "item replace entity Tester hotbar.0 with diamond_sword[item_model=\"" + TUNE[idx] + "\"]");
		if (tick == 3) mc.player.getInventory().setSelectedSlot(0);
		if (tick == 30) shot(mc, dir, "t_" + idx);
		if (tick == 32) { step++; tick = 0; }
	}


    /** Прогон: три арморстенда в броне перед игроком, затем выдача и призыв
     *  питомцев через FamiliarClient, бой с мобами и крикунья. */
    private static void v045(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        // mats feeds the three stands in order, from x -1.5 through 0.5 to 2.5.
        String[] mats = {"reaver", "templar", "juggernaut"};
        switch (step) {
            case 0 -> {
                if (tick > 120) {
                    cmd(mc, "calrarel familiar revive Tester");
                    cmd(mc, "gamemode survival");
                    cmd(mc, "effect give Tester resistance 900 4 true");
                    cmd(mc, "effect give Tester regeneration 900 2 true");
                    cmd(mc, "time set midnight");
                    cmd(mc, "time set noon");
                    cmd(mc, "weather clear");
                    cmd(mc, "gamerule doMobSpawning false");
                    cmd(mc, "kill @e[type=!player]");
                    // 3 манекена лицом к игроку у стартовой точки
                    cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
                    for (int i = 0; i < 3; i++) {
                        cmd(mc, "summon armor_stand " + (-1.5 + i * 2.0) + " -60 4.5 {Rotation:[180f,0f],ShowArms:1b,NoBasePlate:1b,"
                                + "equipment:{head:" + eq("iron_helmet", "head", mats[i]) + ",chest:"
                                + eq("iron_chestplate", "chest", mats[i]) + ",legs:" + eq("iron_leggings", "legs", mats[i])
                                + ",feet:" + eq("iron_boots", "feet", mats[i]) + "}}");
                    }
                    step++; tick = 0;
                }
            }
            case 1 -> {
                if (tick == 30) cmd(mc, "time set noon");
                if (tick == 60) shot(mc, dir, "n_armor");
                if (tick == 62) cmd(mc, "tp Tester 0.5 -60 8.5 180 10"); // позади манекенов
                if (tick == 80) shot(mc, dir, "n_armor_back");
                // выдать бота и сущность
                if (tick == 80) {
                    cmd(mc, "calrarel familiar give Tester brambleback");
                    cmd(mc, "calrarel familiar give Tester the_entity");
                }
                if (tick == 90) {
                    cmd(mc, "time set midnight");
                    cmd(mc, "kill @e[type=armor_stand]");
                    cmd(mc, "tp Tester 0.5 -60 0.5 0 8");
                }
                // The list is requested at 100 so that famId at 110 can find brambleback in the
                // cached list.
                if (tick == 100) FamiliarClient.request("list", null, null);
                // призвать бота
                if (tick == 110) {
                    var bid = famId("brambleback");
                    CalrarelSync.LOG.info("CALRAREL autotest brambleback id {}", bid);
                    if (bid != null) FamiliarClient.request("summon", bid, null);
                }
                if (tick == 150) {
                    cmd(mc, "tp @e[type=wolf,limit=1,sort=nearest] ~1 ~ ~4 180 0");
                }
                if (tick == 165) shot(mc, dir, "n_bramble");
                if (tick == 170) { cmd(mc, "summon zombie ~4 ~ ~5"); cmd(mc, "summon zombie ~-4 ~ ~5"); cmd(mc, "summon husk ~ ~ ~7"); }
                if (tick == 220 || tick == 280) {
                    cmd(mc, "tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
                }
                if (tick == 230 || tick == 290) shot(mc, dir, "n_bramble_fight_" + tick);
                // забрать бота, призвать сущность
                if (tick == 330) { FamiliarClient.request("recall", null, null); cmd(mc, "kill @e[type=!player]"); }
                if (tick == 360) {
                    cmd(mc, "tp Tester 0.5 -60 0.5 0 8");
                    var eid = famId("the_entity");
                    CalrarelSync.LOG.info("CALRAREL autotest entity id {}", eid);
                    if (eid != null) FamiliarClient.request("summon", eid, null);
                }
                if (tick == 400) cmd(mc, "tp @e[type=wolf,limit=1,sort=nearest] ~1 ~ ~4 180 0");
                if (tick == 415) shot(mc, dir, "n_entity");
                // орда: 2 зомби + скелет, потом каждые 10 с — 2 зомби + хаск
                if (tick == 420) { cmd(mc, "summon zombie ~3 ~ ~6"); cmd(mc, "summon zombie ~-3 ~ ~6"); cmd(mc, "summon skeleton ~ ~ ~8"); }
                // Tester faces the nearest wolf every 40 ticks from 440 to 1240, 21 times. Frames
                // come every 80 ticks from 445 to 1245, 11 in all, each five ticks after a facing
                // teleport.
                for (int t = 440; t <= 1240; t += 40) {
                    if (tick == t) cmd(mc, "tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
                }
                for (int t = 445; t <= 1245; t += 80) {
                    if (tick == t) shot(mc, dir, "n_entity_fight_" + t);
                }
                // Three more waves, 200 ticks apart.
                if (tick == 700 || tick == 900 || tick == 1100) {
                    cmd(mc, "summon zombie ~3 ~ ~6"); cmd(mc, "summon zombie ~-3 ~ ~6"); cmd(mc, "summon husk ~ ~ ~8");
                }
                if (tick == 1260) {
                    // отозвать сущность, включить крикунью
                    FamiliarClient.request("recall", null, null);
                    cmd(mc, "kill @e[type=!player]");
                    // An empty JsonObject starts the screamer here; fam48 later passes one with a
                    // face key.
                    Screamer.on(new JsonObject());
                }
                if (tick == 1262) shot(mc, dir, "n_scream_1");
                if (tick == 1268) shot(mc, dir, "n_scream_2");
                if (tick == 1276) shot(mc, dir, "n_scream_3");
                if (tick == 1300) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; }
            }
        }
    }

    /** Предпросмотр косметики: вход, убийство, телепорт. */
    private static void cos(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (step == 0) {
            if (tick > 120) {
                cmd(mc, "gamemode survival");
                cmd(mc, "effect give Tester resistance 600 4 true");
                cmd(mc, "time set noon");
                cmd(mc, "kill @e[type=!player]");
                cmd(mc, "tp Tester 0.5 -60 0.5 0 15");
                // наряд в слоты
                cmd(mc, "calrarel cosmetics set join join_rift");
                // One cosmetic goes into each of the join, kill, kill sound, teleport and aura
                // slots before the previews below.
                cmd(mc, "calrarel cosmetics set kill kill_souls");
                cmd(mc, "calrarel cosmetics set killsound kill_sound_victory");
                cmd(mc, "calrarel cosmetics set teleport tp_echo");
                cmd(mc, "calrarel cosmetics set aura aura_sparks");
                step = 1; tick = 0;
            }
            return;
        }
        // Every non-zero step shares this timeline, and step never changes after 1.
        if (tick == 20) cmd(mc, "tp Tester 0.5 -60 -4.5 0 15");
        if (tick == 30) cmd(mc, "calrarel cosmetics preview join");
        if (tick == 36) shot(mc, dir, "cs_join");
        // The NoAI zombie stands at z 4.5 while Tester is at z -4.5. At 80, the damage command
        // deals 100 as a player attack by Tester, and the frame four ticks later is named cs_kill.
        if (tick == 60) cmd(mc, "summon zombie 0.5 -60 4.5 {NoAI:1b}");
        if (tick == 80) cmd(mc, "damage @e[type=zombie,limit=1,sort=nearest] 100 minecraft:player_attack by Tester");
        if (tick == 84) shot(mc, dir, "cs_kill");
        // A 21-block jump along z with yaw 180, framed four ticks later, then a jump back at 130
        // with its own frame.
        if (tick == 100) cmd(mc, "tp Tester 0.5 -60 20.5 180 15");
        if (tick == 104) shot(mc, dir, "cs_tp");
        if (tick == 130) cmd(mc, "tp Tester 0.5 -60 -4.5 0 15");
        if (tick == 134) shot(mc, dir, "cs_tp2");
        if (tick == 160) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    /** Прогон экранов — MenuScreen по вкладкам, таб, HUD-дельта.
     *  MenuClient.data набивается руками. */
    private static final int[] UI_TABS = {0, 1, 2, 3, 4, 5, 6, 9, 8, 0};
    /**
     * UI scenario. Steps 1–10 open MenuScreen on each UI_TABS entry in turn, with tab 0 shown
     * twice. Step 11 holds the player list key and then frames the HUD balance change.
     */
    private static void ui(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        // стаб профиля
        MenuClient.data = JsonParser.parseString("{\"type\":\"menu\",\"name\":\"Tester\",\"admin\":true,"
                + "\"stats\":{\"play_ticks\":864000},"
                + "\"site\":{\"linked\":true,\"profile\":{\"balance\":" + (step >= 11 && tick > 55 ? 1006635 : 1006385)
                + ",\"achievements\":{\"owned\":34,\"total\":80,"
                + "\"last\":{\"name\":\"Глубинный шахтёр\"}}}}}").getAsJsonObject();
        // data and dataAt are rewritten on every tick, before any early return, so each tick
        // starts from this profile. The balance switches only when step is 11 or more and tick has
        // passed 55. That is a delta of 250, which falls before the frame at tick 58.
        MenuClient.dataAt = System.currentTimeMillis();
        if (step == 0) {
            // 141 ticks pass before op, gamemode and time are set.
            if (tick > 140) {
                cmd(mc, "op Tester"); cmd(mc, "gamemode survival"); cmd(mc, "time set noon");
                step = 1; tick = 0;
            }
            return;
        }
        // ui indexes UI_TABS. Step 1 shows tab 0, step 8 shows tab 9, and step 10 shows tab 0
        // again. Each tab takes 55 ticks: open at 2, frame at 50, close at 55.
        int ui = step - 1;
        if (ui < UI_TABS.length) {
            if (tick == 2) {
                var f = MenuScreen.class.getDeclaredField("lastTab");
                f.setAccessible(true); f.setInt(null, UI_TABS[ui]);
                mc.gui.setScreen(new MenuScreen());
            }
            if (tick == 50) shot(mc, dir, "u_tab" + UI_TABS[ui]);
            if (tick == 55) { mc.gui.setScreen(null); step++; tick = 0; }
            return;
        }
        // таб: держим, снимок, отпускаем
        if (tick == 5) mc.options.keyPlayerList.setDown(true);
        // keyPlayerList is held down from tick 5 to 45 as if the key were pressed; the frame is
        // taken at 40.
        if (tick == 40) shot(mc, dir, "u_tablist");
        if (tick == 45) mc.options.keyPlayerList.setDown(false);
        // HUD-дельта: стартовый баланс 1006385, стаб уходит в 1006635
        if (tick == 58) shot(mc, dir, "u_hud_delta");
        if (tick == 70) shot(mc, dir, "u_hud"); // без дельты
        if (tick == 90) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    /** Смена скина: кадры спереди и сзади, флаг switch.flag для внешней
     *  смены скина, снова кадр спереди и экран инвентаря. */
    private static void skin(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (step == 0) {
            if (tick > 100) {
                cmd(mc, "gamemode creative");
                cmd(mc, "time set noon");
                // Yaw and pitch are set on the client directly rather than by teleport.
                mc.player.setYRot(0f); mc.player.setXRot(0f);
                mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                step = 1; tick = 0;
            }
            return;
        }
        // step never leaves 1 after setup, so every phase below is keyed on tick alone.
        if (step == 1 && tick == 160) {
            shot(mc, dir, "s_front_a");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        if (step == 1 && tick == 190) {
            shot(mc, dir, "s_back_a");
            new File(dir, "switch.flag").createNewFile(); // сигнал внешнему процессу сменить скин
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        // The second front frame is taken 230 ticks after the flag file is created.
        if (step == 1 && tick == 420) shot(mc, dir, "s_front_b");
        if (step == 1 && tick == 430) {
            // экран инвентаря
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.gui.setScreen(new InventoryScreen(mc.player));
        }
        if (step == 1 && tick == 470) {
            shot(mc, dir, "s_inventory");
            mc.gui.setScreen(null);
        }
        if (step == 1 && tick == 480) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * Runs xdotool with the given arguments and blocks the client tick until the process exits.
     * Failures to start or wait are only logged.
     */
    private static void xdo(String... args) {
        try {
            String[] cmd = new String[args.length + 1];
            cmd[0] = "xdotool";
            System.arraycopy(args, 0, cmd, 1, args.length);
            new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (Exception e) { CalrarelSync.LOG.warn("xdotool {}", e.toString()); }
    }

    /**
     * Reads an int field declared on the object's own runtime class. getDeclaredField does not
     * search superclasses, so an inherited field throws NoSuchFieldException.
     */
    private static int fld(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Главное меню: кадры, наведение и клик через xdotool по позициям
     *  кнопок экрана, затем смена масштаба GUI. */
    private static void title(Minecraft mc, File dir) throws Exception {
        // cur is read once, at the start of the call. A screen change made during this tick is
        // seen only on the next call.
        Screen cur = mc.gui.screen();
        // This scenario starts before any world is joined, so it checks for a title screen rather
        // than a player. tick stays at -1 until then, and its first increment gives 0.
        if (step == 0) {
            if (cur instanceof CalrarelTitleScreen || cur instanceof TitleScreen) {
                step = 1;
                CalrarelSync.LOG.info("CALRAREL autotest first title screen: {}", cur.getClass().getName());
            }
            return;
        }
        tick++;
        if (tick == 5) {
            // окно в (0,0), чтобы экранные координаты xdotool совпали с оконными
            xdo("search", "--name", "Minecraft", "windowmove", "0", "0");
        }
        if (tick == 120) shot(mc, dir, "t_menu");
        // наведение на кнопку «Играть» через xdotool mousemove
        if (tick == 125 && cur instanceof CalrarelTitleScreen) {
            // Converts GUI coordinates to window pixels by multiplying by the GUI scale. For
            // example, bx 100 and by 80 at scale 2 put the pointer at (280, 172).
            double s = mc.getWindow().getGuiScale();
            xdo("mousemove", "" + (int)((fld(cur, "bx") + 40) * s), "" + (int)((fld(cur, "by") + 6) * s));
        }
        if (tick == 150) shot(mc, dir, "t_hover_play");
        // наведение на ссылку «Discord»
        if (tick == 155 && cur instanceof CalrarelTitleScreen) {
            double s = mc.getWindow().getGuiScale();
            // x is sx plus twice ss plus twice sgap plus 4, and y is sy plus 6, both multiplied by
            // the scale. All of them are read from the title screen instance through fld.
            xdo("mousemove",
                    "" + (int)((fld(cur, "sx") + fld(cur, "ss") * 2 + fld(cur, "sgap") * 2 + 4) * s),
                    "" + (int)((fld(cur, "sy") + 6) * s));
        }
        if (tick == 180) shot(mc, dir, "t_hover_discord");
        // клик по четвёртой кнопке — настройки
        if (tick == 185 && cur instanceof CalrarelTitleScreen) {
            double s = mc.getWindow().getGuiScale();
            // Moves three steps of bh + gap below by and clicks button 1, all in one xdotool call.
            // For example, by 80, bh 20, gap 4 and scale 2 give y = (80 + 72 + 6)·2 = 316.
            xdo("mousemove",
                    "" + (int)((fld(cur, "bx") + 40) * s),
                    "" + (int)((fld(cur, "by") + 3 * (fld(cur, "bh") + fld(cur, "gap")) + 6) * s),
                    "click", "1");
        }
        if (tick == 220) shot(mc, dir, "t_options");
        // Reopens the title screen at 225. The GUI scale is then set to 2 and later to 4, and
        // resizeGui applies each new scale at once, before the frame 40 ticks later.
        if (tick == 225) mc.gui.setScreen(new CalrarelTitleScreen());
        if (tick == 230) { mc.options.guiScale().set(2); mc.resizeGui(); }
        if (tick == 270) shot(mc, dir, "t_scale2");
        if (tick == 275) { mc.options.guiScale().set(4); mc.resizeGui(); }
        if (tick == 315) shot(mc, dir, "t_scale4");
        if (tick == 320) {
            CalrarelSync.LOG.info("CALRAREL autotest screen={}", cur == null ? "null" : cur.getClass().getName());
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /** Кадры оружия: от первого лица, от третьего спереди и сзади. */
    private static void wpn2(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        // Comma-separated item:model pairs. "diamond_sword:blade" holds diamond_sword with model
        // calrarel_sync:blade and tags frames "blade". The default has an empty model, so the tag
        // is the item name. The item part cannot contain a colon.
        String sel = System.getProperty("calrarel.wpn", "diamond_sword:");
        String[] batch = sel.split(",");
        tick++;
        if (step == 0) {
            if (tick > 120) {
                cmd(mc, "gamemode creative");
                cmd(mc, "time set noon");
                cmd(mc, "weather clear");
                cmd(mc, "kill @e[type=!player]");
                cmd(mc, "clear Tester");
                cmd(mc, "tp Tester 0.5 -60 0.5 0 " + System.getProperty("calrarel.pitch", "0"));
                step = 1; tick = 0;
            }
            return;
        }
        // Each batch entry takes 60 ticks. Once i passes the end, stop fires a single time, at
        // tick 5 of that step.
        int i = step - 1;
        if (i >= batch.length) {
            if (tick == 5) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
            return;
        }
        // Splits at the first colon only. For example, "trident:polar" gives item trident, model
        // polar and tag polar, and the item is given as trident[item_model="calrarel_sync:polar"].
        String[] it = batch[i].split(":", 2);
        String model = it.length > 1 && !it[1].isEmpty() ? it[1] : null;
        String tag = model == null ? it[0] : model;
        if (tick == 1) {
            cmd(mc, "item replace entity Tester hotbar.0 with " + it[0]
                    + (model != null ? "[item_model=\"calrarel_sync:" + model + "\"]" : ""));
            mc.player.getInventory().setSelectedSlot(0);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (tick == 15) mc.gui.hud.getChat().clearMessages(true);
        if (tick == 22) shot(mc, dir, "w_fp_" + tag);
        if (tick == 24) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (tick == 40) shot(mc, dir, "w_tf_" + tag);
        if (tick == 42) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (tick == 58) shot(mc, dir, "w_tb_" + tag);
        if (tick == 60) { mc.options.setCameraType(CameraType.FIRST_PERSON); step++; tick = 0; }
    }

    /** Шесть питомцев подряд: выдача, призыв и кадр каждого, затем крикунья. */
    private static final String[] F48 = {
        "fire_dragon", "skeleton_lord", "sculken_raven",
        "abyssal_warden", "lantern_wraith", "stormfeather_griffin"};
    /**
     * Familiar showcase. All F48 species are given at tick 100. At 830 the list is requested, and
     * at 860 each species is logged with its level and xp, or -1 where a key is missing. Each
     * familiar then gets 150 ticks: recall the previous one, refresh the list, summon, gather
     * entities and frame.
     */
    private static void fam48(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (step == 0) {
            if (tick == 100) {
                cmd(mc, "op Tester");
                cmd(mc, "gamemode creative");
                cmd(mc, "time set noon");
                cmd(mc, "weather clear");
                cmd(mc, "kill @e[type=!player]");
                cmd(mc, "tp Tester 0.5 -60 0.5 180 10");
                for (var id : F48) cmd(mc, "calrarel familiar give Tester " + id);
            }
            if (tick == 830) FamiliarClient.request("list", null, null);
            if (tick == 860) {
                var sb = new StringBuilder();
                for (var el : FamiliarClient.list()) {
                    var o = el.getAsJsonObject();
                    sb.append(o.get("species").getAsString())
                            .append(" L").append(o.has("level") ? o.get("level").getAsInt() : -1)
                            .append(" xp").append(o.has("xp") ? o.get("xp").getAsInt() : -1).append("; ");
                }
                CalrarelSync.LOG.info("CALRAREL autotest fam list: {}", sb);
                step = 1; tick = 0;
            }
            return;
        }
        // This local fi is separate from the static index used by the world scenario.
        int fi = step - 1;
        if (fi < F48.length) {
            if (tick == 2) FamiliarClient.request("recall", null, null); // прошлый со сцены
            if (tick == 4) FamiliarClient.request("list", null, null);
            if (tick == 40) {
                var fid = famId(F48[fi]);
                CalrarelSync.LOG.info("CALRAREL autotest summon {} {}", F48[fi], fid);
                if (fid != null) FamiliarClient.request("summon", fid, null);
            }
            // Teleports every entity within 30 blocks, except players and items, to a spot 5
            // blocks along -z from the start. Tester looks that way at yaw 180.
            if (tick == 70) cmd(mc, "tp @e[type=!player,type=!item,distance=..30] 0.5 -60 -4.5 0 0");
            if (tick == 115) shot(mc, dir, "f_" + F48[fi]);
            if (tick == 150) { step++; tick = 0; }
            return;
        }
        // Runs once all six familiars are done, with step at 7.
        if (tick == 5) {
            var p = new JsonObject();
            p.addProperty("face", "irritator");
            Screamer.on(p);
        }
        if (tick == 12) shot(mc, dir, "f_screamer");
        if (tick == 40) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }


    /**
     * Hat scenario on one timeline: the arm3d_barbossa helmet asset on Tester, framed from the
     * front, from the side after a turn to yaw 90, and from behind.
     */
    private static void hat(Minecraft mc, File dir) throws Exception {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 100) {
            cmd(mc, "gamemode creative");
            cmd(mc, "time set noon");
            cmd(mc, "clear Tester");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 0");
            cmd(mc, "item replace entity Tester armor.head with iron_helmet[equippable={slot:\"head\",asset_id:\"calrarel_sync:arm3d_barbossa\"}]");
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (tick == 140) shot(mc, dir, "h_front");
        if (tick == 142) cmd(mc, "tp Tester 0.5 -60 0.5 90 0");
        if (tick == 160) shot(mc, dir, "h_side");
        if (tick == 162) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (tick == 180) shot(mc, dir, "h_back");
        if (tick == 190) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * Character ids that leg and cerTest walk in this order.
     */
    private static final String[] LCH = {"vir", "bard", "azrael", "mira", "ivan", "uriel"};

    /**
     * Sends a cast action for slot to LegacyClient and stores the current time in pressedAt[slot].
     * slot must be a valid index of that array; the callers shown use 0 to 3.
     */
    private static void legCast(int slot) {
        JsonObject p = new JsonObject();
        p.addProperty("a", "cast");
        p.addProperty("slot", slot);
        LegacyClient.send(p);
        LegacyClient.pressedAt[slot] = System.currentTimeMillis();
    }

    /**
     * Builds a cer packet with op and only the fields given: a null nick or ch, or a false force,
     * is left out. For example, cer("start", null, null, true) sends {a:cer, op:start,
     * force:true}.
     */
    private static void cer(String op, String nick, String ch, boolean force) {
        JsonObject p = new JsonObject();
        p.addProperty("a", "cer");
        p.addProperty("op", op);
        if (nick != null) p.addProperty("nick", nick);
        if (ch != null) p.addProperty("char", ch);
        if (force) p.addProperty("force", true);
        LegacyClient.send(p);
    }

    /**
     * Writes v into element 10 of MenuScreen's scroll array, whatever tab is open. It does nothing
     * when no MenuScreen is showing and only logs reflection errors.
     */
    private static void scrollMenu(Minecraft mc, int v) {
        try {
            if (mc.gui.screen() instanceof MenuScreen ms) {
                var f = MenuScreen.class.getDeclaredField("scroll");
                f.setAccessible(true);
                ((int[]) f.get(ms))[10] = v;
            }
        } catch (Exception e) {
            CalrarelSync.LOG.warn("scroll {}", e.toString());
        }
    }

    /**
     * Same lastTab write as the other scenarios, followed by a new MenuScreen. A failure is
     * logged, and in that case no screen is opened.
     */
    private static void openTab(Minecraft mc, int idx) {
        try {
            var f = MenuScreen.class.getDeclaredField("lastTab");
            f.setAccessible(true);
            f.setInt(null, idx);
            mc.gui.setScreen(new MenuScreen());
        } catch (Exception e) {
            CalrarelSync.LOG.warn("tab {}", e.toString());
        }
    }

    /**
     * Legacy scenario on one tick timeline. It grants vir, frames menu tab 10 at several scroll
     * depths, upgrades vir_bolt, and frames the HUD with two custom configurations before
     * restoring a fresh Cfg. It then runs each LCH character for 230 ticks, casting all four slots
     * at 300-health dummies.
     */
    private static void leg(Minecraft mc, File dir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 100) {
            cmd(mc, "difficulty normal");
            cmd(mc, "gamemode creative");
            cmd(mc, "time set 18000");
            cmd(mc, "weather clear");
            cmd(mc, "gamerule doMobSpawning false");
            cmd(mc, "kill @e[type=zombie]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 6");
            cmd(mc, "effect give Tester night_vision 99999 0 true");
            cmd(mc, "calrarel-legacy free 1");
            cmd(mc, "calrarel-legacy revoke Tester");
        }
        if (tick == 110) {
            cmd(mc, "calrarel-legacy grant Tester vir");
            cmd(mc, "calrarel-legacy level Tester 20");
        }

        // L: open menu tab 10 and capture it at several scroll positions
        if (tick == 140) openTab(mc, 10);
        if (tick == 160) shot(mc, dir, "l_tab_top");
        // The values 230, 700 and 4000 go straight into the array; nothing here limits them.
        if (tick == 165) scrollMenu(mc, 230);
        if (tick == 175) shot(mc, dir, "l_tab_mid");
        if (tick == 180) scrollMenu(mc, 700);
        if (tick == 190) shot(mc, dir, "l_tab_low");
        if (tick == 195) scrollMenu(mc, 4000);
        if (tick == 205) shot(mc, dir, "l_tab_trials");

        // L2: upgrade an ability and capture the result
        if (tick == 210) {
            // Sends an upgrade for vir_bolt and puts the scroll back at 230. The frame and the
            // rank log come 25 ticks later.
            JsonObject up = new JsonObject();
            up.addProperty("a", "upgrade");
            up.addProperty("ab", "vir_bolt");
            LegacyClient.send(up);
            scrollMenu(mc, 230);
        }
        if (tick == 235) {
            shot(mc, dir, "l_tab_upgraded");
            CalrarelSync.LOG.info("CALRAREL autotest legacy rank vir_bolt={} tp={}",
                    LegacyClient.rank("vir_bolt"), LegacyClient.state.get("tp"));
        }
        if (tick == 240) { }

        // L3: HUD captures with two custom configurations
        if (tick == 260) shot(mc, dir, "l_hud_editor");
        if (tick == 265) mc.gui.setScreen(null);
        // Overwrites fields of the shared LegacyHud.cfg in place. The second set at 290 changes
        // only the fields it names, so values such as custom carry over from the first.
        if (tick == 270) { LegacyHud.cfg.vertical = true; LegacyHud.cfg.main = 0xFF4D5E; LegacyHud.cfg.border = 0xC0392B; LegacyHud.cfg.glow = 0xFF6B6B; LegacyHud.cfg.energy = 0xFF8A65; LegacyHud.cfg.scale = 1.3f; LegacyHud.cfg.custom = true; LegacyHud.cfg.fx = 0.02f; LegacyHud.cfg.fy = 0.5f; }
        if (tick == 285) shot(mc, dir, "l_hud_vertical_red");
        if (tick == 290) { LegacyHud.cfg.vertical = false; LegacyHud.cfg.extended = false; LegacyHud.cfg.main = 0xF5C542; LegacyHud.cfg.border = 0xD4A017; LegacyHud.cfg.glow = 0xFFE08A; LegacyHud.cfg.energy = 0xF0A830; LegacyHud.cfg.scale = 0.8f; LegacyHud.cfg.bgAlpha = 0.35f; LegacyHud.cfg.fx = 0.5f; LegacyHud.cfg.fy = 0.6f; LegacyHud.cfg.energySeparate = true; }
        if (tick == 305) shot(mc, dir, "l_hud_compact_gold");
        if (tick == 310) {
            // A new Cfg replaces the edited one, dropping both test configurations before the
            // character loop.
            LegacyHud.cfg = new LegacyHud.Cfg();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }

        // L4: per character — spawn 4 training dummies, cast each of the 4 slots
        int start = 320, durC = 230;
        // Splits the ticks after 320 into 230-tick blocks: ci picks the character and ct is the
        // tick inside the block. For example, tick 785 gives ci = 465/230 = 2 (azrael) and ct = 5.
        // Integer division rounds toward zero, so ticks before 320 would also give ci 0; the tick
        // >= start check keeps them out.
        int ci = (tick - start) / durC;
        int ct = (tick - start) % durC;
        if (tick >= start && ci < LCH.length) {
            String ch = LCH[ci];
            if (ct == 0) { cmd(mc, "calrarel-legacy revoke Tester"); cmd(mc, "kill @e[type=zombie]"); }
            if (ct == 4) {
                cmd(mc, "calrarel-legacy grant Tester " + ch);
                cmd(mc, "calrarel-legacy level Tester 20");
                cmd(mc, "tp Tester 0.5 -60 0.5 0 6");
                // Four NoAI, silent, persistent zombies with 300 max health, spread ahead of
                // Tester.
                String[] offs = {"0.5 -60 6.5", "2.5 -60 7.5", "-1.5 -60 8.5", "1.5 -60 4.0"};
                for (String o : offs)
                    cmd(mc, "summon zombie " + o + " {NoAI:1b,PersistenceRequired:1b,Silent:1b,attributes:[{id:\"minecraft:max_health\",base:300}],Health:300f}");
            }
            for (int s = 0; s < 4; s++) {
                // Casts happen at ct 40, 85, 130 and 175. Five ticks before each, Tester is moved
                // back and refilled with energy. Frames follow 7 and 16 ticks after each cast;
                // slot 2, for example, frames at 137 and 146.
                int p = 40 + s * 45;
                if (ct == p - 5) { cmd(mc, "tp Tester 0.5 -60 0.5 0 6"); cmd(mc, "calrarel-legacy energy Tester"); }
                if (ct == p) legCast(s);
                if (ct == p + 7) shot(mc, dir, "l_" + ch + "_" + s + "a");
                if (ct == p + 16) shot(mc, dir, "l_" + ch + "_" + s + "b");
            }
            // The HUD frame at ct 222 comes after the last slot's frames at 191.
            if (ct == 222) {
                shot(mc, dir, "l_" + ch + "_hud");
                CalrarelSync.LOG.info("CALRAREL autotest legacy {} state={}", ch, LegacyClient.state);
            }
        }
        // Stops at 320 + 230·6 + 10 = 1710.
        if (tick == start + durC * LCH.length + 10) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    // one-shot captures of the ceremony sequence
    private static final Set<String> CSHOT = new HashSet<>();

    /**
     * Takes a frame named name the first time CeremonyClient is in phase with progress of at least
     * minPt. CSHOT.add returns false once the name is stored, so each name is framed at most once
     * per process.
     */
    private static void cshot(Minecraft mc, File dir, String phase, double minPt, String name) {
        if (!CeremonyClient.phase.equals(phase)) return;
        if (CeremonyClient.pt() < minPt) return;
        if (CSHOT.add(name)) shot(mc, dir, name);
    }

    /**
     * -1 until the main ceremony has finished; after that it indexes LCH for the replay loop.
     */
    private static int replayIdx = -1;
    /**
     * Tick reference shared by several scenarios for relative timing. Each one sets it when an
     * event it waits for happens.
     */
    private static int idleSince = -1;

    /**
     * Ceremony scenario. It prepares the world, starts once without force and once with it, and
     * logs the admin message after each. It frames each phase once by progress, pauses and resumes
     * mid-stage, and frames the admin screen during the stage. Finally it replays every LCH
     * character and logs the final state.
     */
    private static void cerTest(Minecraft mc, File dir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        // respawn if dead
        if (tick == 60 && !mc.player.isAlive()) { mc.player.respawn(); CalrarelSync.LOG.info("CALRAREL autotest respawned"); }
        if (tick == 100) {
            cmd(mc, "difficulty peaceful");
            cmd(mc, "gamemode survival");
            cmd(mc, "time set 13200");
            cmd(mc, "weather clear");
            cmd(mc, "kill @e[type=zombie]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 0");
            cmd(mc, "effect give Tester night_vision 99999 0 true");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy ceremony cancel");
        }
        // set the ceremony center before start
        if (tick == 115) cer("center", null, null, false);
        if (tick == 120) {
            cmd(mc, "tp Tester 0.5 -60 7.5 0 -8");
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (tick == 125) { cer("add", "Tester", "vir", false); }
        if (tick == 130) { cer("start", null, null, false); }
        if (tick == 140) {
            CalrarelSync.LOG.info("CALRAREL autotest ceremony start-without-force msg={}", CeremonyAdminScreen.lastMsg);
        }
        // capture the admin panel before the forced start
        if (tick == 142) mc.gui.setScreen(new CeremonyAdminScreen(null));
        if (tick == 165) shot(mc, dir, "c_admin_before");
        if (tick == 170) { mc.gui.setScreen(null); cer("start", null, null, true); }
        if (tick == 180) {
            CalrarelSync.LOG.info("CALRAREL autotest ceremony force msg={}", CeremonyAdminScreen.lastMsg);
        }

        // Main ceremony frames are taken only after the forced start at 170, and stop once the
        // replays begin.
        if (tick > 170 && replayIdx < 0) {
            cshot(mc, dir, "awaken", 45, "c_aw_045");
            cshot(mc, dir, "awaken", 110, "c_aw_110");
            cshot(mc, dir, "awaken", 185, "c_aw_185");
            cshot(mc, dir, "sat", 25, "c_sat_025_beam");
            cshot(mc, dir, "sat", 95, "c_sat_095_rise");
            // vir snapshots through the stage
            for (double f : new double[]{0.15, 0.35, 0.55, 0.69, 0.75, 0.90}) {
                // Frames the sat stage at progress 80 + 220·f. For example, f = 0.35 gives about
                // 157 and the name c_vir_35.
                cshot(mc, dir, "sat", 80 + 220 * f, "c_vir_" + (int) (f * 100));
            }
            cshot(mc, dir, "sat", 330, "c_sat_330_message");
            // pause / resume check
            if (CeremonyClient.phase.equals("sat") && CeremonyClient.pt() >= 150 && CSHOT.add("pause")) {
                // The pause is sent once, when sat progress reaches 150. CSHOT doubles as a flag
                // set here, with the key pause.
                cer("pause", null, null, false);
            }
            // Once CeremonyClient reports paused, it frames and stores the tick. After 40 more
            // ticks resume is sent once, and the log records Tester's height.
            if (CSHOT.contains("pause") && !CSHOT.contains("pshot") && CeremonyClient.paused) {
                if (CSHOT.add("pshot")) {
                    shot(mc, dir, "c_paused");
                    idleSince = tick;
                }
            }
            if (CSHOT.contains("pshot") && !CSHOT.contains("resume") && tick - idleSince > 40) {
                CSHOT.add("resume");
                cer("resume", null, null, false);
                CalrarelSync.LOG.info("CALRAREL autotest ceremony paused player y={} ground=-60", mc.player.getY());
            }
            // admin panel during the ceremony
            if (CeremonyClient.phase.equals("sat") && CeremonyClient.pt() >= 252 && CSHOT.add("admin2"))
                mc.gui.setScreen(new CeremonyAdminScreen(null));
            if (CeremonyClient.phase.equals("sat") && CeremonyClient.pt() >= 260 && CSHOT.add("admin2shot"))
                shot(mc, dir, "c_admin_during");
            if (CeremonyClient.phase.equals("sat") && CeremonyClient.pt() >= 266 && CSHOT.add("admin2close"))
                mc.gui.setScreen(null);
            cshot(mc, dir, "finale", 40, "c_fin_040");
            cshot(mc, dir, "finale", 110, "c_fin_110");
            cshot(mc, dir, "finale", 175, "c_fin_175");
            cshot(mc, dir, "finale", 200, "c_fin_200");
            cshot(mc, dir, "end", 30, "c_end_030");
            // After the first finale frame and a return to idle, the final state is logged, a new
            // forced start is sent, and the replay loop begins with idleSince as its reference.
            if (CSHOT.contains("c_fin_040") && CeremonyClient.phase.equals("idle") && CSHOT.add("granted")) {
                CalrarelSync.LOG.info("CALRAREL autotest ceremony finished: has={} char={} level={} hp={} y={}",
                        LegacyClient.has(), LegacyClient.charId(), LegacyClient.state.get("level"),
                        mc.player.getHealth(), mc.player.getY());
                // start again with force, then begin the replays
                cer("start", null, null, true);
                replayIdx = 0;
                idleSince = tick;
            }
        }

        // replay each character in turn
        if (replayIdx >= 0 && replayIdx < LCH.length) {
            String ch = LCH[replayIdx];
            // For each character: a log at +20, the replay request at +22, and frames only from
            // +31 on.
            if (tick == idleSince + 20) {
                CalrarelSync.LOG.info("CALRAREL autotest ceremony repeat-start msg={}", CeremonyAdminScreen.lastMsg);
                if (replayIdx == 0) mc.gui.setScreen(null);
            }
            if (tick == idleSince + 22) cer("replay", "Tester", ch, false);
            if (tick > idleSince + 30) {
                // Frame names carry the character, for example r_mira_20, so each replay has its
                // own one-shot keys. Once the f = 0.95 frame has been taken and the phase is idle
                // again, the loop moves to the next character.
                for (double f : new double[]{0.2, 0.42, 0.6, 0.72, 0.86, 0.95}) {
                    cshot(mc, dir, "sat", 80 + 220 * f, "r_" + ch + "_" + (int) (f * 100));
                }
                if (CSHOT.contains("r_" + ch + "_95") && CeremonyClient.phase.equals("idle")) {
                    replayIdx++;
                    idleSince = tick;
                }
            }
        }
        // Twenty ticks after the last replay returns to idle, the final state is logged and the
        // client stops.
        if (replayIdx >= LCH.length && tick == idleSince + 20) {
            CalrarelSync.LOG.info("CALRAREL autotest ceremony final state={}", LegacyClient.state);
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * Test-mode scenario on one timeline. It opens LegacyTestScreen, grants mira through
     * test_grant, casts all four slots, recasts slot 0, plays test_anim, and revokes, logging the
     * admin message and state at each stage.
     */
    private static void selftest(Minecraft mc, File dir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 60 && !mc.player.isAlive()) mc.player.respawn();
        if (tick == 100) {
            cmd(mc, "difficulty peaceful");
            cmd(mc, "gamemode creative");
            cmd(mc, "time set 18000");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "tp Tester 200.5 -60 200.5 0 6");
            cmd(mc, "effect give Tester night_vision 99999 0 true");
        }
        // 1: test screen → test grant + screen capture
        if (tick == 120) mc.gui.setScreen(new LegacyTestScreen(null));
        if (tick == 130) cer("test_grant", null, "mira", false);
        if (tick == 150) {
            shot(mc, dir, "s_screen");
            CalrarelSync.LOG.info("CALRAREL autotest self grant msg={} state={}", CeremonyAdminScreen.lastMsg, LegacyClient.state);
            mc.gui.setScreen(null);
        }
        // 2: one cast per slot, then a recast of slot 0
        if (tick == 160) for (int s = 0; s < 4; s++) legCast(s);
        // All four casts go out on the same tick at 160. This log six ticks later shows energy and
        // left, and the recast at 210 checks left again.
        if (tick == 166) CalrarelSync.LOG.info("CALRAREL autotest self after casts energy={} left={}",
                LegacyClient.state.get("energy"), LegacyClient.state.get("left"));
        if (tick == 210) legCast(0);
        if (tick == 216) CalrarelSync.LOG.info("CALRAREL autotest self recast left={}", LegacyClient.state.get("left"));
        // 3: test animation
        if (tick == 230) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            cer("test_anim", null, "mira", false);
        }
        if (tick == 240) CalrarelSync.LOG.info("CALRAREL autotest self anim msg={} center={}",
                CeremonyAdminScreen.lastMsg, CeremonyClient.center);
        if (tick == 400) shot(mc, dir, "s_anim");
        // 4: revoke
        if (tick == 700) cer("test_revoke", null, null, false);
        if (tick == 720) {
            CalrarelSync.LOG.info("CALRAREL autotest self revoke msg={} has={}", CeremonyAdminScreen.lastMsg, LegacyClient.has());
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * Checks the ivan character. It casts slot 0, takes 15 damage, and logs the on object and
     * health. Between ticks 1401 and 1499, the first tick where on.ivan_medic is true schedules a
     * frame eight ticks later.
     */
    private static void ready(Minecraft mc, File dir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 60 && !mc.player.isAlive()) mc.player.respawn();
        if (tick == 100) {
            cmd(mc, "difficulty peaceful");
            cmd(mc, "gamemode survival");
            cmd(mc, "time set 6000");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "tp Tester 200.5 -60 200.5 0 6");
        }
        if (tick == 110) cer("test_grant", null, "ivan", false);
        if (tick == 140) legCast(0);
        if (tick == 186) shot(mc, dir, "ready_active");
        if (tick == 200) cmd(mc, "damage Tester 15 minecraft:generic");
        if (tick == 230) CalrarelSync.LOG.info("CALRAREL autotest ready medic on={} hp={}",
                LegacyClient.state.getAsJsonObject("on"), mc.player.getHealth());
        // between ticks 1400 and 1500, capture once while the medic flag is on
        if (tick > 1400 && tick < 1500 && !CSHOT.contains("rp")) {
            // Reads the on object and its ivan_medic entry. If either is missing, the call throws
            // and run stops the client.
            if (LegacyClient.state.getAsJsonObject("on").get("ivan_medic").getAsBoolean()) {
                CSHOT.add("rp"); idleSince = tick;
            }
        }
        if (CSHOT.contains("rp") && tick == idleSince + 8) shot(mc, dir, "ready_passive");
        if (tick == 1520) {
            cer("test_revoke", null, null, false);
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }



    // Сценарий церемонии: подготовка мира, запуск церемонии, серия кадров и тестовый экран.
    private static void niksTest(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        if (tick == 60 && !minecraft.player.isAlive()) minecraft.player.respawn();
        if (tick == 100) {
            cmd(minecraft, "difficulty peaceful");
            cmd(minecraft, "gamemode survival");
            cmd(minecraft, "time set 14000");
            cmd(minecraft, "calrarel-legacy revoke Tester");
            cmd(minecraft, "calrarel-legacy niks 0");
            cmd(minecraft, "tp Tester 0.5 -60 0.5 0 0");
            cmd(minecraft, "effect give Tester night_vision 99999 0 true");
            cmd(minecraft, "calrarel-legacy ceremony cancel");
        }
        if (tick == 115) cer("center", null, null, false);
        if (tick == 120) {
            cmd(minecraft, "tp Tester 0.5 -60 7.5 0 -8");
            minecraft.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        }
        // Tester is removed from the ceremony list before being added again with niks.
        if (tick == 125) cer("remove", "Tester", null, false);
        if (tick == 128) cer("add", "Tester", "niks", false);
        if (tick == 135) cer("start", null, null, true);
        if (tick > 135) {
            // кадры в разные моменты церемонии
            for (double d : new double[]{0.10, 0.30, 0.50, 0.66, 0.72, 0.78, 0.90})
                cshot(minecraft, dir, "sat", 80.0 + 220.0 * d, "n_" + (int)(d * 100));
            cshot(minecraft, dir, "sat", 330.0, "n_message");
            // After the message frame and a return to idle, a status request goes out. The test
            // screen opens ten ticks later, and at thirty ticks the frame, removal and stop
            // follow.
            if (CSHOT.contains("n_message") && CeremonyClient.phase.equals("idle") && CSHOT.add("fin")) {
                idleSince = tick;
                cer("status", null, null, false);
            }
            if (CSHOT.contains("fin") && tick == idleSince + 10) {
                minecraft.gui.setScreen(new LegacyTestScreen(null));
            }
            if (CSHOT.contains("fin") && tick == idleSince + 30) {
                shot(minecraft, dir, "n_testscreen");
                cer("remove", "Tester", null, false);
                CalrarelSync.LOG.info("CALRAREL autotest done");
                minecraft.stop();
            }
        }
    }

    /**
     * Sums the stack counts of item over inventory slots 0–35, the hotbar and main storage in
     * vanilla numbering. Armor and offhand slots are not counted.
     */
    private static int count(Minecraft m, Item item) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = m.player.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * Returns the first slot in 0–35 holding item, or -1. Callers pass that -1 on unchanged in
     * tr_add.
     */
    private static int slotOf(Minecraft m, Item item) {
        for (int i = 0; i < 36; i++)
            if (m.player.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    /** Сторона A обмена: два обмена с Tester2, затем меню и экран перевода. */
    private static void tradeA(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        if (tick == 60 && !minecraft.player.isAlive()) minecraft.player.respawn();
        if (tick == 100) {
            cmd(minecraft, "gamemode survival");
            cmd(minecraft, "clear Tester");
            cmd(minecraft, "give Tester diamond 5");
            cmd(minecraft, "give Tester gold_ingot 10");
        }
        // Tester2 receives seven emeralds here; tradeB later offers its emerald slot.
        if (tick == 200)
            cmd(minecraft, "give Tester2 emerald 7");
        // With a maximum of 0, the vanilla clear command only counts matching items, so these
        // calls remove no diamonds. The local count is logged next to each one.
        if (tick == 120 || tick == 210 || tick == 250) {
            cmd(minecraft, "clear Tester diamond 0");
            CalrarelSync.LOG.info("CALRAREL autotest A tick {} diamonds={}", tick,
                    count(minecraft, Items.DIAMOND));
        }

        if (tick == 260) {
            CalrarelSync.LOG.info("CALRAREL autotest A at req: diamonds={} step={}",
                    count(minecraft, Items.DIAMOND), step);
            TradeScreen.send("tr_req", "nick", "Tester2");
        }
        // step becomes 1 on the first tick TradeScreen.state is non-null, and idleSince then times
        // the offer.
        if (step == 0 && TradeScreen.state != null) {
            step = 1; idleSince = tick;
        }
        if (step == 1 && tick == idleSince + 20) {
            CalrarelSync.LOG.info("CALRAREL autotest A before add: slot={} diamonds={} tick={} screen={}",
                    slotOf(minecraft, Items.DIAMOND), count(minecraft, Items.DIAMOND), tick,
                    minecraft.gui.screen());
            TradeScreen.send("tr_add", "slot", slotOf(minecraft, Items.DIAMOND));
        }
        if (step == 1 && tick == idleSince + 80) shot(minecraft, dir, "t_A_offer");
        if (step == 1 && tick == idleSince + 90) TradeScreen.send("tr_ready", "on", true);
        // state going back to null after ready marks the first trade as closed. The inventory
        // counts are logged at that point.
        if (step == 1 && TradeScreen.state == null && tick > idleSince + 90) {
            step = 2; idleSince = tick;  // первый обмен закрыт
            CalrarelSync.LOG.info("CALRAREL autotest trade1 done A: diamonds={} emeralds={} gold={}",
                    count(minecraft, Items.DIAMOND), count(minecraft, Items.EMERALD),
                    count(minecraft, Items.GOLD_INGOT));
        }

        // второй обмен: золото и осколки, затем отмена
        if (step == 2 && tick == idleSince + 60)
            TradeScreen.send("tr_req", "nick", "Tester2");
        // The second trade counts as open once state is non-null again after the new request.
        if (step == 2 && TradeScreen.state != null && tick > idleSince + 60) { step = 3; idleSince = tick; }
        if (step == 3 && tick == idleSince + 20)
            TradeScreen.send("tr_add", "slot", slotOf(minecraft, Items.GOLD_INGOT));
        // Offers 100 shards besides the gold. 150 ticks after ready, the frame named shards_failed
        // is taken and the log prints whether the trade is still open.
        if (step == 3 && tick == idleSince + 30) TradeScreen.send("tr_shards", "n", 100);
        if (step == 3 && tick == idleSince + 50) {
            CalrarelSync.LOG.info("CALRAREL autotest trade2 gold while offered={}",
                    count(minecraft, Items.GOLD_INGOT));
            TradeScreen.send("tr_ready", "on", true);
        }
        if (step == 3 && tick == idleSince + 200) {
            shot(minecraft, dir, "t_A_shards_failed");
            CalrarelSync.LOG.info("CALRAREL autotest trade2 after shard attempt open={} state={}",
                    TradeScreen.state != null, TradeScreen.state);
        }
        // Cancel at +210. The gold count and open flag are logged 40 ticks later.
        if (step == 3 && tick == idleSince + 210) TradeScreen.send("tr_cancel", null, null);
        if (step == 3 && tick == idleSince + 250) {
            CalrarelSync.LOG.info("CALRAREL autotest trade2 cancelled: gold={} open={}",
                    count(minecraft, Items.GOLD_INGOT), TradeScreen.state != null);
            // меню и экран перевода
            step = 4; idleSince = tick;
        }
        // Opens menu tab 11, frames it, then replaces it with a PayScreen for Tester2 and frames
        // that.
        if (step == 4 && tick == idleSince + 20) openTab(minecraft, 11);
        if (step == 4 && tick == idleSince + 45) {
            shot(minecraft, dir, "t_A_menu");
            minecraft.gui.setScreen(new PayScreen(null, "Tester2"));
        }
        if (step == 4 && tick == idleSince + 60) shot(minecraft, dir, "t_A_pay");
        if (step == 4 && tick == idleSince + 70) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            minecraft.stop();
        }
    }

    /** Сторона B обмена: принимает каждое приглашение и отвечает своей ставкой. */
    private static void tradeB(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        // Each non-empty invite counts as a new round. It is cleared at once so it is counted only
        // once, and step becomes 1 for the first trade and 2 for the second.
        if (!TradeScreen.invite.isEmpty()) {   // новое приглашение — следующий этап
            TradeScreen.invite = "";
            idleSince = tick; step++;
        }
        // Accepts ten ticks into every round, whatever the step.
        if (step > 0 && tick == idleSince + 10) TradeScreen.send("tr_accept", null, null);
        if (step == 1 && tick == idleSince + 40)
            TradeScreen.send("tr_add", "slot", slotOf(minecraft, Items.EMERALD));
        if (step == 1 && tick == idleSince + 85) {
            shot(minecraft, dir, "t_B_offer");
            TradeScreen.send("tr_ready", "on", true);
        }
        if (step == 2 && tick == idleSince + 5)
            CalrarelSync.LOG.info("CALRAREL autotest trade1 done B: diamonds={} emeralds={}",
                    count(minecraft, Items.DIAMOND), count(minecraft, Items.EMERALD));
        if (step == 2 && tick == idleSince + 60)
            TradeScreen.send("tr_ready", "on", true);
        // A hard stop after 3000 ticks. Otherwise the run ends after more than 400 ticks of round
        // 2, once the trade has closed.
        if (tick > 3000) { CalrarelSync.LOG.info("CALRAREL autotest done"); minecraft.stop(); }
        if (step == 2 && TradeScreen.state == null && tick > idleSince + 400) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            minecraft.stop();
        }
    }

    /** Клиент A совместного сценария: готовит Tester2 и зовёт его в союз. */
    private static void multiA(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        if (tick == 60 && !minecraft.player.isAlive()) minecraft.player.respawn();
        if (tick == 100) {
            cmd(minecraft, "gamemode survival");
            cmd(minecraft, "difficulty peaceful");
            cmd(minecraft, "time set 14000");
            cmd(minecraft, "tp Tester 0.5 -60 0.5 0 0");
            cmd(minecraft, "tp Tester2 0.5 -60 6.5 180 0");
            cmd(minecraft, "calrarel-legacy revoke Tester2");
            cmd(minecraft, "ally remove Tester2");
            cmd(minecraft, "effect give @a night_vision 9999 0 true");
        }
        // Four ticks after the revoke, Tester2 gets vir at level 20 and Tester gets azrael through
        // the test_grant packet.
        if (tick == 104) {
            cmd(minecraft, "calrarel-legacy grant Tester2 vir");
            cmd(minecraft, "calrarel-legacy level Tester2 20");
            cer("test_grant", null, "azrael", false);
        }
        if (tick == 110)
            minecraft.gui.setScreen(new MenuScreen());
        if (tick == 210)
            minecraft.gui.setScreen(null);
        // Health is logged every 20 ticks from 200 to 520, across the ally command at 300 and the
        // slot-3 cast at 425.
        if (tick >= 200 && tick <= 520 && tick % 20 == 0)
            CalrarelSync.LOG.info("CALRAREL autotest multiA tick {} hp={} allied?", tick, minecraft.player.getHealth());
        if (tick == 300) minecraft.getConnection().sendCommand("ally Tester2");
        if (tick == 425) legCast(3);
        if (tick == 560) {
            cer("test_revoke", null, null, false);
            CalrarelSync.LOG.info("CALRAREL autotest done");
            minecraft.stop();
        }
    }

    // тик, с которого идёт сценарий B; отрицательный — ещё не начался
    private static int hb = -1;
    /**
     * Becomes true once a loaded state shows no legacy. The start check needs both this flag and
     * has(), so a legacy kept from before cannot start B. Only a grant seen after a no-legacy
     * state does, such as the revoke followed by a grant that multiA applies to Tester2.
     */
    private static boolean sawNo;

    /** Клиент B: ждёт выдачи наследия, затем кастует и снимает кадры. */
    private static void multiB(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        // A dead player is respawned on every 40th tick.
        if (tick % 40 == 0 && !minecraft.player.isAlive()) minecraft.player.respawn();
        // старт только после того, как наследия сначала не было, а потом оно появилось
        if (LegacyClient.state != null
                && !LegacyClient.has()) sawNo = true;
        // hb stores the tick when the grant was seen; it stays -1 until then.
        if (hb < 0 && sawNo && LegacyClient.has()) {
            hb = tick;
            minecraft.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        }
        if (hb < 0) {
            // With no grant seen, the client stops after 4000 ticks.
            if (tick > 4000) minecraft.stop();
            return;
        }
        // t counts ticks since the grant was seen. Casts happen at 120, 262 and 320, and ally
        // accept at 220 falls between the two bolts.
        int t = tick - hb;
        if (t == 50) shot(minecraft, dir, "m_badge");
        // Yaw 180 faces -z, with pitch 4 just below level.
        if (t == 118) { minecraft.player.setYRot(180f); minecraft.player.setXRot(4f); }
        if (t == 120) { legCast(0); CalrarelSync.LOG.info("CALRAREL autotest multiB bolt1"); }
        if (t == 128) shot(minecraft, dir, "m_pvp_bolt");
        if (t == 220) minecraft.getConnection().sendCommand("ally accept");
        if (t == 258) {
            minecraft.player.setYRot(180f); minecraft.player.setXRot(4f);
            cmd(minecraft, "calrarel-legacy energy Tester2");
        }
        if (t == 262) { legCast(0); CalrarelSync.LOG.info("CALRAREL autotest multiB bolt2 (allied)"); }
        if (t == 318) cmd(minecraft, "calrarel-legacy energy Tester2");
        if (t == 320) legCast(3);
        if (t == 360) shot(minecraft, dir, "m_fusion1");
        if (t == 420) shot(minecraft, dir, "m_fusion2");
        if (t == 470) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            minecraft.stop();
        }
    }

    /** Первая сущность-марионетка формы стража среди отрисовываемых, или null. */
    private static Entity puppetNear(Minecraft m) {
        for (Entity e : m.level.entitiesForRendering())
            if (WardenFormHooks.isPuppet(e)) return e;
        return null;
    }

    // Сценарий формы стража: превращение, ходьба, атака по свинье, звуковой удар и обратный выход.
    private static void wformA(Minecraft minecraft, File dir) {
        if (minecraft.player == null || minecraft.level == null) return;
        tick++;
        if (tick % 40 == 0 && !minecraft.player.isAlive()) minecraft.player.respawn();
        // Every 60 ticks, everything except players, wardens, pigs and dropped items is killed.
        if (tick % 60 == 0)
            cmd(minecraft, "kill @e[type=!player,type=!warden,type=!pig,type=!item]");
        if (tick == 100) {
            cmd(minecraft, "difficulty easy");
            cmd(minecraft, "gamemode survival");
            cmd(minecraft, "time set 6000");
            cmd(minecraft, "calrarel-legacy niks 1");
            cmd(minecraft, "niks reset");
            cmd(minecraft, "tp Tester 0.5 -60 0.5 0 0");
            cmd(minecraft, "tp Tester2 0.5 -60 -9.5 0 5");
            cmd(minecraft, "effect clear Tester");
        }
        if (tick == 150) {
            CalrarelSync.LOG.info("CALRAREL wform A cast J (niks={} awakened={})",
                    NiksClient.isNiks(), NiksClient.state == null ? null
                            : NiksClient.state.get("awakened"));
            // Slot 6 is cast at 150. The frames at 160, 200 and 240 are named dig, emerge and
            // form.
            NiksClient.cast(6);
        }
        if (tick == 160) shot(minecraft, dir, "w_A_dig");
        if (tick == 200) shot(minecraft, dir, "w_A_emerge");
        if (tick == 240) {
            shot(minecraft, dir, "w_A_form");
            CalrarelSync.LOG.info("CALRAREL wform A camera={} scale={} hp={}",
                    minecraft.options.getCameraType(), minecraft.player.getScale(), minecraft.player.getHealth());
        }
        // идём вперёд 30 тиков
        if (tick == 245) minecraft.options.keyUp.setDown(true);
        // Forward is released after 30 ticks. The log compares Tester's position with the
        // puppet's, calling puppetNear twice.
        if (tick == 275) { minecraft.options.keyUp.setDown(false);
            CalrarelSync.LOG.info("CALRAREL wform A moved to {} puppet at {}",
                minecraft.player.position(),
                        puppetNear(minecraft) == null ? null : puppetNear(minecraft).position()); }
        // неподвижная свинья перед игроком как цель атаки
        if (tick == 280) {
            // The pig is placed 3 blocks along +z from Tester. Yaw 0 faces +z, and pitch 38 looks
            // down toward it.
            cmd(minecraft, "summon pig " + minecraft.player.getX() + " " + (minecraft.player.getY())
                    + " " + (minecraft.player.getZ() + 3) + " {NoAI:1b}");
            minecraft.player.setYRot(0f); minecraft.player.setXRot(38f);
        }
        if (tick == 285) cmd(minecraft, "execute at Tester run tp Tester2 ~ ~ ~-2.5 0 10");
        if (tick == 300) shot(minecraft, dir, "w_A_walked");
        // Aims the eyes 0.5 above the position of every pig within 5 blocks, so with several pigs
        // the last one in render order wins.
        if (tick == 303) for (Entity e : minecraft.level.entitiesForRendering())
            if (e instanceof net.minecraft.world.entity.animal.pig.Pig p
                    && p.distanceTo(minecraft.player) < 5f)
                minecraft.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument
                        .Anchor.EYES, p.position().add(0, 0.5, 0));
        // Logs the hit type under the crosshair, and the entity type when it is an entity.
        if (tick == 305) { net.minecraft.world.phys.HitResult hr = minecraft.hitResult;
            CalrarelSync.LOG.info("CALRAREL wform A crosshair {} {}", hr == null ? null : hr.getType(),
            hr instanceof net.minecraft.world.phys.EntityHitResult er ? er.getEntity().getType() : "-"); }
        // Attacks only if the crosshair is on an entity, whichever one it is. swing adds the arm
        // animation.
        if (tick == 306) { net.minecraft.world.phys.HitResult hr = minecraft.hitResult;
            if (hr instanceof net.minecraft.world.phys.EntityHitResult er) {
                minecraft.gameMode.attack(minecraft.player, er.getEntity());
                minecraft.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            } }
        // The pig's health is logged at 316, six ticks after the frame at 310.
        if (tick == 316) for (Entity e : minecraft.level.entitiesForRendering())
            if (e instanceof net.minecraft.world.entity.animal.pig.Pig p)
                CalrarelSync.LOG.info("CALRAREL wform A pig hp={}", p.getHealth());
        if (tick == 310) shot(minecraft, dir, "w_A_attack");
        // Pitch goes back to level before cast slot 0, framed six ticks later.
        if (tick == 330) { minecraft.player.setXRot(0f); NiksClient.cast(0); }
        if (tick == 336) shot(minecraft, dir, "w_A_sonic");
        // From tick 201 on, every 20 ticks logs health and the form phase of this player.
        if (tick > 200 && tick % 20 == 0) CalrarelSync.LOG.info("CALRAREL wform A t={} hp={} phase={}",
            tick, minecraft.player.getHealth(), WardenFormClient.phaseOf(minecraft.player.getId()));
        // повторный каст — выход из формы
        if (tick == 420) { NiksClient.cast(6); CalrarelSync.LOG.info("CALRAREL wform A J again"); }
        if (tick == 440) shot(minecraft, dir, "w_A_burrow");
        if (tick == 470) shot(minecraft, dir, "w_A_rise");
        if (tick == 500) {
            shot(minecraft, dir, "w_A_after");
            CalrarelSync.LOG.info("CALRAREL wform A after camera={} scale={} phase={} puppet={}",
                minecraft.options.getCameraType(), minecraft.player.getScale(),
                        WardenFormClient.phaseOf(minecraft.player.getId()),
                        puppetNear(minecraft));
        }
        if (tick == 520) { CalrarelSync.LOG.info("CALRAREL autotest done"); minecraft.stop(); }
    }

    /**
     * Tick when the other player's dig phase was first seen; -1 until then.
     */
    private static int wbSeen = -1;


    /**
     * Observer side of the warden form. It finds the other player, waits for its dig phase, takes
     * frames at fixed offsets from that moment, and hits the puppet once at offset 200.
     */
    private static void wformB(Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        String ph = null;
        Integer wid = null;
        // With more than one other player, wid ends up as the last one in players() order.
        for (net.minecraft.client.player.AbstractClientPlayer p : mc.level.players())
            if (p != mc.player) wid = p.getId();
        if (wid != null) ph = WardenFormClient.phaseOf(wid);
        if (wbSeen < 0 && "dig".equals(ph)) { wbSeen = tick; mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); }
        // Stops after 5000 ticks if no dig phase is ever seen.
        if (wbSeen < 0) { if (tick > 5000) mc.stop(); return; }
        int t = tick - wbSeen;
        if (t == 8 || t == 22 || t == 34) shot(mc, out, "w_B_dig" + t);
        if (t == 50 || t == 75 || t == 100) shot(mc, out, "w_B_emerge" + t);
        if (t == 135) shot(mc, out, "w_B_form");
        if (t == 150) shot(mc, out, "w_B_walked");
        if (t == 158) shot(mc, out, "w_B_attack");
        if (t == 186) shot(mc, out, "w_B_sonic");
        // удар по вардену рядом
        if (t == 200) {
            Entity puppet = puppetNear(mc);
            CalrarelSync.LOG.info("CALRAREL wform B puppet={} pose={}", puppet, puppet == null ? null : puppet.getPose());
            if (puppet != null) {
                mc.gameMode.attack(mc.player, puppet);
                mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                CalrarelSync.LOG.info("CALRAREL wform B hit the warden");
            }
        }
        if (t == 215) shot(mc, out, "w_B_hit");
        if (t == 285) shot(mc, out, "w_B_burrow");
        if (t == 312) shot(mc, out, "w_B_rise");
        // ph here is the phase read on this same tick.
        if (t == 345) { shot(mc, out, "w_B_after"); CalrarelSync.LOG.info("CALRAREL wform B after phase={} puppet={}", ph, puppetNear(mc)); }
        if (t == 360) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    // ===== машина: A — паркуем, садимся, едем, спрыгиваем =====
    private static CarEntity carNear(net.minecraft.client.Minecraft mc) {
        // Returns the first CarEntity among the rendered entities, or null.
        var it = mc.level.entitiesForRendering().iterator();
        while (it.hasNext()) { var e = it.next(); if (e instanceof CarEntity c) return c; }
        return null;
    }
    private static void carA(net.minecraft.client.Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        // убираем всех, кроме игроков, машин и предметов
        if (tick % 80 == 0) cmd(mc, "kill @e[type=!player,type=!calrarel_sync:mustang,type=!item]");
        if (tick == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode survival"); cmd(mc, "time set 6000");
            cmd(mc, "calrarel-car removeall");
            // Flattens a 61 × 81 area: grass at y -61 and air from -60 to -55, over x -20 to 40
            // and z -20 to 60.
            cmd(mc, "fill -20 -61 -20 40 -61 60 minecraft:grass_block");
            cmd(mc, "fill -20 -60 -20 40 -55 60 minecraft:air");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "tp Tester2 6.5 -60 4.5 90 10");
        }
        if (tick == 130) cmd(mc, "calrarel-car spawn");
        if (tick == 150) mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        if (tick == 160) shot(mc, out, "c_A_parked");
        if (tick == 170) {
            var car = carNear(mc);
            CalrarelSync.LOG.info("CALRAREL car A car={} ", car);
            // Right-clicks the car through gameMode.interact, with a hit result built on the car
            // itself, so no aiming is needed.
            if (car != null) { var hr = new net.minecraft.world.phys.EntityHitResult(car); mc.gameMode.interact(mc.player, car, hr, net.minecraft.world.InteractionHand.MAIN_HAND); }
        }
        if (tick == 185) {
            CalrarelSync.LOG.info("CALRAREL car A riding={}", mc.player.getVehicle());
            // Mounts Tester2 on the nearest mustang by command, and the camera switches to third
            // person behind.
            cmd(mc, "ride Tester2 mount @e[type=calrarel_sync:mustang,limit=1,sort=nearest]");
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        }
        if (tick == 200) shot(mc, out, "c_A_seated");
        if (tick == 205) {
            var c = carNear(mc);
            CalrarelSync.LOG.info("CALRAREL car A start pos={} yaw={}", c == null ? null : c.position(), c == null ? 0 : c.getYRot());
            // Forward is held from 205 to 300, with left also held from 250 to 280. Reverse runs
            // from 300 to 330, then after a pause from 340 to 360. Position and yaw are logged
            // around these phases.
            mc.options.keyUp.setDown(true);
        }
        if (tick == 245) shot(mc, out, "c_A_driving");
        if (tick == 250) mc.options.keyLeft.setDown(true);
        if (tick == 268) shot(mc, out, "c_A_turning");
        if (tick == 280) mc.options.keyLeft.setDown(false);
        if (tick == 300) { mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(true); }
        if (tick == 330) {
            mc.options.keyDown.setDown(false);
            var c = carNear(mc);
            // speed is read from the car's field directly; the log shows 0 when no car is found.
            CalrarelSync.LOG.info("CALRAREL car A after drive pos={} yaw={} speed={}", c == null ? null : c.position(), c == null ? 0 : c.getYRot(), c == null ? 0 : c.speed);
        }
        if (tick == 340) mc.options.keyDown.setDown(true);
        if (tick == 360) { mc.options.keyDown.setDown(false); var c = carNear(mc); CalrarelSync.LOG.info("CALRAREL car A reversed pos={}", c == null ? null : c.position()); }
        // снимок от первого лица
        if (tick == 380) { mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); shot(mc, out, "c_A_firstperson"); }
        // Sneak is held for five ticks; the log at 405 shows whether any vehicle remains.
        if (tick == 400) mc.options.keyShift.setDown(true);
        if (tick == 405) {
            mc.options.keyShift.setDown(false);
            CalrarelSync.LOG.info("CALRAREL car A after shift riding={}", mc.player.getVehicle());
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        }
        if (tick == 420) shot(mc, out, "c_A_out");
        if (tick == 440) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    // ===== машина: B — камера авто за спиной, колёса =====
    private static void carB(net.minecraft.client.Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        // Starts once this client's player sits in any CarEntity, and t counts from that tick. The
        // client stops after 5000 ticks if that never happens.
        if (step == 0 && mc.player.getVehicle() instanceof CarEntity) {
            step = 1; idleSince = tick;
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            CalrarelSync.LOG.info("CALRAREL car B seated");
        }
        if (step == 0) { if (tick > 5000) mc.stop(); return; }
        int t = tick - idleSince;
        if (t == 50) shot(mc, out, "c_B_ride1");
        if (t == 80) shot(mc, out, "c_B_ride2");
        if (t == 110) {
            var c = carNear(mc);
            // Logs the car's position, yaw and wheelSpin as seen from this client.
            CalrarelSync.LOG.info("CALRAREL car B sees car at {} yaw={} spin={}", c == null ? null : c.position(), c == null ? 0 : c.getYRot(), c == null ? 0 : c.wheelSpin);
        }
        if (t == 150) mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        if (t == 160) shot(mc, out, "c_B_firstperson");
        if (t == 260) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    /**
     * One timeline: a stand in the sanguine set from front and back, the moss_golem familiar idle
     * and fighting, and azrael's wings, ultimate and ray. Then vir's bolt and ultimate, and test
     * ceremony animations for vir and then azrael.
     */
    private static void v051(Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (tick == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode creative"); cmd(mc, "time set 6000");
            cmd(mc, "weather clear");
            cmd(mc, "calrarel-legacy revoke Tester"); cmd(mc, "calrarel-car removeall");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "effect give Tester resistance 900 4 true");
            // стойка в полном комплекте sanguine перед игроком
            cmd(mc, "summon armor_stand 0.5 -60 4.5 {Rotation:[180f,0f],ShowArms:1b,NoBasePlate:1b,equipment:"
                + "{head:" + eq("iron_helmet", "head", "sanguine") + ",chest:"
                + eq("iron_chestplate", "chest", "sanguine") + ",legs:"
                + eq("iron_leggings", "legs", "sanguine") + ",feet:"
                + eq("iron_boots", "feet", "sanguine") + "}}");
        }
        if (tick == 140) shot(mc, out, "v_armor_front");
        if (tick == 142) cmd(mc, "tp Tester 0.5 -60 8.5 180 10"); // смотрим на стойку со спины
        if (tick == 165) shot(mc, out, "v_armor_back");
        if (tick == 170) {
            cmd(mc, "kill @e[type=armor_stand]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 8");
            cmd(mc, "calrarel familiar give Tester moss_golem");
        }
        if (tick == 190) FamiliarClient.request("list", null, null);
        if (tick == 200) {
            String id = famId("moss_golem");
            CalrarelSync.LOG.info("CALRAREL v051 moss_golem id {}", id);
            if (id != null) FamiliarClient.request("summon", id, null);
        }
        // ставим фамильяра перед игроком
        if (tick == 240) cmd(mc, "tp @e[type=wolf,limit=1,sort=nearest] 0.5 -60 4.5 180 0");
        if (tick == 255) shot(mc, out, "v_moss_golem");
        if (tick == 260) { cmd(mc, "gamemode survival"); cmd(mc, "summon zombie 3.5 -60 7.5"); cmd(mc, "summon zombie -2.5 -60 7.5"); }
        if (tick == 300 || tick == 340) cmd(mc, "tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
        if (tick == 305 || tick == 345) shot(mc, out, "v_moss_golem_fight_" + tick);
        if (tick == 380) { FamiliarClient.request("recall", null, null); cmd(mc, "kill @e[type=!player]"); cmd(mc, "gamemode creative"); cmd(mc, "tp Tester 0.5 -60 0.5 0 5"); cer("test_grant", null, "azrael", false); }
        if (tick == 400) mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        if (tick == 402) legCast(1);                       // обычная способность — крылья
        if (tick == 408 || tick == 420 || tick == 440) shot(mc, out, "v_az_wings_" + tick);
        // заряжаем энергию для ульты
        if (tick == 470) cmd(mc, "calrarel-legacy energy Tester");
        if (tick == 474) legCast(3);                       // ULT
        if (tick == 480 || tick == 500) shot(mc, out, "v_az_ult_" + tick);
        if (tick == 540) { mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK); cmd(mc, "summon zombie 0.5 -60 8.5 {NoAI:1b}"); }
        // Energy is refilled right before each slot-0 cast, here and in the vir casts below.
        if (tick == 548) { cmd(mc, "calrarel-legacy energy Tester"); legCast(0); }
        if (tick == 552) shot(mc, out, "v_az_ray");
        // переходим на наследие vir
        if (tick == 580) cer("test_grant", null, "vir", false);
        if (tick == 600) { cmd(mc, "calrarel-legacy energy Tester"); legCast(0); }
        if (tick == 604) shot(mc, out, "v_vir_bolt");
        if (tick == 630) { cmd(mc, "calrarel-legacy energy Tester"); legCast(3); }
        if (tick == 640 || tick == 660) shot(mc, out, "v_vir_ult_" + tick);
        // репетиция церемонии для vir
        if (tick == 700) {
            cmd(mc, "kill @e[type=!player]");
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            cer("test_anim", null, "vir", false);
        }
        // Frame names carry the offset from the animation start; for example, tick 960 gives
        // v_cer_vir_260.
        if (tick == 890 || tick == 960 || tick == 1030) shot(mc, out, "v_cer_vir_" + (tick - 700));
        // вторая репетиция — для azrael
        if (tick == 1250) cer("test_anim", null, "azrael", false);
        // Same scheme for azrael; for example, tick 1510 gives v_cer_az_260.
        if (tick == 1440 || tick == 1510 || tick == 1580 || tick == 1650) shot(mc, out, "v_cer_az_" + (tick - 1250));
        if (tick == 1800) cer("test_revoke", null, null, false);
        if (tick == 1820) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    /**
     * Tick when comboB first saw the stormcloud event; -1 before that.
     */
    private static int cbSeen = -1;
    /**
     * Combo setup on side A. Tester gets vir through test_grant and Tester2 gets mira at level 30,
     * both with energy. Tester then casts slot 3 over six NoAI zombies while the log follows
     * LegacyFx3D's combo title. Afterwards the menu on tab 10 is scrolled to the end and back.
     */
    private static void comboA(Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        // убираем выпавшие предметы
        if (tick % 60 == 0) cmd(mc, "kill @e[type=item]");
        if (tick == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode survival"); cmd(mc, "time set 6000");
            cmd(mc, "calrarel-car removeall");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "ally remove Tester2");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy revoke Tester2");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "tp Tester2 4.5 -60 0.5 90 10");
            cmd(mc, "effect clear Tester");
            cmd(mc, "effect clear Tester2");
        }
        if (tick == 120) {
            cer("test_grant", null, "vir", false);
            cmd(mc, "calrarel-legacy grant Tester2 mira");
        }
        if (tick == 140) { cmd(mc, "calrarel-legacy level Tester2 30"); cmd(mc, "calrarel-legacy energy Tester"); cmd(mc, "calrarel-legacy energy Tester2"); }
        // Grid positions: x = 6 + (i % 3)·2 and z = 6 + (i / 3)·2. So i = 4 sits at (8, 8), and
        // the six zombies fill x 6 to 10 and z 6 to 8.
        if (tick == 150) {
            // шесть неподвижных зомби сеткой 3x2
            for (int i = 0; i < 6; i++) cmd(mc, "summon zombie " + (6 + i % 3 * 2) + " -60 " + (6 + i / 3 * 2) + " {NoAI:1b}");
        }
        if (tick == 170) {
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            mc.player.setYRot(30); mc.player.setXRot(20);
            CalrarelSync.LOG.info("CALRAREL combo A before hp={} B?", mc.player.getHealth());
        }
        if (tick == 180) { legCast(3); CalrarelSync.LOG.info("CALRAREL combo A ult cast"); }
        if (tick == 200 || tick == 230 || tick == 280) shot(mc, out, "cb_A_" + tick);
        // следим за надписью комбо
        if (tick > 180 && tick < 420 && tick % 20 == 0)
            CalrarelSync.LOG.info("CALRAREL combo A t={} hp={} title={} until={}", tick, mc.player.getHealth(), LegacyFx3D.comboName, LegacyFx3D.comboUntil > System.currentTimeMillis());
        // копим энергию, чистим
        if (tick == 440) {
            cmd(mc, "calrarel-legacy energy Tester"); cmd(mc, "kill @e[type=zombie]");
            // Looks at the point (4.5, -59, 0.5), next to where Tester2 was placed, before slot 0
            // is cast.
            mc.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, new net.minecraft.world.phys.Vec3(4.5, -59, 0.5));
        }
        if (tick == 445) legCast(0);
        if (tick == 470) CalrarelSync.LOG.info("CALRAREL combo A done");
        // открываем меню на вкладке 10
        if (tick == 475) {
            // Reflection errors are swallowed here, so the menu still opens on whatever tab
            // lastTab held before.
            try { var ml = MenuScreen.class.getDeclaredField("lastTab");
                ml.setAccessible(true); ml.setInt(null, 10); } catch (Exception ignore) {}
            mc.gui.setScreen(new MenuScreen());
        }
        if (tick == 490) { // прокручиваем список текущей вкладки в самый конец
            // Reads the open screen's tab and writes 100000 into that tab's scroll slot. If the
            // screen is not a MenuScreen, or is missing, the cast or the field access throws, and
            // the error is logged.
            try { var sc = (MenuScreen) mc.gui.screen();
                var f = MenuScreen.class.getDeclaredField("scroll"); f.setAccessible(true);
                var s = (int[]) f.get(sc); var t = MenuScreen.class.getDeclaredField("tab"); t.setAccessible(true);
                s[t.getInt(sc)] = 100000;
            } catch (Exception e) { CalrarelSync.LOG.warn("scroll {}", e.toString()); } }
        if (tick == 500) shot(mc, out, "cb_list_end");
        if (tick == 505) { // отматываем список назад на 330
            // Subtracts 330 from the same slot. Failures here are ignored silently.
            try { var sc = (MenuScreen) mc.gui.screen();
                var f = MenuScreen.class.getDeclaredField("scroll"); f.setAccessible(true);
                var s = (int[]) f.get(sc); var t = MenuScreen.class.getDeclaredField("tab"); t.setAccessible(true);
                s[t.getInt(sc)] -= 330;
            } catch (Exception ignore) {} }
        if (tick == 512) { shot(mc, out, "cb_list_mid"); mc.gui.setScreen(null); }
        if (tick == 520) { cmd(mc, "calrarel-legacy revoke Tester2"); cer("test_revoke", null, null, false); }
        if (tick == 540) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }





    /**
     * Side B. It waits for a stormcloud entry in LegacyFx3D.EVENTS while it holds a legacy, then
     * casts slot 3 ten ticks later. It logs health and the combo title up to offset 300 and stops
     * at 380.
     */
    private static void comboB(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        // перерождение, если игрок умер
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();

        // ждём события stormcloud, дальше отсчёт идёт от него
        if (cbSeen < 0) {
            boolean cast = false;
            // Iterates inside synchronized(EVENTS), the same lock niks53 takes when reading the
            // list. Any entry whose k field equals stormcloud sets cast.
            synchronized (LegacyFx3D.EVENTS) {
                for (LegacyFx3D.Ev ev : LegacyFx3D.EVENTS) {
                    if (ev.k.equals("stormcloud")) cast = true;
                }
            }
            if (cast && LegacyClient.has()) {
                cbSeen = tick;
                CalrarelSync.LOG.info("CALRAREL combo B saw Vir ult, has={} char={}",
                        LegacyClient.has(), LegacyClient.charId());
            } else {
                // With no such event seen, the client stops after 6000 ticks.
                if (tick > 6000) mc.stop();
                return;
            }
        }

        int since = tick - cbSeen;
        if (since == 10) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            legCast(3);
            CalrarelSync.LOG.info("CALRAREL combo B ult cast hp={}", mc.player.getHealth());
        }
        if (since == 30 || since == 70 || since == 130) shot(mc, runDir, "cb_B_" + since);
        if (since > 10 && since % 20 == 0 && since < 300) {
            CalrarelSync.LOG.info("CALRAREL combo B t={} hp={} title={}", since,
                    mc.player.getHealth(), LegacyFx3D.comboName);
        }
        if (since == 268) CalrarelSync.LOG.info("CALRAREL combo B before bolt hp={}", mc.player.getHealth());
        if (since == 300) CalrarelSync.LOG.info("CALRAREL combo B after bolt hp={}", mc.player.getHealth());
        if (since == 380) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * NaN means there is no earlier sample, so the first tick of the car2A window only stores y.
     */
    private static double lastCamY = Double.NaN;

    /**
     * Three car models are spawned, and the admin screens are framed. The ae86 is then boarded,
     * steered while standing still, driven with a height log on every tick, turned, reversed and
     * left. The run ends with count and removeall commands.
     */
    private static void car2A(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (tick == 100) {
            cmd(mc, "difficulty easy");
            cmd(mc, "gamemode creative");
            cmd(mc, "time set 6000");
            cmd(mc, "calrarel-car removeall");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "fill -30 -61 -30 40 -61 80 minecraft:grass_block");
            cmd(mc, "fill -30 -60 -30 40 -50 80 minecraft:air");
            cmd(mc, "fill -10 -60 30 20 -60 31 minecraft:stone");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "tp Tester2 -8.5 -60 12.5 -90 15");
        }
        // по одной машине с паузой
        if (tick == 120) {
            // Tester is moved before each spawn command, six ticks apart, so each command is sent
            // from a different spot.
            cmd(mc, "tp Tester -3.5 -60 4.5 0 10");
            cmd(mc, "calrarel-car spawn mustang");
        }
        if (tick == 126) {
            cmd(mc, "tp Tester 3.5 -60 4.5 0 10");
            cmd(mc, "calrarel-car spawn lambo");
        }
        if (tick == 132) {
            cmd(mc, "tp Tester 0.5 -60 -6.5 0 10");
            cmd(mc, "calrarel-car spawn ae86");
        }
        if (tick == 140) cmd(mc, "tp Tester 0.5 -57 -12.5 0 25");
        if (tick == 165) shot(mc, runDir, "c2_three");

        // админ-меню
        if (tick == 170) mc.gui.setScreen(new AdminScreen());
        // The CarAdminScreen, built with a null argument, replaces the AdminScreen opened ten
        // ticks earlier.
        if (tick == 180) mc.gui.setScreen(new CarAdminScreen(null));
        if (tick == 190) shot(mc, runDir, "c2_menu");
        if (tick == 195) {
            mc.gui.setScreen(null);
            cmd(mc, "tp Tester 0.5 -60 -10 0 0");
        }

        if (tick == 205) {
            // Keeps the last CarEntity whose model() is ae86.
            CarEntity ae86 = null;
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof CarEntity c && "ae86".equals(c.model())) ae86 = c;
            }
            CalrarelSync.LOG.info("CALRAREL car2 ae86={}", ae86);
            if (ae86 != null) {
                mc.gameMode.interact(mc.player, ae86, new EntityHitResult(ae86), InteractionHand.MAIN_HAND);
            }
        }
        if (tick == 215) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            CalrarelSync.LOG.info("CALRAREL car2 riding={}", mc.player.getVehicle());
        }
        if (tick == 220) shot(mc, runDir, "c2_ae86_seated");

        // руль влево на месте
        if (tick == 225) mc.options.keyLeft.setDown(true);
        if (tick == 240) shot(mc, runDir, "c2_ae86_steer_still");
        // After steering in place, the vehicle's and the player's yaw are both set to 0, so the
        // straight run starts facing +z.
        if (tick == 242) {
            mc.options.keyLeft.setDown(false);
            // сброс поворота машины и игрока
            if (mc.player.getVehicle() != null) mc.player.getVehicle().setYRot(0f);
            mc.player.setYRot(0f);
        }

        // разгон по прямой
        if (tick == 250) mc.options.keyUp.setDown(true);
        // From 250 to 330, each tick logs the player's height and the change since the previous
        // tick, with the vehicle's height next to it. For example, -59.500 followed by -59.480
        // gives dy 0.020.
        if (tick >= 250 && tick <= 330) {
            double y = mc.player.getY();
            if (!Double.isNaN(lastCamY)) {
                CalrarelSync.LOG.info("CALRAREL car2 cam t={} y={} dy={} carY={}", tick,
                        String.format("%.3f", y), String.format("%.3f", y - lastCamY),
                        mc.player.getVehicle() == null ? 0
                                : String.format("%.3f", mc.player.getVehicle().getY()));
            }
            lastCamY = y;
        }
        // поворот на ходу, задний ход и выход из машины
        if (tick == 300) mc.options.keyRight.setDown(true);
        if (tick == 312) shot(mc, runDir, "c2_ae86_turning");
        if (tick == 320) mc.options.keyRight.setDown(false);
        if (tick == 335) { mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(true); }
        // Reverse from 335 to 360, then sneak for four ticks.
        if (tick == 360) { mc.options.keyDown.setDown(false); mc.options.keyShift.setDown(true); }
        if (tick == 364) mc.options.keyShift.setDown(false);

        if (tick == 380) mc.gui.setScreen(new CarAdminScreen(null));
        // count is sent before and after removeall, ten ticks apart.
        if (tick == 400) { cmd(mc, "calrarel-car count"); cmd(mc, "calrarel-car removeall"); mc.gui.setScreen(null); }
        if (tick == 410) cmd(mc, "calrarel-car count");
        if (tick == 430) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * Observer for car2A. It waits until any car has a passenger, then turns Tester2 toward the
     * furthest mustang. It watches the car with its rider and logs the car's steer field next to
     * the synced STEER value.
     */
    private static void car2B(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        CarEntity car = null;
        // car is the last CarEntity with passengers in render order, recomputed on every tick.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof CarEntity c && !c.getPassengers().isEmpty()) car = c;
        }
        // отсчёт идёт с момента, когда в машине появился седок
        if (step == 0 && car != null) { step = 1; idleSince = tick; }
        if (step == 0) { if (tick > 6000) mc.stop(); return; }
        int t = tick - idleSince;
        // Tester2 поворачивается к мустангу
        if (t == 2) cmd(mc, "tp Tester2 ~ ~ ~ facing entity @e[type=calrarel_sync:mustang,limit=1,sort=furthest] feet");
        if (t == 20 && car != null) mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, car.position());
        if (t == 24) {
            shot(mc, runDir, "c2_B_steer_still");
            CalrarelSync.LOG.info("CALRAREL car2 B steer={} synced={}",
                    car == null ? 0f : car.steer,
                    car == null ? Integer.valueOf(0) : car.getEntityData().get(CarEntity.STEER));
        }
        // следим взглядом за машиной
        if (t >= 90 && t <= 110 && car != null) mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, car.position());
        if (t == 100) {
            shot(mc, runDir, "c2_B_turning");
            CalrarelSync.LOG.info("CALRAREL car2 B turning steer={}", car == null ? 0f : car.steer);
        }
        if (t == 220) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    private static void niks53(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        // каждые 100 тиков убираем всё, кроме игроков, варденов и зомби
        if (tick % 100 == 0) cmd(mc, "kill @e[type=!player,type=!warden,type=!zombie]");
        // Setup happens at tick 100. The every-100-ticks kill runs just before it on that same
        // tick.
        if (tick == 100) {
            cmd(mc, "difficulty easy");
            cmd(mc, "gamemode survival");
            cmd(mc, "time set 6000");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy niks 1");
            cmd(mc, "niks reset");
            cmd(mc, "calrarel-car removeall");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "fill -30 -61 -30 40 -61 80 minecraft:grass_block");
            cmd(mc, "fill -30 -60 -30 40 -50 80 minecraft:air");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "effect give Tester resistance 9999 4 true");
        }

        // HUD
        if (tick == 140) {
            shot(mc, runDir, "n53_hud");
            CalrarelSync.LOG.info("CALRAREL niks53 niksMode={} isNiks={}",
                    LegacyHud.niksMode(), NiksClient.isNiks());
        }
        if (tick == 160) shot(mc, runDir, "n53_editor");

        // Разлом: перед кастом ставим ряд зомби
        if (tick == 165) {
            mc.gui.setScreen(null);
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // Five NoAI zombies at x -3, -1.5, 0, 1.5 and 3, all at z 9. Tester is turned to yaw
            // 0, facing +z, before cast 0.
            for (int i = 0; i < 5; i++) {
                cmd(mc, "summon zombie " + (-3.0 + i * 1.5) + " -60 9 {NoAI:1b}");
            }
        }
        if (tick == 180) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            mc.player.setYRot(0f);
            mc.player.setXRot(5f);
            NiksClient.cast(0);
        }
        if (tick == 184) shot(mc, runDir, "n53_rift");

        // Гнев
        if (tick == 210) NiksClient.cast(1);
        if (tick == 216 || tick == 226) {
            shot(mc, runDir, "n53_wrath" + tick);
            StringBuilder evs = new StringBuilder();
            // Reads the event list under the same lock comboB uses.
            synchronized (LegacyFx3D.EVENTS) {
                for (LegacyFx3D.Ev ev : LegacyFx3D.EVENTS) evs.append(ev.k).append(' ');
            }
            CalrarelSync.LOG.info("CALRAREL niks53 events {}", evs);
        }
        if (tick == 186) {
            StringBuilder evs = new StringBuilder();
            synchronized (LegacyFx3D.EVENTS) {
                for (LegacyFx3D.Ev ev : LegacyFx3D.EVENTS) evs.append(ev.k).append(' ');
            }
            CalrarelSync.LOG.info("CALRAREL niks53 events after rift {}", evs);
            shot(mc, runDir, "n53_rift186");
        }

        // Печать
        if (tick == 250) cmd(mc, "summon zombie 0.5 -60 10 {NoAI:1b}");
        if (tick == 255) {
            mc.player.setXRot(10f);
            NiksClient.cast(3);
        }
        if (tick == 262) shot(mc, runDir, "n53_seal");

        // Шаг
        if (tick == 290) NiksClient.cast(2);
        if (tick == 294) shot(mc, runDir, "n53_step");

        // Охрана
        if (tick == 320) NiksClient.cast(4);
        if (tick == 332) shot(mc, runDir, "n53_guard");

        // Пробуждение
        if (tick == 360) {
            // All wardens are killed just before cast 5.
            cmd(mc, "kill @e[type=warden]");
            NiksClient.cast(5);
        }
        if (tick == 366) shot(mc, runDir, "n53_awaken");
        if (tick == 380) shot(mc, runDir, "n53_hud_cd");
        if (tick == 430) { cmd(mc, "kill @e[type=zombie]"); cmd(mc, "tp Tester 0.5 -60 0.5 0 10"); }
        if (tick == 440) NiksClient.cast(6);
        if (tick == 520) mc.options.setCameraType(CameraType.FIRST_PERSON);

        // Форма: скорость и масштаб игрока
        if (tick == 560) {
            shot(mc, runDir, "n53_form");
            // getAttribute returns null when the attribute is not present; the log then prints 0.
            AttributeInstance spd = mc.player.getAttribute(Attributes.MOVEMENT_SPEED);
            CalrarelSync.LOG.info("CALRAREL niks53 form speed={} scale={}",
                    spd == null ? 0 : spd.getValue(), mc.player.getScale());
        }
        if (tick == 565) mc.options.keyUp.setDown(true);
        if (tick == 590) shot(mc, runDir, "n53_form_walk");
        if (tick == 605) {
            mc.options.keyUp.setDown(false);
            CalrarelSync.LOG.info("CALRAREL niks53 walked to {}", mc.player.position());
        }

        // состояние формы спустя время и после повторного каста
        if (tick == 1240) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (tick == 1250) {
            shot(mc, runDir, "n53_form_after35s");
            Entity ghost = null;
            // ghost keeps the last puppet in render order.
            for (Entity e : mc.level.entitiesForRendering()) {
                if (WardenFormHooks.isPuppet(e)) ghost = e;
            }
            CalrarelSync.LOG.info("CALRAREL niks53 after 35s puppet={} phase={}", ghost,
                    WardenFormClient.phaseOf(mc.player.getId()));
        }
        if (tick == 1260) NiksClient.cast(6);
        if (tick == 1360) {
            Entity ghost = null;
            for (Entity e : mc.level.entitiesForRendering()) {
                if (WardenFormHooks.isPuppet(e)) ghost = e;
            }
            CalrarelSync.LOG.info("CALRAREL niks53 after J puppet={} phase={} scale={}",
                    ghost, WardenFormClient.phaseOf(mc.player.getId()), mc.player.getScale());
        }
        if (tick == 1380) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * Frames the HUD with only the niks flag set, then again after vir is granted through
     * test_grant. It logs has and niksMode before the revoke.
     */
    private static void niksHud(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 100) {
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy niks 1");
            cmd(mc, "time set 6000");
        }
        if (tick == 140) shot(mc, runDir, "h_niks_only");
        if (tick == 150) cer("test_grant", null, "vir", false);
        if (tick == 190) {
            shot(mc, runDir, "h_niks_and_vir");
            CalrarelSync.LOG.info("CALRAREL niksHud has={} niksMode={}", LegacyClient.has(), LegacyHud.niksMode());
        }
        if (tick == 200) cer("test_revoke", null, null, false);
        if (tick == 220) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /**
     * Last weighted xp sum logged by famxp; -1 before the first sample.
     */
    private static int lastXp = -1;

    /**
     * Live zombie count from the previous famxp tick; -1 before the first sample.
     */
    private static int zombies = -1;

    /**
     * Tracks familiar xp. tavraks is summoned, a 3-health zombie is added every 60 ticks from 180
     * to 840, and addxp 25 is sent at 300, 600 and 880. From tick 141 on, every tick logs any
     * change in the weighted xp sum and any drop in the live zombie count, with wall-clock
     * milliseconds.
     */
    private static void famxp(Minecraft mc, File runDir) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 100) {
            cmd(mc, "difficulty easy");
            cmd(mc, "gamemode creative");
            cmd(mc, "time set 18000");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "calrarel familiar give Tester tavraks");
            cmd(mc, "effect give Tester night_vision 999 0 true");
        }
        // начисление опыта фамильяру командой
        if (tick == 300 || tick == 600 || tick == 880) {
            CalrarelSync.LOG.info("CALRAREL famxp addxp cmd ms={}", System.currentTimeMillis());
            cmd(mc, "calrarel familiar addxp Tester 25");
        }
        if (tick == 120) FamiliarClient.request("list", null, null);
        if (tick == 130) {
            String id = famId("tavraks");
            CalrarelSync.LOG.info("CALRAREL famxp id {}", id);
            if (id != null) FamiliarClient.request("summon", id, null);
        }
        if (tick == 170) cmd(mc, "gamemode survival");
        // слабые зомби рядом с игроком
        if (tick >= 180 && tick % 60 == 0 && tick < 900) {
            cmd(mc, "summon zombie 0.5 -60 4.5 {Health:3f}");
        }
        // суммарный опыт фамильяров (уровень с весом 100000) и число живых зомби
        if (tick > 140) {
            // Weighting the level by 100000 folds level-ups into one number; level 2 with 40 xp,
            // for example, gives 200040. A missing xp or level key throws, and run then stops the
            // client.
            int xp = 0;
            for (JsonElement e : FamiliarClient.list()) {
                JsonObject o = e.getAsJsonObject();
                xp += o.get("xp").getAsInt() + o.get("level").getAsInt() * 100_000;
            }
            // Counts live Zombie instances among the rendered entities. Because zombies starts at
            // -1, the first sample never reports a death.
            int alive = 0;
            for (Entity ent : mc.level.entitiesForRendering()) {
                if (ent instanceof Zombie && ent.isAlive()) alive++;
            }
            if (alive < zombies) CalrarelSync.LOG.info("CALRAREL famxp zombie died t={} ms={}", tick, System.currentTimeMillis());
            if (xp != lastXp) {
                CalrarelSync.LOG.info("CALRAREL famxp xp {} -> {} t={} ms={}", lastXp, xp, tick, System.currentTimeMillis());
            }
            lastXp = xp;
            zombies = alive;
        }
        if (tick == 920) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }


    /**
     * Kill-sync check, run three times. A NoAI zombie with 1 health is summoned two blocks along
     * +z from Tester. Twenty ticks later it is hit with a netherite sword through gameMode.attack,
     * with the millisecond logged. Ten ticks after the hit, the number of live zombies is logged.
     * If no zombie is within 4 blocks, every rendered entity is listed with its distance instead.
     */
    private static void synctest(Minecraft mc, java.io.File shots) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick == 60 || tick == 90)
            CalrarelSync.LOG.info("CALRAREL synctest state t={} dead={} hp={} screen={}", tick, mc.player.isDeadOrDying(), mc.player.getHealth(), mc.gui.screen() == null ? "-" : mc.gui.screen().getClass().getSimpleName());
        // A dead player at tick 70 is respawned, and the open screen is closed.
        if (tick == 70 && mc.player.isDeadOrDying()) { mc.player.respawn(); mc.gui.setScreen(null); }
        if (tick == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode survival"); cmd(mc, "time set 18000");
            cmd(mc, "kill @e[type=!player]"); cmd(mc, "tp Tester 0.5 -60 0.5 0 15"); cmd(mc, "clear Tester");
            cmd(mc, "item replace entity Tester weapon.mainhand with netherite_sword");
        }
        if (tick == 180 || tick == 480 || tick == 780)
            cmd(mc, "execute at Tester run summon zombie ~ ~ ~2 {NoAI:1b,Health:1f,PersistenceRequired:1b}");
        if (tick == 200 || tick == 500 || tick == 800) {
            // target ends up as the last live Zombie closer than 4 blocks.
            net.minecraft.world.entity.Entity target = null;
            for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
                if (e instanceof Zombie && e.isAlive() && e.distanceTo(mc.player) < 4f) target = e;
            if (target != null) {
                CalrarelSync.LOG.info("CALRAREL synctest kill ms={} d={}", System.currentTimeMillis(), target.distanceTo(mc.player));
                mc.gameMode.attack(mc.player, target);
                mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            } else {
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

    /**
     * Locale.ROOT keeps a dot as the decimal separator, so these log entries read the same
     * whatever the system locale.
     */
    private static String zinfo(Minecraft mc) {
        StringBuilder sb = new StringBuilder();
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
            if (e instanceof Zombie z) sb.append(String.format(java.util.Locale.ROOT, "[hp=%.1f @%.1f,%.1f]", z.getHealth(), z.getX(), z.getZ()));
        return sb.toString();
    }

    /**
     * Last logged health, shared by niks55A and niks55B. Starting at -1 makes the first comparison
     * differ, so the first sample is always logged.
     */
    private static float lastHp = -1;

    /**
     * Niks cast test on side A over a flattened area. Tester is damaged, then slots 0 to 4 are
     * cast, with zombie health, position or Tester's health logged before and after each. Health
     * is followed while slot 4's phase runs, Tester2 is damaged far away, and slot 4 is cast
     * again.
     */
    private static void niks55A(Minecraft mc, java.io.File shots) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        int t = tick;
        if (t % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (t == 100) {
            cmd(mc, "difficulty easy"); cmd(mc, "gamemode survival"); cmd(mc, "time set 18000");
            cmd(mc, "gamerule natural_health_regeneration false");
            cmd(mc, "gamerule naturalRegeneration false"); cmd(mc, "gamerule spawn_mobs false");
            cmd(mc, "gamerule doMobSpawning false");
            cmd(mc, "calrarel-legacy revoke Tester");
            cmd(mc, "calrarel-legacy niks 1"); cmd(mc, "niks reset"); cmd(mc, "calrarel-car removeall");
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "fill -20 -61 -20 20 -61 60 minecraft:grass_block");
            cmd(mc, "fill -20 -60 -20 20 -55 60 minecraft:air");
            cmd(mc, "tp Tester 0.5 -60 0.5 0 10");
            cmd(mc, "tp Tester2 0.5 -60 40.5 180 0");
            cmd(mc, "effect give @a night_vision 999 0 true");
            cmd(mc, "effect clear Tester2 minecraft:regeneration");
        }
        if (t == 130) {
            cmd(mc, "damage Tester 10 minecraft:generic");
            // Coordinates are built as text: (-1 + i) + ".5" gives -1.5, 0.5 and 1.5, so the first
            // zombie sits at -1.5, not -0.5.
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
        // Moves all zombies 3 blocks further along +z before the next cast.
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
        // Between ticks 331 and 759, health is logged every 20 ticks, but only when it differs
        // from the last logged value.
        if (t > 330 && t < 760 && t % 20 == 0 && mc.player.getHealth() != lastHp) {
            CalrarelSync.LOG.info("CALRAREL niks55 A hp {} t={} phase={}",
                    mc.player.getHealth(), t, WardenFormClient.phaseOf(mc.player.getId()));
            lastHp = mc.player.getHealth();
        }
        if (t == 430) {
            cmd(mc, "kill @e[type=!player]");
            // Tester2 gets instant health at amplifier 5 here. The 12 damage at 450 is logged with
            // its millisecond.
            cmd(mc, "effect give Tester2 instant_health 1 5 true");
        }
        if (t == 450) {
            cmd(mc, "damage Tester2 12 minecraft:generic");
            CalrarelSync.LOG.info("CALRAREL niks55 damaged Tester2 ms={}", System.currentTimeMillis());
        }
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

    /**
     * Side B logs its own health and position whenever the health changed at a 20-tick check. It
     * stops at 1500.
     */
    private static void niks55B(Minecraft mc, java.io.File shots) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (tick % 20 == 0 && mc.player.getHealth() != lastHp) {
            CalrarelSync.LOG.info("CALRAREL niks55 B hp {} t={} pos={}", mc.player.getHealth(), tick, mc.player.position());
            lastHp = mc.player.getHealth();
        }
        if (tick == 1500) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    /**
     * cdT counts every conndiag tick, with or without a player; pT counts only ticks where a
     * player exists.
     */
    private static int cdT = 0, pT = 0;

    /**
     * Connection diagnostics. After 100 ticks with a player, a kick command for Tester is sent
     * with a timeout message. Once a DisconnectedScreen shows, the ConnDiag hint and report are
     * logged, the screen is framed at 40, and the report file is printed at 60. The 3000-tick
     * limit stops the client even if no disconnect screen ever appears.
     */
    private static void conndiag(Minecraft mc, java.io.File shots) {
        cdT++;
        if (mc.player != null) pT++;
        if (mc.player != null && pT == 100) {
            CalrarelSync.LOG.info("CALRAREL conndiag kicking");
            cmd(mc, "kick Tester Timed out");
        }
        Screen s = mc.gui.screen();
        // Only the first DisconnectedScreen counts. step 1 then counts tick from 0, apart from
        // cdT.
        if (s instanceof DisconnectedScreen && step == 0) {
            step = 1; tick = 0;
            CalrarelSync.LOG.info("CALRAREL conndiag disconnected screen hint={} report={}", ConnDiag.hint, ConnDiag.lastReport);
        }
        if (step == 1) {
            tick++;
            if (tick == 40) shot(mc, shots, "conndiag");
            if (tick == 60) {
                // Catching Throwable covers a null report path as well as read errors.
                try { CalrarelSync.LOG.info("CALRAREL conndiag report:\n{}", java.nio.file.Files.readString(ConnDiag.lastReport)); }
                catch (Throwable t) { CalrarelSync.LOG.info("CALRAREL conndiag no report {}", t.toString()); }
                CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop();
            }
        }
        if (cdT > 3000) { CalrarelSync.LOG.info("CALRAREL autotest done (timeout) screen={}", s); mc.stop(); }
    }

    /**
     * The first four UUID characters tell zombies apart in the log, along with health, max health
     * and armor.
     */
    private static String zhp(Minecraft mc) {
        StringBuilder sb = new StringBuilder();
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
            if (e instanceof Zombie z)
                sb.append(String.format(java.util.Locale.ROOT, "[%s hp=%.1f/%.1f armor=%d]",
                        z.getUUID().toString().substring(0, 4), z.getHealth(), z.getMaxHealth(), z.getArmorValue()));
        return sb.toString();
    }

    /**
     * Compares the same zombie summon near Tester with the niks flag on, then off, then during
     * calrarel-event 2. It also checks a zombie spawned during the event, and zombie state after
     * the event stops.
     */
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
        if (t == 400) cmd(mc, "damage @e[type=zombie,limit=1,sort=nearest] 200 minecraft:player_attack by Tester");
        if (t == 420) cmd(mc, "summon zombie 0.5 -60 2.5 {NoAI:1b,PersistenceRequired:1b}");
        if (t == 470) { CalrarelSync.LOG.info("CALRAREL mobev new zombie in event: {}", zhp(mc)); cmd(mc, "calrarel-event stop"); }
        if (t == 530) CalrarelSync.LOG.info("CALRAREL mobev after event: {}", zhp(mc));
        if (t == 560) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
    }

    /**
     * The 25 species famkit runs in this order, one 222-tick block each.
     */
    private static final String[] KITSP = {"sculk_mite", "whisperer", "resonator", "echo_hunter", "deep_warden",
            "bastion", "tavraks", "aurelion", "salarion", "fenaris", "morgul", "ekhorn", "brambleback", "the_entity", "fire_dragon", "dead_traveler", "peridot_scout", "skeleton_lord", "irritator", "sculken_raven", "abyssal_warden", "lantern_wraith", "elderbark_treant", "stormfeather_griffin", "moss_golem"};
    /**
     * kitI indexes KITSP; kitT counts ticks inside the current species block, separately from
     * tick.
     */
    private static int kitI = 0, kitT = 0;
    /**
     * Id of the familiar summoned for the current species, or null when the lookup failed.
     */
    private static String curFam;

    /**
     * Total health of live zombies among the rendered entities. Comparing it before and after a
     * cast gives the damage dealt.
     */
    private static float zsum(Minecraft mc) {
        float s = 0;
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
            if (e instanceof Zombie z && z.isAlive()) s += z.getHealth();
        return s;
    }

    /**
     * Returns the id of the last matching entry in list order. It differs from famId when several
     * familiars of the species are owned.
     */
    private static String famIdLast(String sp) {
        String last = null;
        for (com.google.gson.JsonElement el : FamiliarClient.list()) {
            var o = el.getAsJsonObject();
            if (o.has("species") && o.get("species").getAsString().equals(sp)) last = o.get("id").getAsString();
        }
        return last;
    }

    /**
     * Familiar kit scenario. From tick 140, each KITSP species in turn is given, summoned, set to
     * level 30 and to behavior 0. It then casts slots 0 to 2, each against three fresh 200-health
     * zombies, with their total health logged before and 33 ticks after the cast.
     */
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
        // Nothing runs before tick 140. After the last species, the client stops on ticks
        // divisible by 20.
        if (t < 140 || kitI >= KITSP.length) {
            if (kitI >= KITSP.length && t % 20 == 0) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
            return;
        }
        kitT++;
        int k = kitT;
        String sp = KITSP[kitI];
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
        for (int slot = 0; slot < 3; slot++) {
            // Slot blocks start at k = 70, 120 and 170: zombies at base, the cast at base+12, and
            // the log at base+45. Slot 1, for example, casts at 132 and logs at 165, all before
            // the block ends at 222.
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
        // Only aurelion, stormfeather_griffin and salarion get a third-person front frame, at k
        // 176.
        if (k == 160 && (sp.equals("aurelion") || sp.equals("stormfeather_griffin") || sp.equals("salarion"))) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (k == 176 && (sp.equals("aurelion") || sp.equals("stormfeather_griffin") || sp.equals("salarion"))) {
            shot(mc, shots, "famkit_" + sp);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (k == 222) { kitI++; kitT = 0; }
    }


    /**
     * Counts rendered entities that implement Enemy within 64 blocks of the player.
     */
    private static int hostiles(Minecraft mc) {
        int n = 0;
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
            if (e instanceof net.minecraft.world.entity.monster.Enemy && e.distanceTo(mc.player) < 64) n++;
        return n;
    }

    /** Counts hostile mobs near the player with the niks flag on, then again with it off. */
    private static void spawn5(Minecraft mc, File out) {
        if (mc.player == null || mc.level == null) return;
        tick++;
        if (tick % 40 == 0 && !mc.player.isAlive()) mc.player.respawn();
        if (tick == 100) {
            cmd(mc, "difficulty normal");
            cmd(mc, "gamemode survival");
            // Spawning is switched on under both rule names, the day cycle is stopped under both
            // of its names, and time is fixed at 18000.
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
        // Samples at ticks 200, 400, …, 1200 with the flag on, and at 1400, …, 2400 after it is
        // turned off: six samples each.
        if (tick > 100 && tick <= 1300 && tick % 200 == 0)
            CalrarelSync.LOG.info("CALRAREL spawn5 hero t={} hostiles={}", tick, hostiles(mc));
        if (tick == 1310) {
            cmd(mc, "calrarel-legacy niks 0");
            cmd(mc, "kill @e[type=!player]");
        }
        if (tick > 1310 && tick <= 2510 && tick % 200 == 0)
            CalrarelSync.LOG.info("CALRAREL spawn5 normal t={} hostiles={}", tick, hostiles(mc));
        if (tick == 2520) {
            CalrarelSync.LOG.info("CALRAREL autotest done");
            mc.stop();
        }
    }

    /** Runs the test chosen by calrarel.autotest.mode; without one, walks through the pass tab of the menu. */
    private static void run(Minecraft mc, File out) {
        // Each check compares the mode property with one name. The first match runs that scenario
        // for this tick and returns. Any Throwable is logged and the client stopped, and from the
        // fam48 check on, step is also set to 99.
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
        // Default path: with tick at -1 it waits until a TitleScreen is showing. From then on it
        // counts ticks with no player check.
        if (tick < 0) {
            if (!(mc.gui.screen() instanceof TitleScreen)) return;
            tick = 0;
        }
        tick++;
        try {
            switch (step) {
                case 0 -> { // load pass data, then open the menu on tab 7
                    if (tick > 40) {
                        // Loads pass_b.json and opens the menu on tab 7 through lastTab, in the
                        // same way the other scenarios open tabs 9 to 11.
                        pass(out, "pass_b.json");
                        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("lastTab");
                        f.setAccessible(true);
                        f.setInt(null, 7);
                        mc.gui.setScreen(new MenuScreen());
                        step++; tick = 0;
                    }
                }
                case 1 -> { // capture the top of the pass
                    if (tick > 60) { shot(mc, out, "m1_pass_top"); step++; tick = 0; }
                }
                case 2 -> { // wheel down over the content area
                    // scroll passes -3 here and -30 two steps later to the screen's own
                    // mouseScrolled.
                    if (tick > 5) { scroll(mc, -3); step++; tick = 0; }
                }
                case 3 -> {
                    if (tick > 30) { shot(mc, out, "m2_pass_scrolled"); step++; tick = 0; }
                }
                case 4 -> { // scroll far enough to reach the bottom
                    if (tick > 5) { scroll(mc, -30); step++; tick = 0; }
                }
                case 5 -> {
                    // Goes straight to step 9, which stops the client once tick passes 20 there.
                    if (tick > 30) { shot(mc, out, "m3_pass_bottom"); step = 9; tick = 0; }
                }
                case 9 -> {
                    if (tick > 20) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; }
                }
                default -> { }
            }
        } catch (Throwable t) {
            // On failure step becomes 9 without resetting tick. If tick is already past 20, the
            // stop follows on the next tick.
            CalrarelSync.LOG.error("CALRAREL autotest step " + step + " failed", t);
            step = 9;
        }
    }

    /** routes a synthetic wheel event through the real screen-input path */
    private static void scroll(Minecraft mc, double ticks) throws Exception {
        if (!(mc.gui.screen() instanceof MenuScreen ms)) return;
        java.lang.reflect.Field fx = MenuScreen.class.getDeclaredField("cx");
        java.lang.reflect.Field fy = MenuScreen.class.getDeclaredField("cy");
        java.lang.reflect.Field fw = MenuScreen.class.getDeclaredField("cw");
        java.lang.reflect.Field fh = MenuScreen.class.getDeclaredField("ch");
        java.lang.reflect.Field fscroll = MenuScreen.class.getDeclaredField("scroll");
        java.lang.reflect.Field ftab = MenuScreen.class.getDeclaredField("tab");
        java.lang.reflect.Field fch = MenuScreen.class.getDeclaredField("contentH");
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{fx, fy, fw, fh, fscroll, ftab, fch}) f.setAccessible(true);
        // Scrolls at the point cx + cw/2, cy + ch/2; for example, cx 40, cw 300, cy 30 and ch 200
        // give (190.0, 130.0). The horizontal amount is 0. The log shows whether the screen
        // handled the event and the scroll value of the current tab afterwards.
        boolean handled = ms.mouseScrolled(fx.getInt(ms) + fw.getInt(ms) / 2.0,
            fy.getInt(ms) + fh.getInt(ms) / 2.0, 0, ticks);
        CalrarelSync.LOG.info("CALRAREL autotest scroll handled={} contentH={} ch={} scroll={}",
            handled, fch.getInt(ms), fh.getInt(ms), ((int[]) fscroll.get(ms))[ftab.getInt(ms)]);
    }

    /**
     * Sets PassScreen's private buyOpen flag to true on the given screen; any other screen type is
     * left alone.
     */
    private static void setBuy(net.minecraft.client.gui.screens.Screen s) throws Exception {
        if (!(s instanceof PassScreen)) return;
        java.lang.reflect.Field f = PassScreen.class.getDeclaredField("buyOpen");
        f.setAccessible(true);
        f.setBoolean(s, true);
    }

    /** Test screen that draws a preview of each familiar in a grid, showing the error type where one fails. */
    static final class Fams extends Screen {
        /**
         * Seven ids drawn into a 4 × 2 grid, so the last cell stays empty.
         */
        private static final String[] IDS = {"bastion", "tavraks", "aurelion",
            "ekhorn", "salarion", "fenaris", "morgul"};

        Fams() { super(net.minecraft.network.chat.Component.literal("fams")); }

        @Override
        public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                       int mx, int my, float dt) {
            // The background is filled over the whole screen first, then each cell gets an outline
            // and its id above the preview.
            g.fill(0, 0, width, height, 0xFF1A2026);
            int cols = 4;
            int rows = 2;
            // Cell size is the screen width and height divided into 4 columns and 2 rows with
            // integer division.
            int cw = width / cols;
            int ch = height / rows;
            // wave advances by 20 per second and wraps every 100 seconds. For example, a clock
            // value ending in 12345 ms gives 246.9.
            float wave = (System.currentTimeMillis() % 100000L) / 50.0F;
            for (int i = 0; i < IDS.length; i++) {
                // Cell i sits at column i % 4 and row i / 4, so index 5 lands in column 1 of the
                // second row.
                int x = (i % cols) * cw;
                int y = (i / cols) * ch;
                g.outline(x + 2, y + 2, cw - 4, ch - 4, 0xFF3D5965);
                g.centeredText(font, IDS[i], x + cw / 2, y + 6, 0xFFFFFFFF);
                try {
                    // Each preview is built with the key test:<id> and an empty set. A Throwable
                    // from building or drawing it is caught per cell, so the other familiars still
                    // draw, and that cell shows ERR with the exception's simple class name.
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
