/*
 * Draws a centred panel with the character's passive perks, a death-refusal card and one card per
 * ability. Cooldowns, parameters and key names are read from NiksClient on every frame rather than
 * cached. init sizes the panel, and extractRenderState calls draw inside a catch, so a failure
 * shows a red message instead of a blank screen. draw rebuilds the hits list of clickable
 * rectangles, and mouseClicked tests clicks against it: the entry with ability -1 toggles the
 * on-screen panel, and any other entry closes the screen and casts that ability.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Экран способностей Никса: пассивки, «Отказ от смерти» и карточки способностей. */
public final class NiksScreen extends Screen {
	private static final int ACCENT = 0xFF5EF0DC;
	private static final int ACCENT2 = 0xFF2FBFAE;
	private static final int TEXT = 0xFFE9FBF8;
	private static final int MUTED = 0xFF8FAFB0;
	private static final int DIM = 0xFF5E7A7C;
	private static final int GOLD = 0xFFF2C46B;

	/**
	 * Construction time; draw measures the 260 ms slide-in animation from it.
	 */
	private final long openedAt = System.currentTimeMillis();
	/**
	 * Panel rectangle in screen pixels, set by init and read by draw.
	 */
	private int px, py, pw, ph;
	/**
	 * Clickable rectangles recorded during the last draw, so clicks only ever match the layout
	 * that was last drawn.
	 */
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Index of the ability card under the mouse in the current frame, or -1; it drives the
	 * cooldown tooltip.
	 */
	private int hover = -1;

	NiksScreen() {
		super(Component.literal("НИКС"));
	}

	@Override
	protected void init() {
		// The panel keeps an 8 px margin per side and is capped at 460×290; a 400×240 window gives
		// 384×224 at (8, 8).
		pw = Math.min(width - 16, 460);
		ph = Math.min(height - 16, 290);
		px = (width - pw) / 2;
		py = (height - ph) / 2;
	}

	/** Краткое описание способности с числами из параметров. */
	private String desc(int ability) {
		// Parameters are fetched on each call, so the text follows current values; a missing key
		// prints as "?" through n and hp.
		JsonObject p = NiksClient.params();
		return switch (ability) {
			case 0 -> "Звуковой конус %s° на %s бл. · %s урона · тьма %s с".formatted(
					n(p, "cleave_angle"), n(p, "cleave_range"), hp(p, "cleave_damage"),
					n(p, "cleave_darkness_seconds"));
			case 1 -> "Корни в радиусе %s бл. у точки прицела · %s урона · стягивание и обездвиживание %s с".formatted(
					n(p, "grasp_radius"), hp(p, "grasp_damage"), n(p, "grasp_root_seconds"));
			case 2 -> "Рывок на %s бл. · %s урона всем на пути · защита %s с".formatted(
					n(p, "dash_distance"), hp(p, "dash_damage"), n(p, "dash_resist_seconds"));
			case 3 -> "Лечит игроков в %s бл. на %s · щит %s с · снимает тьму, яд, иссушение".formatted(
					n(p, "pulse_radius"), hp(p, "pulse_heal"), n(p, "pulse_shield_seconds"));
			// Every index other than 0 to 3 lands here, so card 4 is the ultimate.
			default -> ("Ульта: форма Вардена до повторного нажатия G · лечит всех игроков в %s бл. на "
					+ "%s каждые %s тиков · способности ×%s")
					.formatted(n(p, "form_heal_radius"), hp(p, "form_heal_amount"),
							n(p, "form_heal_interval_ticks"), n(p, "form_ability_power"));
		};
	}

	/** Параметр без хвоста «.0»: 18.0 → "18", 1.3 → "1.3". */
	private static String n(JsonObject p, String key) {
		if (!p.has(key)) return "?";
		double v = p.get(key).getAsDouble();
		// Whole values are cast to long to drop the fraction; others get one decimal with
		// Locale.ROOT, so the separator is a dot, e.g. 1.26 gives "1.3".
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
	}

	/** Значение параметра с подписью «HP». */
	private static String hp(JsonObject p, String key) {
		if (!p.has(key)) return "?";
		double v = p.get(key).getAsDouble();
		// Same formatting as n plus a suffix, e.g. 4.0 gives "4 HP" and 2.5 gives "2.5 HP".
		String num = v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
		return num + " HP";
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		try {
			draw(g, mouseX, mouseY);
		} catch (Throwable t) {
			// Видимый след вместо молчаливого чёрного экрана.
			g.centeredText(this.font, "НИКС: ошибка отображения — " + t.getClass().getSimpleName(),
					this.width / 2, this.height / 2, 0xFFFF8A9A);
		}
		// Runs whether or not draw threw, so the base screen still renders after the panel.
		super.extractRenderState(g, mouseX, mouseY, partialTick);
	}

