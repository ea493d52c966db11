// Stand-in for Brigadier's SuggestionsBuilder: only collects the offered texts.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final List<String> texts = new ArrayList<>();

    /** Brigadier's shape: the typed line and where the argument starts (unused here). */
    public SuggestionsBuilder(String input, int start) {
    }

    public SuggestionsBuilder suggest(String text) {
        texts.add(text);
        return this;
    }

    public SuggestionsBuilder suggest(String text, Message tooltip) {
        texts.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(texts));
    }
}
