package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;

/**
 * Автоматический прогон в живом клиенте: расставляет сцену командами,
 * делает снимки экрана и в конце закрывает игру.
 */
final class AutoTest {

	/**
	 * The tick and step counters are shared by every runner. Each runner increments tick first, so
	 * the first counted call sees 0.
	 */
	private static int tick = -1;
	private static int step = 0;

	/** Модели оружия для прогона weapons; снимки x_fp_/x_tp_/x_tb_ по имени модели. */
	private static final String[] WPN = {"weapon_dreaded", "weapon_forgotten", "weapon_emerald", "weapon_midas", "trident_polar"};
	private static int wi = 0;

	private static void weapons(Minecraft mc, File dir) throws Exception {
		// No ticks are counted until a player and level exist, so the 120-tick wait runs only in
		// the world.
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
				// Only the four sword models are placed here, so hotbar slot i holds WPN[i]. Step
				// 1 relies on this when it selects slot wi, and slot 4 gets the trident below.
				cmd(mc, "item replace entity Tester hotbar." + i
						+ " with diamond_sword[item_model=\"calrarel_sync:" + WPN[i]
						+ "\",enchantments={\"minecraft:sharpness\":5}]");
			}
			// With Loyalty 3 the thrown trident returns, and its slot is logged at tick 200.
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
			// Seven stands sit 1.6 apart along x, from -4.3 to 5.3.
			for (int i = 0; i < demo.length; i++) {
				// id — строка до компонентов, item_model переносится в components
				cmd(mc, "summon armor_stand " + (-4.3 + i * 1.6) + " -60 6.5 {Rotation:[90f,0f],ShowArms:1b,NoBasePlate:1b,Pose:{RightArm:[-15f,0f,0f]},equipment:{mainhand:{id:\""
					+ demo[i].replaceAll("\\[.*", "").replace("\"", "")
					+ "\",components:" + (demo[i].contains("item_model")
						? "{\"minecraft:item_model\":\"" + demo[i].replaceAll(".*item_model=\"([^\"]+)\".*", "$1") + "\"}"
						: "{}") + "}}}");
			}
			cmd(mc, "tp Tester 0.5 -60 0.5 0 0");
			// Steps run in the order 0, 10, 1, 2. The stand shot comes before the weapon loop.
			step = 10; tick = 0;
			return;
		}
		if (step == 1) {
			// по очереди каждое оружие: первое лицо, третье спереди, третье сзади
			if (tick == 1) mc.player.getInventory().setSelectedSlot(wi);
			// The chat is cleared a few ticks before the shot, so command feedback from the setup
			// does not appear in the image.
			if (tick == 20) mc.gui.hud.getChat().clearMessages(true);
			if (tick == 25) shot(mc, dir, "x_fp_" + WPN[wi]);
			if (tick == 26) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
			if (tick == 45) shot(mc, dir, "x_tp_" + WPN[wi]);
			if (tick == 46) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			if (tick == 60) shot(mc, dir, "x_tb_" + WPN[wi]);
			// Each weapon takes 61 ticks. Resetting tick to 0 makes the next weapon start by
			// selecting its slot at tick 1. After all five models, the run moves to step 2.
			if (tick == 61) {
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				wi++; tick = 0;
				if (wi >= WPN.length) step++;
			}
			return;
		}
		if (step == 2) {
			if (tick == 5) {
				mc.gui.setScreen(new InventoryScreen(mc.player));
			}
			if (tick == 30) {
				shot(mc, dir, "x_inv");
				mc.gui.setScreen(null);
			}
			// зарядка и бросок трезубца из слота 4
			if (tick == 40) {
				mc.player.getInventory().setSelectedSlot(4);
				cmd(mc, "tp Tester 0.5 -60 0.5 0 -12");
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			}
			// Use is held from tick 55 to 86, which is 31 ticks. That is longer than the trident's
			// minimum charge, so releasing it throws.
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
			// This logs what is in slot 4 after the throw, to check whether the trident came back.
			if (tick == 200) { shot(mc, dir, "x_throw_back"); CalrarelSync.LOG.info("CALRAREL autotest trident in hand: {}", mc.player.getInventory().getItem(4)); }
			// бросок в неподвижного зомби
			if (tick == 210) {
				mc.player.getInventory().setSelectedSlot(4);
				cmd(mc, "summon zombie ~ ~ ~6 {NoAI:1b}");
				cmd(mc, "tp Tester ~ ~ ~ 0 0");
			}
			if (tick == 220) mc.options.keyUse.setDown(true);
			if (tick == 245) mc.options.keyUse.setDown(false);
			if (tick == 250) shot(mc, dir, "x_throw_mob");
			if (tick == 270) {
				// висящие в воздухе трезубцы: с моделью и ванильные
				cmd(mc, "kill @e[type=armor_stand]");
				cmd(mc, "kill @e[type=zombie]");
				cmd(mc, "kill @e[type=trident]");
				cmd(mc, "tp Tester 0.5 -59 0.5 0 15");
				double x = 3.0, z0 = 5.5;
				// NoGravity with zero Motion keeps these tridents hanging in place. The model
				// copies sit at x 3.0 and the vanilla ones at x -2.5. The second row is 1.5
				// higher, 4 further along z, and pitched -40.
				cmd(mc, "summon trident " + x + " -58.5 " + z0 + " {NoGravity:1b,Motion:[0.0,0.0,0.0],Rotation:[90f,0f],item:{id:\"minecraft:trident\",count:1,components:{\"minecraft:item_model\":\"calrarel_sync:trident_polar\"}}}");
				cmd(mc, "summon trident " + (x-5.5) + " -58.5 " + z0 + " {NoGravity:1b,Motion:[0.0,0.0,0.0],Rotation:[90f,0f]}");
				cmd(mc, "summon trident " + x + " -57.0 " + (z0+4.0) + " {NoGravity:1b,Motion:[0.0,0.0,0.0],Rotation:[90f,-40f],item:{id:\"minecraft:trident\",count:1,components:{\"minecraft:item_model\":\"calrarel_sync:trident_polar\"}}}");
				cmd(mc, "summon trident " + (x-5.5) + " -57.0 " + (z0+4.0) + " {NoGravity:1b,Motion:[0.0,0.0,0.0],Rotation:[90f,-40f]}");
			}
			if (tick == 280) {
				for (Entity en : mc.level.entitiesForRendering()) {
					// This logs every trident being rendered, with its id, x position and id
					// modulo 6.
					if (en instanceof ThrownTrident t)
						CalrarelSync.LOG.info("CALRAREL autotest trident id={} x={} variant={}", t.getId(), t.getX(), t.getId()%6);
				}
			}
			if (tick == 290) mc.gui.hud.getChat().clearMessages(true);
			if (tick == 300) shot(mc, dir, "x_flying");
			// After stop, step becomes 3, which no branch handles, so any further calls fall
			// through to the step check below and do nothing.
			if (tick == 310) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); step++; }
			return;
		}
		// шаг 10: снимок демо-стендов, затем переход к шагу 1
		if (step != 10) return;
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
				// Six stands sit 1.7 apart, from x -3.75 to 4.75. A rotation of 180 turns them
				// north, toward the player at z 0.5.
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
			cmd(mc, "tp Tester -1.2 -60 2.6 0 10");
			step = 2; tick = 0;
			return;
		}
		if (step == 2) {
			if (tick <= 30) return;
			shot(mc, dir, "a_stands_near");
			// полный комплект heavenly на самом игроке
			cmd(mc, "item replace entity Tester armor.head with iron_helmet[equippable={slot:\"head\",asset_id:\"calrarel_sync:arm3d_heavenly\"}]");
			cmd(mc, "item replace entity Tester armor.chest with iron_chestplate[equippable={slot:\"chest\",asset_id:\"calrarel_sync:arm3d_heavenly\"}]");
			cmd(mc, "item replace entity Tester armor.legs with iron_leggings[equippable={slot:\"legs\",asset_id:\"calrarel_sync:arm3d_heavenly\"}]");
			cmd(mc, "item replace entity Tester armor.feet with iron_boots[equippable={slot:\"feet\",asset_id:\"calrarel_sync:arm3d_heavenly\"}]");
			cmd(mc, "tp Tester 0.5 -60 0.5 0 0");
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
			AdminClient.request("{\"action\":\"open\"}");
			step = 6; tick = 0;
			return;
		}
		if (step == 6) {
			if (tick <= 40) return;
			// If the admin screen has not opened within 40 ticks, the tab is left alone, but the
			// step still advances and the shot is taken anyway.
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
				// The parameter types must match act exactly, or getDeclaredMethod throws
				// NoSuchMethodException.
				Method m = AdminScreen.class.getDeclaredMethod("act", String.class, String.class, int.class);
				m.setAccessible(true);
				m.invoke(as, "fam_give", "aurelion", 0);
			}
			// Step 70 falls between 7 and 8, adding one extra shot after the familiar is given.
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
			if (tick == 240) {
				// открытие кейса перед игроком
				mc.gui.setScreen(new MenuScreen());
				JsonObject b = new JsonObject();
				b.addProperty("x", mc.player.getX());
				b.addProperty("y", mc.player.getY());
				// The case is placed 2.2 blocks along +z, in front of the player, who looks at yaw
				// 10. A yaw of 180 turns the case back toward the player.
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
		if (idx >= TUNE.length) {
			if (tick > 10) { CalrarelSync.LOG.info("CALRAREL autotest done"); mc.stop(); }
			return;
		}
		// The minecraft:diamond_sword entry shows the vanilla model, for comparison with the
		// others.
		if (tick == 2) cmd(mc, "item replace entity Tester hotbar.0 with diamond_sword[item_model=\"" + TUNE[idx] + "\"]");
		if (tick == 3) mc.player.getInventory().setSelectedSlot(0);
		if (tick == 30) shot(mc, dir, "t_" + idx);
		if (tick == 32) { step++; tick = 0; }
	}
}