	private void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// Hits and hover are rebuilt from scratch each frame, so no rectangle from an earlier
		// layout can receive clicks.
		hits.clear();
		hover = -1;
		long now = System.currentTimeMillis();
		// t rises from 0 to 1 over 260 ms, then 1-(1-t)² eases it out: at 130 ms 0.5 becomes 0.75,
		// slide is round(0.25·10)=3 px, and the panel settles upward onto py.
		float t = Math.min(1f, (now - openedAt) / 260f);
		t = 1f - (1f - t) * (1f - t);
		int slide = Math.round((1f - t) * 10);
		int x = this.px, y = this.py + slide;

		// Рамка и фон панели.
		g.fill(x - 1, y - 1, x + pw + 1, y + ph + 1, 0x66D8A36C);
		g.fillGradient(x, y, x + pw, y + ph, 0xF01A0B13, 0xF8040A0D);
		g.fill(x, y, x + pw, y + 1, 0xFFD8A36C);

		// Колышущиеся столбики вдоль нижнего края панели.
		for (int i = 0; i < 9; i++) {
			// Nine bars spread from x+20 to x+pw-20; with pw 460 they are about 52 px apart.
			int lx = x + 20 + i * (pw - 40) / 8;
			// Heights swing between 4 and 20 px, each bar phase-shifted by i so neighbours move
			// out of step.
			int h = 12 + (int) (8 * Math.sin(now / 900.0 + i));
			g.fill(lx, y + ph - h - 2, lx + 1, y + ph - 2, 0x18D8A36C);
		}

		// ── Шапка: заголовок НИКС + волна активности ─────────────────────────
		g.fillGradient(x + 1, y + 1, x + pw - 1, y + 26, 0x22D8A36C, 0x00000000);
		// A 0.8 Hz sine clipped at zero and raised to the 8th power gives a short spike once per
		// 1.25 s and zero otherwise.
		double wave = Math.pow(Math.max(0, Math.sin(now / 1000.0 * Math.PI * 1.6)), 8);
		g.text(this.font, "НИКС", x + 12, y + 10, 0xFFD8A36C, false);
		g.text(this.font, "· Первый Носитель скалки", x + 14 + this.font.width("НИКС"), y + 10,
				0xFFD8A36C, false);
		// Переключатель панели на экране (HUD).
		boolean hudOn = NiksClient.hudVisible();
		String hudLabel = "Панель на экране";
		int togW = 22;
		int togX = x + pw - 12 - togW;
		int togY = y + 8;
		int labelX = togX - 6 - this.font.width(hudLabel);
		boolean togHover = mouseX >= labelX && mouseX < togX + togW
				&& mouseY >= togY - 2 && mouseY < togY + 12;
		// The hit area covers label and switch and carries ability -1, which mouseClicked treats
		// as the HUD toggle.
		hits.add(new Hit(labelX, togY - 2, togX + togW - labelX, 14, -1));
		g.text(this.font, hudLabel, labelX, togY + 1, togHover ? 0xFFF4E4D5 : 0xFFD8A36C, false);
		g.fill(togX, togY, togX + togW, togY + 10, hudOn ? 0xFF98725B : 0xFF210F19);
		g.outline(togX, togY, togW, 10, hudOn ? 0xFFD8A36C : 0xFF98725B);
		// The knob sits at the right end when the HUD is on, at the left when off.
		int knobX = hudOn ? togX + togW - 9 : togX + 1;
		g.fill(knobX, togY + 1, knobX + 8, togY + 9, hudOn ? 0xFFD8A36C : 0xFF98725B);
		// Импульс сердцебиения слева от переключателя.
		int wx = labelX - 66;
		// The 56 px line stays flat except within 0.08 of its middle, about 9 px, where a sine
		// scaled by wave draws the beat; the local ph here hides the panel-height field.
		for (int i = 0; i < 56; i++) {
			double ph = (double) i / 56;
			int amp = (int) (Math.abs(ph - 0.5) < 0.08 ? wave * 8 * Math.sin((ph - 0.42) * 40) : 0);
			// Positive amp lifts a 1 px segment; negative amp also stretches it downward, e.g. amp
			// -3 fills y+17 to y+21.
			g.fill(wx + i, y + 14 - amp, wx + i + 1, y + 15 - amp + (amp < 0 ? -amp : 0), 0xFFD8A36C);
		}

