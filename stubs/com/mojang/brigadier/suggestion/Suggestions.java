// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (host stub, not the real class).
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the word being typed. */
public class Suggestions {
    /**
     * Plain strings, not Brigadier's Suggestion objects with ranges.
     */
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}
