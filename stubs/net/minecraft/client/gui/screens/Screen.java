// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (host stub, not the real class).
package net.minecraft.client.gui.screens;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    /** Called by init(Minecraft,int,int) after init(); the Fabric ScreenEvents.AFTER_INIT stand-in sets it. */
    public static BiConsumer<Minecraft, Screen> afterInitHook = (mc, s) -> {};

    protected final Component title;
    public int width, height;
    public Minecraft minecraft;
    public Font font;
    public final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    /** The widgets view Fabric's Screens.getWidgets gives: adding one makes it drawn and clickable. */
    public final List<AbstractWidget> widgets = new AbstractList<>() {
        private List<AbstractWidget> snapshot() {
            List<AbstractWidget> out = new ArrayList<>();
            for (GuiEventListener c : children) if (c instanceof AbstractWidget w) out.add(w);
            return out;
        }
        @Override public AbstractWidget get(int i) { return snapshot().get(i); }
        @Override public int size() { return snapshot().size(); }
        @Override public void add(int i, AbstractWidget w) { addRenderableWidget(w); }
        @Override public AbstractWidget remove(int i) { AbstractWidget w = get(i); removeWidget(w); return w; }
    };

    protected Screen(Component title) { this.title = title; }

    /** Opens the screen at a size: clears widgets, calls init(), then the after-init hook. */
    public void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
        afterInitHook.accept(mc, this);
    }

    protected void init() {}

    public void resize(int width, int height) { init(minecraft, width, height); }

    public void tick() {}
    public void removed() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public boolean isInGameUi() { return false; }
    public void onClose() { minecraft.gui.setScreen(null); }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T w) {
        renderables.add(w);
        children.add(w);
        return w;
    }

    protected void removeWidget(GuiEventListener w) {
        children.remove(w);
        if (w instanceof Renderable r) renderables.remove(r);
        if (focused == w) focused = null;
    }

    protected void clearWidgets() { renderables.clear(); children.clear(); focused = null; }

    public List<? extends GuiEventListener> children() { return children; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener l) {
        if (focused != null && focused != l) focused.setFocused(false);
        focused = l;
        if (l != null) l.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener l) { setFocused(l); }

    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        extractBackground(g, mx, my, pt);
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        for (GuiEventListener c : List.copyOf(children)) {
            if (c.mouseClicked(e, dbl)) { setFocused(c); return true; }
        }
        setFocused(null);
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        return focused != null && focused.mouseReleased(e);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Passes every drag to the focused child, for any button; the game's screen forwards a
        // drag only while a left-button drag is under way.
        return focused != null && focused.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        for (GuiEventListener c : List.copyOf(children)) if (c.isMouseOver(x, y) && c.mouseScrolled(x, y, dx, dy)) return true;
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Tab and arrow-key focus moves are absent: keys other than Escape go only to the focused
        // child, unlike the game's screen.
        if (e.key() == 256 && shouldCloseOnEsc()) { onClose(); return true; }
        return focused != null && focused.keyPressed(e);
    }

    @Override
    public boolean charTyped(CharacterEvent e) {
        return focused != null && focused.charTyped(e);
    }
}
