// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode (host stub, not the real class).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    /** True when the literal stands at the cursor as a whole word. */
    public boolean matches(StringReader reader) {
        String s = reader.getString();
        int end = reader.getCursor() + literal.length();
        return s.startsWith(literal, reader.getCursor()) && (end == s.length() || s.charAt(end) == ' ');
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (!matches(reader)) throw reader.error("Expected literal " + literal);
        reader.setCursor(reader.getCursor() + literal.length());
        return literal;
    }
}
