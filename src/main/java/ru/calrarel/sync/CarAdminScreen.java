/*
 * Admin panel that lists every spec in CarModels.ALL with a spawn button for each, plus buttons to
 * remove the nearest car, remove all cars and ask for the count. extractRenderState draws each
 * button and records its hit rectangle in the same pass. mouseClicked tests clicks against the
 * rectangles from the last frame drawn. Actions go through run, which sends a calrarel-car command
 * and shows a short status line. Key 256 or the back button returns to the parent screen.
 */
package ru.calrarel.sync;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Admin screen that sends calrarel-car commands as chat commands from the local player.
 */
final class CarAdminScreen extends Screen {

    private final Screen parent;
    /**
     * Rebuilt on every frame, so it always matches what was last drawn. Before the first frame it
     * is empty, and clicks do nothing.
     */
    private final List<Hit> hits = new ArrayList<>();
    private int px, py, pw, ph;
    private String status = "";
    private long statusAt;
    /**
     * Arms the remove-all button. The first click only sets this flag and changes the label; the
     * second click sends removeall and clears it.
     */
    private boolean confirmAll;

    CarAdminScreen(Screen parent) {
        super(Component.literal("Машины"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xA0050709);
    }

    @Override
    protected void init() {
        pw = Math.min(width - 16, 360);
        // Height grows by 24 pixels per car row on top of fixed header and footer space, capped to
        // fit the window. Three specs give 90 + 72 + 60 = 222.
        ph = Math.min(height - 16, 90 + CarModels.ALL.size() * 24 + 60);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
    }

    /**
     * The status note is set even when there is no player and nothing was sent. It shows for 5
     * seconds beside the bottom buttons.
     */
    private void run(String cmd, String note) {
        if (minecraft.player != null)
            minecraft.player.connection.sendCommand(cmd);
        status = note;
        statusAt = System.currentTimeMillis();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        hits.clear();
        g.fillGradient(px, py, px + pw, py + ph, 0xF012080D, 0xF0060A0C);
        g.outline(px, py, pw, ph, 0xCCD8A36C);
        g.text(font, "🚗 МАШИНЫ", px + 10, py + 9, 0xFFD8A36C, true);
        g.text(font, "Машина появится перед тобой. Сесть может любой игрок (ПКМ), мест — два.",
                px + 10, py + 24, 0xFFD8A36C, false);

        // Rows start 42 pixels below the panel top and step by 24, the same per-row height that
        // init reserves.
        int y = py + 42;
        for (CarModels.Spec spec : CarModels.ALL.values()) {
            g.fill(px + 10, y, px + pw - 10, y + 20, 0x22FFFFFF);
            g.text(font, spec.name(), px + 16, y + 6, 0xFFFFFFFF, false);
            btn(g, mouseX, mouseY, px + pw - 100, y + 2, 84, 16, "Вызвать", 0x3FE08A,
                    () -> run("calrarel-car spawn " + spec.id(), "Вызываю: " + spec.name()));
            y += 24;
        }
        y += 6;

        btn(g, mouseX, mouseY, px + 10, y, (pw - 30) / 2, 18, "Убрать ближайшую", 0xF5C542,
                () -> run("calrarel-car remove", "Убираю ближайшую машину (12 блоков)"));
        btn(g, mouseX, mouseY, px + 20 + (pw - 30) / 2, y, (pw - 30) / 2, 18,
                confirmAll ? "Точно убрать ВСЕ?" : "Убрать все", 0xFF5A5A,
                () -> {
                    if (!confirmAll) {
                        confirmAll = true;
                        return;
                    }
                    confirmAll = false;
                    run("calrarel-car removeall", "Убираю все машины");
                });
        y += 24;

        btn(g, mouseX, mouseY, px + 10, y, 80, 16, "← Назад", 0xD8A36C, () -> minecraft.gui.setScreen(parent));
        btn(g, mouseX, mouseY, px + 96, y, 90, 16, "Сколько машин", 0xD8A36C,
                () -> run("calrarel-car count", "Ответ — в чате"));

        if (!status.isEmpty() && System.currentTimeMillis() - statusAt < 5000)
            g.text(font, status, px + 196, y + 4, 0xFF3FE08A, false);

        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void btn(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h, String t, int color,
                     Runnable r) {
        g.fill(x, y, x + w, y + h,
                (mx >= x && mx < x + w && my >= y && my < y + h) ? LegacyHud.al(color, 0.45f)
                        : LegacyHud.al(color, 0.22f));
        g.outline(x, y, w, h, LegacyHud.al(color, 0.85f));
        g.centeredText(font, LegacyHud.cut(font, t, w - 2), x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        // The hit reuses the rectangle of the fill above, so the hover region and the click region
        // match.
        hits.add(new Hit(x, y, w, h, r));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Inherited widgets get the click first. Only button 0 goes on to the hit rectangles.
        if (super.mouseClicked(e, dbl)) return true;
        if (e.button() != 0) return false;
        // Iterates over a copy of the list, so a change to the list during a callback does not
        // affect the loop. Only the first rectangle containing the point runs.
        for (Hit b : new ArrayList<>(hits)) {
            if (b.in(e.x(), e.y())) {
                // The click sound is optional. Any error while playing it is swallowed, so the
                // action still runs.
                if (MenuClient.settings.uiSounds) {
                    try {
                        minecraft.getSoundManager().play(
                                SimpleSoundInstance.forUI(
                                        SoundEvents.UI_BUTTON_CLICK, 1.0f));
                    } catch (Throwable ignored) {
                    }
                }
                b.run.run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (e.key() == 256) {
            minecraft.gui.setScreen(parent);
            return true;
        }
        return super.keyPressed(e);
    }

    private record Hit(int x, int y, int w, int h, Runnable run) {
        boolean in(double mx, double my) {
            // Bounds are half-open: a point on the right or bottom edge counts as outside, so two
            // adjacent buttons never both claim it.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
