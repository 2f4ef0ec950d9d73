// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence (host stub, not the real class).
package net.minecraft.util;

/** One line of laid-out text; here it simply carries its plain string. */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence of(String text) { return () -> text; }
}
