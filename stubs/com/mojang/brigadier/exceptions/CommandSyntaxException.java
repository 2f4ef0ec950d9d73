// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (host stub, not the real class).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        // No stack trace is filled in here; Brigadier fills one in by default.
        super(message, null, false, false);
    }
}
