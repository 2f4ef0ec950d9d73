// Stand-in for Minecraft's net.minecraft.commands.Commands (host stub, not the real class).
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.network.chat.Component;

/**
 * The server's command dispatcher. performPrefixedCommand runs a line through it when the first word
 * is a registered (mod) command; anything else is a vanilla command, which the stand-in does not
 * run: its text is appended to {@link #vanillaLog} for the launcher to print.
 */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final List<String> vanillaLog = Collections.synchronizedList(new ArrayList<>());

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        String name = line.split(" ", 2)[0];
        if (dispatcher.getRoot().getChild(name) == null) {
            vanillaLog.add(line);
            return;
        }
        try {
            dispatcher.execute(line, source);
        } catch (Exception e) {
            // Any exception becomes a failure carrying only its message, whereas Minecraft reports
            // a syntax error with the failing input and other exceptions as a general command
            // failure.
            source.sendFailure(Component.literal(String.valueOf(e.getMessage())));
        }
    }
}
