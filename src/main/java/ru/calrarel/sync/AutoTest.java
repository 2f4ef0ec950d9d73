package ru.calrarel.sync;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

// Скриптовый автотест клиента: сценарии по тикам, скриншоты и проверки данных
final class AutoTest {
  /**
   * Shared by world, v042 and v044. Each step resets tick to 0, and starting at -1 makes the first
   * counted tick 0.
   */
  private static int tick = -1, step = 0;

  private AutoTest() {}

  // включается свойством calrarel.autotest, значение — папка для скринов и данных
  static void init() {
    String p = System.getProperty("calrarel.autotest");
    // Without the property, or with an empty value, no tick handler is registered.
    if (p == null || p.isEmpty()) return;
    CalrarelSync.LOG.info("CALRAREL autotest enabled: {}", p);
    ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) mc -> run(mc, new File(p)));
  }

  // снимок всего экрана через import, при ошибке — встроенный скриншот
  private static void shot(Minecraft mc, File dir, String name) {
    try {
      // The process is started but not awaited, so the file may appear after the log line. The
      // built-in screenshot runs only if start throws, for example when the command is missing.
      new ProcessBuilder("import", "-window", "root", new File(dir, name + ".png").getAbsolutePath()).inheritIO().start();
      CalrarelSync.LOG.info("CALRAREL autotest shot {}", name);
    } catch (Exception e) {
      Screenshot.grab(dir, name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
        msg -> CalrarelSync.LOG.info("CALRAREL autotest shot {}", name));
    }
  }

  // подставляет данные пропуска из json-файла
  private static void pass(File dir, String name) {
    try {
      // data and dataAt change only after the file parses as a JSON object. On failure the
      // previous values stay.
      PassClient.data = JsonParser.parseString(Files.readString(new File(dir, name).toPath(),
        StandardCharsets.UTF_8)).getAsJsonObject();
      PassClient.dataAt = System.currentTimeMillis();
    } catch (Exception e) { CalrarelSync.LOG.warn("autotest data {}: {}", name, e.toString()); }
  }

  private static void cmd(Minecraft mc, String c) { if (mc.player != null) mc.player.connection.sendCommand(c); }
  private static String famId(String species) {
    for (var e : FamiliarClient.list()) {
      var f = e.getAsJsonObject();
      if (f.has("species") && f.get("species").getAsString().equals(species)) return f.get("id").getAsString();
    }
    return null;
  }

  // в мире: по очереди каждый фамильяр из списка, с обзором и драками
  private static final String[] FAMS = {"bastion","tavraks","aurelion","ekhorn","salarion","fenaris","morgul"};
  private static int fi = 0;
  private static void world(Minecraft mc, File dir) {
    if (mc.player == null || mc.level == null) return;
    // Ticks count only while a player and level exist, so the 120-tick wait in step 0 starts after
    // joining a world.
    tick++;
    switch (step) {
      case 0: if (tick > 120) {
        cmd(mc,"gamemode creative"); cmd(mc,"time set noon"); cmd(mc,"weather clear");
        cmd(mc,"gamerule doMobSpawning false");
        for (String sp: FAMS) cmd(mc,"calrarel familiar give Tester "+sp);
        cmd(mc,"calrarel familiar setlevel Tester 30");
        step++; tick=0;
      } break;
      case 1: if (tick > 60) {
        FamiliarClient.request("list", null, null); step++; tick=0;
        // Overrides the step++ above and jumps straight to the flight scenario at step 20.
        if (System.getProperty("calrarel.autotest.fly")!=null) { step = 20; }
      } break;
      case 2: if (tick > 40) {
        String id = famId(FAMS[fi]);
        // A null id (list not received yet or species absent) skips the summon, but the step still
        // advances.
        if (id != null) FamiliarClient.request("summon", id, null);
        step++; tick=0;
      } break;
      case 3:
        if (tick == 50) cmd(mc,"tp Tester ~ ~ ~ 0 8");
        if (tick == 52) cmd(mc,"tp @e[type=wolf,limit=1,sort=nearest] ~1 ~ ~4 180 0");
        if (tick == 60) { shot(mc,dir,"w_"+FAMS[fi]); step++; tick=0; }
        break;
      // Returns to step 2 for the next entry of FAMS. After the seventh entry it moves on to step
      // 5.
      case 4: if (tick > 10) { FamiliarClient.request("recall", null,null); fi++; step = fi<FAMS.length? 2 : 5; tick=0; } break;
      case 5: if (tick > 40) {
        // morgul против нескольких враждебных мобов
        String id = famId("morgul"); if (id!=null) FamiliarClient.request("summon", id, null);
        cmd(mc,"summon zombie ~4 ~ ~4"); cmd(mc,"summon zombie ~-4 ~ ~4");
        cmd(mc,"summon skeleton ~4 ~ ~-3"); cmd(mc,"summon husk ~-3 ~ ~-4");
        step++; tick=0;
      } break;
      case 6:
        // пара раундов драки с обзором
        if (tick==30||tick==70||tick==110||tick==150) cmd(mc,"tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
        if (tick==40||tick==80||tick==120||tick==160) shot(mc,dir,"w_fight_"+tick);
        if (tick > 170) { FamiliarClient.request("recall", null,null);
          cmd(mc,"kill @e[type=!player]"); step++; tick=0; }
        break;
      case 7: if (tick > 30) {
        cmd(mc,"tp Tester ~ ~ ~ 0 15");
        cmd(mc,"calrarel familiar drop-test 5");
        step++; tick=0;
      } break;
      case 8:
        if (tick==60)  shot(mc,dir,"w_case_1");
        if (tick==150) shot(mc,dir,"w_case_2");
        if (tick==185) shot(mc,dir,"w_case_3");
        if (tick==215) shot(mc,dir,"w_case_4");
        if (tick > 240) {
          // вид со спины
          mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
          cmd(mc,"calrarel familiar drop-test 4");
          step++; tick=0;
        } break;
      // step moves past the last case, so stop is not repeated while the client shuts down.
      case 9: if (tick==200) shot(mc,dir,"w_case_3p"); else if (tick > 230) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; } break;
      case 20: if (tick > 40) {
        // полётный тест
        noDrops();
        String id = famId(FLY[fi2]); if (id!=null) FamiliarClient.request("summon", id, null);
        cmd(mc,"tp Tester ~ ~ ~ -90 10");
        step++; tick=0;
      } break;
      case 21:
        // Cleared every 20 ticks because drops can keep arriving during this step.
        if (tick%20==0) noDrops();
        // стоим сбоку от фамильяра, лицом к нему
        if (tick==158||tick==175) cmd(mc,"execute at @e[type=wolf,limit=1,sort=nearest] run tp Tester ~3.5 ~0.3 ~0.5 facing entity @e[type=wolf,limit=1,sort=nearest] feet");
        if (tick==165) shot(mc,dir,"f_"+FLY[fi2]+"_a");
        if (tick==180) shot(mc,dir,"f_"+FLY[fi2]+"_b");
        if (tick>185) { FamiliarClient.request("recall", null,null); fi2++; step = fi2<FLY.length? 20 : 22; tick=0; } break;
      case 22: if (tick > 20) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; } break;
    }
  }

  private static final String[] FLY = {"aurelion","fenaris","salarion","bastion"};
  private static int fi2 = 0;
  // очищает очередь дропов и текущий дроп через рефлексию
  private static void noDrops() {
    try {
      // The names QUEUE and cur must match the static fields of FamDropClient. A rename fails only
      // at runtime, and that failure is just logged.
      var q = ru.calrarel.sync.FamDropClient.class.getDeclaredField("QUEUE");
      q.setAccessible(true);
      ((java.util.Collection<?>) q.get(null)).clear();
      var c = ru.calrarel.sync.FamDropClient.class.getDeclaredField("cur");
      c.setAccessible(true); c.set(null, null);
    } catch (Exception e) { CalrarelSync.LOG.warn("noDrops {}", e.toString()); }
  }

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
        // famId returns the first bastion in the list, so this one is owned but not summoned here.
        // The summoned/owned log later shows the difference.
        cmd(mc,"calrarel familiar give Tester bastion"); // второй бастион
        cmd(mc,"tp Tester 0.5 -60 0.5 0 15");
        step++; tick=0;
      } break;
      case 1: if (tick > 40) { FamiliarClient.request("list", null,null); step++; tick=0; } break;
      case 2: if (tick == 20||tick==40||tick==60||tick==80) {
        String[] sp = {"bastion","fenaris","morgul","tavraks"};
        // Ticks 20, 40, 60 and 80 map to indexes 0 to 3 through tick/20-1. The equality guard
        // keeps other ticks from going out of range.
        String id = famId(sp[tick/20-1]); if (id!=null) FamiliarClient.request("summon", id, null);
      } if (tick > 85) { step++; tick=0; } break;
      case 3:
        if (tick==60) cmd(mc,"tp Tester ~ ~ ~ facing entity @e[type=wolf,limit=1,sort=nearest] feet");
        if (tick==80) { shot(mc,dir,"v_three"); FamiliarClient.request("list", null,null); }
        if (tick==100) {
          // Every entry needs a boolean summoned field, or getAsBoolean throws out of v042. The
          // list was requested at tick 80, which leaves 20 ticks for the reply.
          int sum=0; for (var e: FamiliarClient.list()) if (e.getAsJsonObject().get("summoned").getAsBoolean()) sum++;
          CalrarelSync.LOG.info("CALRAREL autotest summoned={} owned={}", sum, FamiliarClient.list().size());
          step++; tick=0;
        } break;
      case 4: if (tick>10) {
        mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        cmd(mc,"tp Tester ~ ~ ~ 0 10");
        // спавним FX сами, имитируя серверный пакет
        var o = new com.google.gson.JsonObject(); o.addProperty("type","afx");
        o.addProperty("player", mc.player.getUUID().toString()); o.addProperty("id","creator_blessing");
        o.addProperty("name","Благословение Создателя"); o.addProperty("rarity",6);
        o.addProperty("x", mc.player.getX()); o.addProperty("y", mc.player.getY()); o.addProperty("z", mc.player.getZ());
        ru.calrarel.sync.AchFx3D.on(o);
        step++; tick=0;
      } break;
      case 5:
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
    var o = new com.google.gson.JsonObject();
    // The case sits 5 blocks along +z from the player and is shifted dx along x. The offsets -3, 0
    // and 3 give three cases side by side.
    o.addProperty("x", mc.player.getX()+dx); o.addProperty("y", mc.player.getY());
    o.addProperty("z", mc.player.getZ()+5); o.addProperty("yaw", 0f);
    o.addProperty("texture", mat); o.addProperty("chest", chest);
    o.addProperty("rarity", rar); o.addProperty("owner","nobody");
    ru.calrarel.sync.CaseWorldFx.on(o);
  }

  private static void v044(Minecraft mc, File dir) throws Exception {
    if (mc.player == null || mc.level == null) return;
    tick++;
    switch (step) {
      case 0: if (tick > 120) {
        cmd(mc,"gamemode creative"); cmd(mc,"time set noon");
        cmd(mc,"kill @e[type=!player]");
        cmd(mc,"tp Tester 0.5 -60 0.5 0 10");
        FamiliarClient.request("list", null,null);
        step++; tick=0;
      } break;
      case 1:
        // логируем список фамильяров до скринов
        if (tick == 30) {
          int n = FamiliarClient.list().size();
          java.util.Set<String> tot = new java.util.TreeSet<>();
          // TreeSet sorts and drops duplicates. Two familiars with the same species and level
          // appear once, so n can exceed the set size.
          for (var e: FamiliarClient.list()) tot.add(e.getAsJsonObject().get("species").getAsString()
            + ":" + e.getAsJsonObject().get("level").getAsInt());
          CalrarelSync.LOG.info("CALRAREL autotest familiars after cleanup: {} → {}", n, tot); }
        if (tick == 40) {
        // чистим чат и ставим три кейса перед игроком
        mc.gui.hud.getChat().clearMessages(true);
        caseAt(mc, -3, "case_chest", "morgul", 5);
        caseAt(mc, 0, "case_effects", "", 3);
        caseAt(mc, 3, "case_skins", "", 4);
      }
        if (tick == 56) shot(mc,dir,"c_1");
        if (tick == 86) shot(mc,dir,"c_2");
        if (tick == 100) shot(mc,dir,"c_3");
        if (tick == 130) shot(mc,dir,"c_4");
        // стойка в доспехах архимага
        if (tick == 200) cmd(mc,"summon armor_stand 0.5 -60 3.5 {Rotation:[180f,0f],ShowArms:1b,"
          +"NoBasePlate:1b,equipment:{head:"+eq("iron_helmet","head","archmage")+",chest:"
          +eq("iron_chestplate","chest","archmage")+",legs:"+eq("iron_leggings","legs","archmage")
          +",feet:"+eq("iron_boots","feet","archmage")+"}}");
        if (tick == 240) shot(mc,dir,"c_archmage");
        // меню сразу на вкладке 9
        if (tick == 250) { pass(dir,"pass_c.json");
          // lastTab is set before the screen is constructed so the menu opens on tab 9. Pass data
          // is loaded just before.
          var fl = ru.calrarel.sync.MenuScreen.class.getDeclaredField("lastTab");
          fl.setAccessible(true); fl.setInt(null, 9);
          mc.gui.setScreen(new ru.calrarel.sync.MenuScreen()); }
        if (tick == 300) { shot(mc,dir,"c_tab"); mc.gui.setScreen(null); }
        if (tick == 310) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; } break;
    }
  }

  private static final String[] WPN = {"weapon_dreaded","weapon_forgotten","weapon_emerald","weapon_midas","trident_polar"};
  private static int wi = 0;
}
