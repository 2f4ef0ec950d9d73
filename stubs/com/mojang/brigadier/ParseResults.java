// Stand-in for Brigadier's com.mojang.brigadier.ParseResults (host stub, not the real class).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

/** How far a command line was understood: the node reached, the argument values, or the error that stopped it. */
public class ParseResults<S> {
    private final String input;
    private final S source;
    private final CommandNode<S> node;
    private final Map<String, Object> arguments;
    private final CommandSyntaxException error;

    public ParseResults(String input, S source, CommandNode<S> node, Map<String, Object> arguments,
                        CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.node = node;
        this.arguments = arguments;
        this.error = error;
    }

    public String getInput() {
        return input;
    }

    public S getSource() {
        return source;
    }

    /** The last node matched. */
    public CommandNode<S> getNode() {
        return node;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    /** Null when the whole line was read. */
    public CommandSyntaxException getError() {
        return error;
    }

    /**
     * Builds a CommandContext straight away, unlike Brigadier, whose getContext returns a
     * CommandContextBuilder.
     */
    public CommandContext<S> getContext() {
        return new CommandContext<>(source, input, arguments, node.getCommand());
    }
}
