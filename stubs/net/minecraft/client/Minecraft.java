// Stand-in for Minecraft's net.minecraft.client.Minecraft (host stub, not the real class).
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

/**
 * The client singleton. The launcher fills player, level, connection and gameMode when the local
 * player joins, and calls tick() once per client tick.
 */
public class Minecraft {
    private static Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private User user = new User("Steve");
    private ClientPacketListener connection;
    private ServerData currentServer;
    private Thread thread = Thread.currentThread();
    private boolean paused;
    /** Set by stop(); the launcher ends its loop when it sees it. */
    public boolean stopped;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Launcher only: a fresh client (and only the vanilla key mappings) for the next start in this JVM. */
    public static void reset() {
        KeyMapping.ALL.clear();
        INSTANCE = new Minecraft();
    }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    /**
     * This is always the zero tracker, so partial tick is 0, while the real client returns its
     * frame timer.
     */
    public DeltaTracker getDeltaTracker() { return DeltaTracker.ZERO; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public ServerData getCurrentServer() { return currentServer; }
    public void setCurrentServer(ServerData server) { currentServer = server; }

    /**
     * Nothing here sets paused, so it is always false.
     */
    public boolean isPaused() { return paused; }

    /** Makes the calling thread the client thread. */
    public void claimThread() { thread = Thread.currentThread(); }
    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Queues a task for the next client tick. */
    public void execute(Runnable task) {
        synchronized (tasks) { tasks.add(task); }
    }

    /** Runs the queued tasks (including ones they queue) and ticks the open screen. */
    public void tick() {
        // The real client tick also advances the level, player and input.
        runTasks();
        if (gui.screen() != null) gui.screen().tick();
    }

    /** Runs the queued tasks, including ones they queue (the client does this every frame too). */
    public void runTasks() {
        while (true) {
            Runnable r;
            synchronized (tasks) { r = tasks.poll(); }
            if (r == null) break;
            r.run();
        }
    }

    /** Applies options.guiScale (0 = auto, which is 2 here) and re-inits the open screen at the new size. */
    public void resizeGui() {
        int scale = options.guiScale().get();
        // The real client picks the largest scale that fits the window for auto.
        window.setGuiScale(scale <= 0 ? 2 : scale);
        if (gui.screen() != null) gui.screen().resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void stop() { stopped = true; }
}
