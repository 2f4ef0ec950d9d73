// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (host stub, not the real class).
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command: server, level, position, entity (null for the console), permission level.
 * Feedback goes to the entity if it is a player (its chat) or to the server log otherwise, and is
 * also kept in {@link #output} ("ok: …" / "fail: …"), shared by the copies made with with*().
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final boolean silent;
    public final List<String> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
            int permissionLevel, String textName) {
        this(server, level, position, entity, permissionLevel, textName, false, Collections.synchronizedList(new ArrayList<>()));
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
            int permissionLevel, String textName, boolean silent, List<String> output) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.silent = silent;
        this.output = output;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, entity, permissionLevel, textName, true, output);
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Ignores broadcastToAdmins, where Minecraft's class also relays the message to operators when
     * it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (silent) return;
        Component msg = message.get();
        output.add("ok: " + msg.getString());
        deliver(msg);
    }

    public void sendFailure(Component message) {
        if (silent) return;
        output.add("fail: " + message.getString());
        deliver(message);
    }

    public void sendSystemMessage(Component message) {
        output.add("msg: " + message.getString());
        deliver(message);
    }

    private void deliver(Component msg) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(msg);
        else if (entity == null) server.log.add("[" + textName + "] " + msg.getString());
    }
}
