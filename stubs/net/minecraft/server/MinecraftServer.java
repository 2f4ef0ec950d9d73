// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (host stub, not the real class).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The in-process server: player list, three levels, command dispatcher, scoreboard, a task queue
 * (execute) drained at the start of each tick, and a console log of what the server itself was told.
 * It fires the server-side Fabric events: command registration and SERVER_STARTED in start(),
 * SERVER_STOPPING in stop(), END_SERVER_TICK after each tick, and the join events in
 * startConfiguration()/placeNewPlayer(); disconnect events come from the connections.
 */
public class MinecraftServer {
    private final Path gameDir;
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private int tickCount;
    private long averageTickNanos;
    /** Console lines: command feedback to the server source, broadcasts. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir;
        // This server always has exactly these three levels; the game's server makes one level per
        // dimension in its registry.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END))
            levels.put(key, new ServerLevel(this, key));
    }

    /** Builds the command tree (mods add theirs through CommandRegistrationCallback), then SERVER_STARTED. */
    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext(),
                Commands.CommandSelection.INTEGRATED);
        // Fabric also fires SERVER_STARTING before the server starts and SERVER_STOPPED after it
        // shuts down; neither is fired here.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** SERVER_STOPPING, then every player is disconnected. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer p : playerList.getPlayers()) p.connection.disconnect(Component.literal("Server closed"));
    }

    /**
     * Configuration phase of a joining player: BEFORE_CONFIGURE, then CONFIGURE. A mod that refuses the
     * player disconnects the returned handler (isConnected() is then false).
     */
    public ServerConfigurationPacketListenerImpl startConfiguration(GameProfile profile) {
        ServerConfigurationPacketListenerImpl h = new ServerConfigurationPacketListenerImpl(this, profile);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(h, this);
        if (h.isConnected()) ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(h, this);
        return h;
    }

    /**
     * Ends configuration and brings the player into the overworld: player list (ServerPlayerEvents.JOIN),
     * then the play connection (ServerPlayConnectionEvents.JOIN). Null if the connection was closed.
     */
    public ServerPlayer placeNewPlayer(ServerConfigurationPacketListenerImpl config) {
        if (!config.isConnected()) return null;
        ServerPlayer p = new ServerPlayer(this, overworld(), config.getOwner());
        playerList.placeNewPlayer(p);
        ServerPlayerEvents.JOIN.invoker().onJoin(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, payload -> ServerPlayNetworking.send(p, payload), this);
        return p;
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public int getTickCount() { return tickCount; }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public long getAverageTickTimeNanos() { return averageTickNanos; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel ow = overworld();
        // This source sits at the origin; the game's server command source sits at the world
        // spawn.
        return new CommandSourceStack(this, ow, Vec3.ZERO, null, PermissionLevel.OWNERS.id(), "Server");
    }

    /** Op level from the op list, or ALL for a non-op. */
    public LevelBasedPermissionSet getProfilePermissions(NameAndId profile) {
        return LevelBasedPermissionSet.forLevel(PermissionLevel.byId(playerList.getOpLevel(profile.id())));
    }

    /** Queues a task for the server thread; it runs at the start of the next tick (or runTasks()). */
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** One server tick: queued tasks, then every level (game time and entities). */
    public void tickServer() {
        long start = System.nanoTime();
        runTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        long took = System.nanoTime() - start;
        // This is an exponential average: each tick weighs 1/100 and the first tick is taken
        // whole. The game's server averages its last 100 tick times.
        averageTickNanos = averageTickNanos == 0 ? took : (averageTickNanos * 99 + took) / 100;
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