		g.fill(x + 12, y + 24, x + pw - 12, y + 25, 0x33D8A36C);
		int colTop = y + 32;
		// The left column is two sevenths of the panel but at least 130 px: 460 gives 131.
		int colW = Math.max(130, pw * 2 / 7);

		// ── Левая колонка: пять пассивок + «Отказ от смерти» ─────────────────
		g.text(this.font, "ПОСТОЯННО", x + 12, colTop, 0xFF98725B, false);
		int ly = colTop + 12;
		JsonObject p = NiksClient.params();
		String[][] passives = {
				{"Сердцебиение Глубины", "слышно на " + n(p, "heartbeat_range") + " бл."},
				{"Живое заражение", "частицы скалка"},
				{"Свой среди Глубины", "Вардены не нападают первыми"},
				{"Зрение Носителя", "монстры в " + n(p, "vision_range") + " бл. подсвечены"},
				{"Поглощение душ", "+" + n(p, "soul_heal") + " HP за смерть монстра"},
		};
		// Each passive takes 23 px: bullet, name, then the value line trimmed to the column width.
		for (String[] pas : passives) {
			g.fill(x + 12, ly + 2, x + 12 + 3, ly + 5, 0xFFD8A36C);
			g.text(this.font, pas[0], x + 19, ly, 0xFFF4E4D5, false);
			g.text(this.font, trim(pas[1], colW - 8), x + 19, ly + 10, 0xFFD8A36C, false);
			ly += 23;
		}

		// Отказ от смерти — отдельная карточка внизу колонки.
		ly += 2;
		// Only zero versus non-zero matters here: refCd 0 marks the card ready, and active above 0
		// takes priority in the subtitle.
		long refCd = NiksClient.left("refusal_left");
		long active = NiksClient.left("refusal_active");
		g.fill(x + 10, ly - 2, x + 12 + colW, ly + 34, 0x44D8A36C);
		g.outline(x + 10, ly - 2, colW + 2, 36, refCd == 0 ? 0xAAD8A36C : 0x5598725B);
		g.text(this.font, "♥ Отказ от смерти", x + 15, ly + 3, refCd == 0 ? 0xFFD8A36C : 0xFFD8A36C,
				false);
		String sub = active > 0
				? "АКТИВЕН · " + NiksClient.fmt(active) + " с"
				: refCd == 0 ? "готов — спасёт от смертельного удара"
						: "перезарядка " + NiksClient.fmt(refCd);
		g.text(this.font, trim(sub, colW - 8), x + 15, ly + 16,
				active > 0 ? GOLD : (refCd == 0 ? 0xFFF4E4D5 : 0xFF98725B), false);

		// ── Правая колонка: способности ──────────────────────────────────────
		int cx = x + 12 + colW + 12;
		// The right column takes whatever width is left after the left column and its 12 px gaps.
		int cw = x + pw - 12 - cx;
		g.text(this.font, "СПОСОБНОСТИ", cx, colTop, 0xFF98725B, false);
		long ult = NiksClient.left("ult_left");
		if (ult > 0) {
			String s = "Пробуждение: " + NiksClient.fmt(ult) + " с";
			g.text(this.font, s, cx + cw - this.font.width(s), colTop, 0xFFD8A36C, false);
		}

