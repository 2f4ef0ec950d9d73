// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (host stub, not the real class).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the command tree, reads command lines against it and runs the command they reach. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a top-level literal; one already registered under the same name takes the new children. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        // Returns the node now in the tree, which after a merge is the older one; Brigadier
        // returns the newly built node instead.
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + parse.getInput());
        // Runs just the one command reached, unlike Brigadier, which also follows redirects and
        // forks and reports results to a result consumer.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return walk(root, input, 0, source, new LinkedHashMap<>());
    }

    /**
     * Reads the input from {@code cursor} on, below {@code node}. A literal matching the next word is tried alone;
     * otherwise each argument child is tried in order, and the first one that reads the rest of the line wins.
     * A failed attempt reports the error that got furthest.
     */
    private ParseResults<S> walk(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> args) {
        if (cursor == input.length()) return new ParseResults<>(input, source, node, args, null);
        if (node != root) {
            if (input.charAt(cursor) != ' ')
                return fail(input, source, node, args, "Expected whitespace to end one argument, but found trailing data", cursor);
            cursor++;
        }
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> lit && lit.canUse(source) && lit.matches(at(input, cursor)))
                candidates.add(child);
        }
        if (candidates.isEmpty()) {
            for (CommandNode<S> child : node.getChildren())
                if (child instanceof ArgumentCommandNode<S, ?> && child.canUse(source)) candidates.add(child);
        }
        if (candidates.isEmpty())
            return fail(input, source, node, args, node == root ? "Unknown or incomplete command" : "Incorrect argument for command", cursor);
        ParseResults<S> best = null;
        int bestAt = -1;
        for (CommandNode<S> child : candidates) {
            StringReader reader = at(input, cursor);
            ParseResults<S> result;
            int reached;
            try {
                Object value = child.parse(reader);
                if (reader.getCursor() == cursor) throw reader.error("Expected " + child.getName());
                Map<String, Object> next = new LinkedHashMap<>(args);
                if (child instanceof ArgumentCommandNode) next.put(child.getName(), value);
                result = walk(child, input, reader.getCursor(), source, next);
                if (result.getError() == null) return result;
                reached = reader.getCursor() + 1;
            } catch (CommandSyntaxException e) {
                result = new ParseResults<>(input, source, node, args, e);
                reached = reader.getCursor();
            }
            if (reached > bestAt) {
                best = result;
                bestAt = reached;
            }
        }
        return best;
    }

    private static StringReader at(String input, int cursor) {
        StringReader reader = new StringReader(input);
        reader.setCursor(cursor);
        return reader;
    }

    private ParseResults<S> fail(String input, S source, CommandNode<S> node, Map<String, Object> args, String message, int cursor) {
        return new ParseResults<>(input, source, node, args, at(input, cursor).error(message));
    }

}
