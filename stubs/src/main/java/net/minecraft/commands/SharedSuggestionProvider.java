// Stand-in for Minecraft's SharedSuggestionProvider: suggests the given words that match what was typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> strings, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String s : strings) if (matchesSubStr(remaining, s.toLowerCase(Locale.ROOT))) builder.suggest(s);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> strings, SuggestionsBuilder builder) {
        return suggest(strings::iterator, builder);
    }

    /** Whether the input starts the text, or starts a part of it after '_', '.', '/' or ':'. */
    static boolean matchesSubStr(String input, String text) {
        for (int i = 0; !text.startsWith(input, i); i++) {
            i = indexOfSeparator(text, i);
            if (i < 0) return false;
        }
        return true;
    }

    private static int indexOfSeparator(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_' || c == '.' || c == '/' || c == ':') return i;
        }
        return -1;
    }
}
