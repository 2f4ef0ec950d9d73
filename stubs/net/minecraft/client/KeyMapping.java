// Stand-in for Minecraft's net.minecraft.client.KeyMapping (host stub, not the real class).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key binding; press() stands for the player pressing it (one click, held until release()). */
public class KeyMapping {
    /** Every mapping ever created, vanilla and the mod's. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    public record Category(Identifier id) {
        public static final List<Category> CATEGORIES = new ArrayList<>();
        public static final Category MOVEMENT = register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category GAMEPLAY = register(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));
        public static final Category MISC = register(Identifier.fromNamespaceAndPath("minecraft", "misc"));

        public static Category register(Identifier id) {
            Category c = new Category(id);
            CATEGORIES.add(c);
            return c;
        }
    }

    private final String name;
    private final int defaultKey;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
        ALL.add(this);
    }

    public String getName() { return name; }

    public static KeyMapping byName(String name) {
        for (KeyMapping k : ALL) if (k.name.equals(name)) return k;
        return null;
    }

    /**
     * The real class has no such methods; it takes presses through its static click and set.
     */
    public void press() { down = true; clickCount++; }
    public void release() { down = false; }

    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /**
     * This compares against defaultKey only, while the real mapping matches its current, possibly
     * rebound, key.
     */
    public boolean matches(KeyEvent e) { return e.key() == defaultKey; }

    /** The key's name as shown in controls, e.g. "R", "F6", "Backspace". */
    public Component getTranslatedKeyMessage() { return Component.literal(keyName(defaultKey)); }

    /**
     * These are fixed English labels for the default key, not the translated name of the bound key
     * that the real mapping shows.
     */
    static String keyName(int key) {
        if (key >= 65 && key <= 90 || key >= 48 && key <= 57) return String.valueOf((char) key);
        if (key >= 290 && key <= 314) return "F" + (key - 289);
        return switch (key) {
            case 32 -> "Space";
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 259 -> "Backspace";
            case 340 -> "Left Shift";
            case 341 -> "Left Control";
            case 342 -> "Left Alt";
            default -> "Key " + key;
        };
    }
}
