package ru.calrarel.sync;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

public final class MenuScreen extends Screen {

    private static int lastTab = 0;
    private int tab = lastTab;
    private final int[] scroll = new int[TABS.length];
    private int cx, cy, cw, ch;
    // Set while the scrollable content area is being drawn; buttons created then are clipped to it.
    private static boolean drawingContent;
    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        /**
         * Captures drawingContent at creation time, so the clip flag follows the draw phase.
         */
        Btn(int x, int y, int w, int h, Runnable run) { this(x, y, w, h, run, drawingContent); }
        boolean hit(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    private final List<Btn> hits = new ArrayList<>();
    private JsonObject detail;

    private float modelYaw;
    private boolean dragging;
    private int modelX0, modelY0, modelX1, modelY1;
    private double lastMx, lastMy;
    private float famYaw;
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        lastMx = event.x(); lastMy = event.y();
        // Dragging the model area on tabs 1 and 6 takes priority over widgets and buttons.
        if (event.button() == 0 && detail == null && (tab == 1 || tab == 6)
                && hover0((int) event.x(), (int) event.y(), modelX0, modelY0, modelX1 - modelX0, modelY1 - modelY0)) {
            dragging = true; return true;
        }
        if (super.mouseClicked(event, dbl)) return true;
        if (event.button() == 0) {
            boolean inPanel = event.x() >= cx - 2 && event.x() < cx + cw + 2
                    && event.y() >= cy && event.y() < cy + ch;
            // Button actions run on a copy of the list, so an action that changes hits does not
            // alter this loop.
            for (Btn b : new ArrayList<>(hits)) {
                // Clipped content buttons only fire inside the panel, widened by 2 px each side,
                // but any button fires while the detail view is open.
                if (b.content() && !inPanel && detail == null) continue;
                if (b.hit(event.x(), event.y())) {
                    b.run().run();
                    if (MenuClient.settings.uiSounds) {
                        try {
                            minecraft.getSoundManager().play(SimpleSoundInstance
                                    .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                        } catch (Throwable ignored) { }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) { dragging = false; return super.mouseReleased(event); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging) {
            if (tab == 6) {
                famYaw += (float) dx * 2f;
            } else {
                // Each pixel turns the model 2 degrees, clamped to ±160. For example, dx 10 from
                // 155 gives 160. Tab 6 turns without a limit.
                modelYaw = (float) Math.max(-160, Math.min(160, modelYaw + dx * 2.0));
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (detail != null) return true;
        // Each wheel notch scrolls 18 px, never below 0. The hit area reaches 6 px past the
        // panel's right edge.
        if (mx >= cx && mx < cx + cw + 6 && my >= cy && my < cy + ch) { scroll[tab] = Math.max(0, scroll[tab] - (int) (sy * 18)); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }
    @Override public boolean keyPressed(KeyEvent event) {
        // 256 = Escape: close the detail view
        if (detail != null && event.key() == 256) { detail = null; return true; }
        if (MenuClient.OPEN != null && MenuClient.OPEN.matches(event)) { onClose(); return true; }
        // digit keys 1..9 open sections
        if (detail == null && event.key() >= 49 && event.key() <= 57) {
            int s = event.key() - 49;
            // The last section opens only when admin() holds.
            if (s < (admin() ? SEC_NAME.length : SEC_NAME.length - 1)) openSection(s);
            return true;
        }
        // 258 = Tab: cycle tabs within the current section, Shift goes backwards
        if (detail == null && event.key() == 258) {
            int[] group = SEC_TABS[secOf(tab)];
            if (group.length > 1) {
                int i = 0;
                // If the current tab is not in the group, cycling starts from index 0.
                for (int k = 0; k < group.length; k++) if (group[k] == tab) i = k;
                boolean back = (event.modifiers() & 1) != 0;
                // Adding length-1 steps back one with wraparound: with 4 tabs, index 0 goes to 3.
                switchTab(group[(i + (back ? group.length - 1 : 1)) % group.length]);
            }
            return true;
        }
        return super.keyPressed(event);
    }
    @Override public void removed() { lastTab = tab; }

    /**
     * Each row lists one section's tabs in Tab-key cycling order.
     */
    private static final int[][] SEC_TABS = {{0}, {1, 2, 3, 4}, {6}, {10}, {9}, {11}, {7}, {5}, {8}};

}
