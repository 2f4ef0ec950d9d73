// Stand-in for Minecraft's net.minecraft.world.BossEvent (host stub, not the real class).
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }

    private final UUID id;
    protected Component name;
    protected BossBarColor color;

    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public UUID getId() { return id; }
    public Component getName() { return name; }
    public void setName(Component name) { this.name = name; }
    /**
     * Progress, overlay and darken-screen are dropped here, while the game's BossEvent stores
     * them.
     */
    public void setProgress(float progress) {}
    public BossBarColor getColor() { return color; }
    public BossEvent setDarkenScreen(boolean darken) { return this; }
}
