// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler (host stub, not the real class).
package net.minecraft.client;

/** Holds the clipboard text in memory. */
public class KeyboardHandler {
    public String clipboard = "";

    /**
     * This never touches the system clipboard, unlike the real one.
     */
    public void setClipboard(String text) { clipboard = text; }
}
