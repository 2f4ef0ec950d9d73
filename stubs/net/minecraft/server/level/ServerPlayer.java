// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (host stub, not the real class).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * A connected player on the server. What the host would show it is recorded here for the launcher:
 * {@link #messages} (chat lines), {@link #actionBar}, {@link #sounds}, {@link #particles} and
 * {@link #events} (boss bars, permission resends, entity events); packets are in connection.sent.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private GameType gameMode = GameType.SURVIVAL;
    private Input lastClientInput = Input.EMPTY;
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    public final List<String> actionBar = Collections.synchronizedList(new ArrayList<>());
    public final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    public final List<String> particles = Collections.synchronizedList(new ArrayList<>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        new ServerGamePacketListenerImpl(server, this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }
    public ServerStatsCounter getStats() { return stats; }

    public GameType gameMode() { return gameMode; }

    /** Switches game mode and the abilities that go with it; false if it was already that mode. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        Abilities a = getAbilities();
        a.instabuild = mode == GameType.CREATIVE;
        a.invulnerable = a.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        // Spectator mode leaves flying as it was; the game's ability update sets flying to true
        // for spectators.
        if (!a.mayfly) a.flying = false;
        a.mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        events.add("game mode " + mode.getName());
        return true;
    }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public void onUpdateAbilities() { events.add("abilities updated"); }

    public Input getLastClientInput() { return lastClientInput; }
    public void setLastClientInput(Input input) { this.lastClientInput = input; }

    public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        // Only the plain text is kept, so the component's styling and click events are dropped;
        // the game's server sends the whole component.
        if (overlay) actionBar.add(message.getString());
        else messages.add(message.getString());
    }

    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    public CommandSourceStack createCommandSourceStack() {
        int perm = server.getProfilePermissions(new NameAndId(getGameProfile())).level().id();
        return new CommandSourceStack(server, level(), position(), this, perm, getGameProfile().name());
    }
}
