// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext (host stub, not the real class).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

/** One parsed command line: who runs it, the argument values by name, and the command to run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // A primitive class such as int.class always fails here; Brigadier maps it to its wrapper
        // first.
        if (!type.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + type.getSimpleName());
        return type.cast(value);
    }
}