		int cardTop = colTop + 12;
		// Seven slots share the space above a 22 px bottom strip, each minus a 3 px gap, with a 24
		// px floor; ph 290 gives 224/7-3 = 29 px.
		int cardH = Math.max(24, (y + ph - 22 - cardTop) / 7 - 3);
		// The loop index is both the card position and the ability number stored in hits for cast.
		for (int i = 0; i < NiksClient.KEYS.length; i++) {
			int ty = cardTop + i * (cardH + 3);
			String key = NiksClient.KEYS[i];
			long left = NiksClient.cooldownLeft(key);
			int total = NiksClient.cooldownTotal(key);
			boolean ready = left == 0;
			boolean card = mouseX >= cx && mouseX < cx + cw && mouseY >= ty && mouseY < ty + cardH;
			if (card) hover = i;
			hits.add(new Hit(cx, ty, cw, cardH, i));

			// Card 4, the ultimate in desc, uses gold.
			int col = i == 4 ? GOLD : 0xFFD8A36C;
			g.fillGradient(cx, ty, cx + cw, ty + cardH, card ? 0xDD371829 : 0xB01C0C15,
					card ? 0xDD1E0D16 : 0xB010070C);
			// Keeps the accent's RGB and forces alpha to 0x88.
			if (ready && card) g.outline(cx, ty, cw, cardH, 0x88000000 | (col & 0xFFFFFF));
			if (!ready) {
				// frac is left over total×1000, capped at 1; left 5000 with total 20 darkens a
				// quarter of the width from the right edge, and total 0 yields infinity, clamped
				// to a fully dark card.
				float frac = Math.min(1f, left / (total * 1000f));
				int fill = Math.round(cw * frac);
				g.fill(cx + cw - fill, ty, cx + cw, ty + cardH, 0x55000000);
			}
			g.fill(cx, ty, cx + 2, ty + cardH, ready ? col : 0xFF361828);

			// Квадрат с клавишей.
			int dx = cx + 7, dy = ty + 4, ds = 18;
			String kn = NiksClient.keyName(i);
			// Names longer than three characters are cut to three to fit the 18 px square.
			if (kn.length() > 3) kn = kn.substring(0, 3);
			g.fill(dx, dy, dx + ds, dy + ds, 0xFF0F070B);
			g.outline(dx, dy, ds, ds, ready ? col : 0xFF361828);
			g.centeredText(this.font, kn, dx + ds / 2, dy + 5, ready ? 0xFFF4E4D5 : 0xFF98725B);

			// Название, справа — время/готовность.
			g.text(this.font, NiksClient.NAMES[i], cx + 31, ty + 4, ready ? 0xFFF4E4D5 : 0xFFD8A36C, false);
			String right = ready ? "ГОТОВО" : NiksClient.fmt(left);
			g.text(this.font, right, cx + cw - 6 - this.font.width(right), ty + 4,
					ready ? col : 0xFF98725B, false);
			// Описание под названием (числа из параметров).
			g.text(this.font, trim(desc(i), cw - 38), cx + 31, ty + 15, 0xFF98725B, false);
		}

		// Подсказка внизу панели.
		String hint = "Клик по карточке — применить · " + NiksClient.hudKeyName()
				+ " — скрыть панель · клавиши: Настройки → Управление → «CALRAREL · Никс»";
		// Centred on px rather than the sliding x, but placed from y, so it slides vertically with
		// the panel.
		g.centeredText(this.font, trim(hint, pw - 20), px + pw / 2, y + ph - 13, 0xFF98725B);

		// hover comes from this frame's card test; a total of 0 is shown as having no cooldown.
		if (hover >= 0) {
			int tot = NiksClient.cooldownTotal(NiksClient.KEYS[hover]);
			setTooltipForNextFrameSafe(g, NiksClient.NAMES[hover]
					+ (tot == 0 ? " · без перезарядки" : " · перезарядка " + NiksClient.fmt(tot * 1000L) + " с"), mouseX, mouseY);
		}
	}

	private void setTooltipForNextFrameSafe(GuiGraphicsExtractor g, String text, int mx, int my) {
		try {
			// Failures are swallowed, so a tooltip problem never reaches the error message in
			// extractRenderState.
			g.setTooltipForNextFrame(Component.literal(text), mx, my);
		} catch (Throwable ignored) {
			// подсказка — не критична
		}
	}

	/**
	 * Drops one character at a time until the text plus an ellipsis fits, keeping at least two
	 * characters, so the result can still exceed maxW.
	 */
	private String trim(String s, int maxW) {
		if (this.font.width(s) <= maxW) return s;
		while (s.length() > 2 && this.font.width(s + "…") > maxW) s = s.substring(0, s.length() - 1);
		return s + "…";
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Сначала обычная обработка виджетов экрана.
		if (super.mouseClicked(event, doubleClick)) return true;
		// Only the left button, 0, reaches the hit test.
		if (event.button() != 0) return false;
		// Hits are checked in the order added, HUD toggle first and then cards top to bottom; the
		// first containing rectangle wins.
		for (Hit hit : hits) {
			if (hit.in(event.x(), event.y())) {
				if (hit.ability() < 0) {
					NiksClient.toggleHud();
					return true;
				}
				// Закрываем экран, затем применяем способность.
				onClose();
				NiksClient.cast(hit.ability());
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Повторное нажатие клавиши экрана закрывает его.
		if (NiksClient.SCREEN != null && NiksClient.SCREEN.matches(event)) {
			// Only the screen key is consumed here; every other key goes to the base handler.
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while the panel is open.
		return false;
	}

	/** Затемнение фона под панелью. */
	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		// A translucent dark layer over the whole window replaces the default background.
		graphics.fill(0, 0, width, height, 0xA0020608);
	}

	void onState() {
		// состояние читается заново при каждой отрисовке
	}

	/**
	 * Bounds are half-open, so the left and top edges are inside and the right and bottom edges
	 * are outside; ability -1 marks the HUD toggle, otherwise it is the card index.
	 */
	private record Hit(int x, int y, int w, int h, int ability) {
		boolean in(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}
}
