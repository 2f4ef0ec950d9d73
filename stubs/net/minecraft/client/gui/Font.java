// Stand-in for Minecraft's net.minecraft.client.gui.Font (host stub, not the real class).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Fixed-width font: 6 px per character (4 for narrow ones), so layouts get real sizes. */
public class Font {
    public final int lineHeight = 9;

    /**
     * This counts every code point, including formatting codes that the real font skips.
     */
    public int width(String s) {
        if (s == null) return 0;
        int w = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            w += " .,:;'!|il".indexOf(cp) >= 0 ? 4 : 6;
        }
        return w;
    }

    public int width(Component c) { return c == null ? 0 : width(c.getString()); }
    public int width(FormattedCharSequence s) { return width(plain(s)); }

    /** Greedy word wrap to maxWidth; a single over-long word is cut by characters. */
    public List<String> splitText(String s, int maxWidth) {
        List<String> out = new ArrayList<>();
        for (String para : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (width(next) <= maxWidth || line.isEmpty() && width(word) <= maxWidth) { line.setLength(0); line.append(next); continue; }
                if (!line.isEmpty()) { out.add(line.toString()); line.setLength(0); }
                while (width(word) > maxWidth && word.length() > 1) {
                    int n = 1;
                    while (n < word.length() && width(word.substring(0, n + 1)) <= maxWidth) n++;
                    out.add(word.substring(0, n));
                    word = word.substring(n);
                }
                line.append(word);
            }
            out.add(line.toString());
        }
        return out;
    }

    public List<FormattedCharSequence> split(Component c, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Styles are dropped, so each line is plain text.
        for (String line : splitText(c.getString(), maxWidth)) out.add(FormattedCharSequence.of(line));
        return out;
    }

    static String plain(FormattedCharSequence s) {
        return s == null ? "" : s.text();
    }
}
