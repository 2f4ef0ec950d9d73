// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor (host stub, not the real class).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Records every text (and tooltip) it is asked to draw; all other drawing does nothing. */
public class GuiGraphicsExtractor {
    /** One drawn text; x,y are screen coordinates after the current pose. */
    public record DrawnText(String text, int x, int y, int color) {}

    public final List<DrawnText> texts = new ArrayList<>();
    public final List<String> tooltips = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() { return pose; }

    public int guiWidth() { return Minecraft.getInstance().getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return Minecraft.getInstance().getWindow().getGuiScaledHeight(); }

    private void record(String s, int x, int y, int color) {
        Vector2f p = pose.transformPosition(new Vector2f(x, y));
        texts.add(new DrawnText(s, Math.round(p.x), Math.round(p.y), color));
    }

    /**
     * The font and shadow flag are ignored, and only string, position and colour are recorded.
     */
    public void text(Font font, String s, int x, int y, int color, boolean shadow) { if (s != null) record(s, x, y, color); }
    public void text(Font font, String s, int x, int y, int color) { text(font, s, x, y, color, true); }
    public void text(Font font, Component c, int x, int y, int color, boolean shadow) { if (c != null) record(c.getString(), x, y, color); }
    public void text(Font font, Component c, int x, int y, int color) { text(font, c, x, y, color, true); }
    public void text(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) { if (s != null) record(Font.plain(s), x, y, color); }
    public void text(Font font, FormattedCharSequence s, int x, int y, int color) { text(font, s, x, y, color, true); }

    public void centeredText(Font font, String s, int x, int y, int color) { text(font, s, x - font.width(s) / 2, y, color, true); }
    public void centeredText(Font font, Component c, int x, int y, int color) { text(font, c, x - font.width(c) / 2, y, color, true); }
    public void centeredText(Font font, FormattedCharSequence s, int x, int y, int color) { text(font, s, x - font.width(s) / 2, y, color, true); }

    public void setTooltipForNextFrame(Component c, int mx, int my) { if (c != null) tooltips.add(c.getString()); }
    /**
     * The item tooltip is dropped, unlike the component overload, so tooltips never lists it.
     */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int mx, int my) {}

    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}
    public void outline(int x, int y, int w, int h, int color) {}
    public void horizontalLine(int x0, int x1, int y, int color) {}
    public void verticalLine(int x, int y0, int y1, int color) {}
    /**
     * Clipping is not applied, so texts outside the scissor area are still recorded.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}

    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {}
    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h, int rw, int rh, int texW, int texH) {}
    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h, int rw, int rh, int texW, int texH, int color) {}

    public void item(ItemStack stack, int x, int y) {}
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void skin(Model model, Identifier tex, float scale, float pitch, float yaw, float pivotY, int x0, int y0, int x1, int y1) {}
}
