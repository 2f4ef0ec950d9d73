// Stand-in for Minecraft's net.minecraft.client.Screenshot (host stub, not the real class).
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

/** Nothing is drawn, so a screenshot is a blank PNG of the target's size in <dir>/screenshots/. */
public final class Screenshot {
    private Screenshot() {}

    public static void grab(File dir, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        try {
            File out = new File(new File(dir, "screenshots"), name);
            out.getParentFile().mkdirs();
            int w = Math.max(1, target.width / Math.max(1, downscale)), h = Math.max(1, target.height / Math.max(1, downscale));
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
            // The message is a plain literal, where the real one is translatable with a file link,
            // and the file is written synchronously here.
            callback.accept(Component.literal("Saved screenshot as " + out.getName()));
        } catch (Exception e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
