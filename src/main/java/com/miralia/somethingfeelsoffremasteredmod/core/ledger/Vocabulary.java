package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One word counter for everything a player writes.
 *
 * <p>Signs, chat, books and names all feed the same table in the ledger,
 * each with its own weight. Stop words are never counted: without them the
 * top of the table would be "the", "and", "not".
 */
public final class Vocabulary {

    /** Per-word weights by source. */
    public static final int WEIGHT_CHAT = 1;
    public static final int WEIGHT_BOOK = 1;
    public static final int WEIGHT_SIGN = 2;
    public static final int WEIGHT_NAME = 3;

    private static final int MIN_LENGTH = 3;
    /**
     * Bounds apply to the lowercased word: 3 to 16 characters inclusive.
     */
    private static final int MAX_LENGTH = 16;
    /** One utterance must not be able to drown the table. */
    private static final int MAX_WORDS_PER_TEXT = 24;

    private Vocabulary() {}

    /** Words never worth counting. Set.copyOf tolerates the duplicate entries in the list. */
    private static final Set<String> STOP = Set.copyOf(List.of(
            "the", "and", "for", "are", "but", "not", "you", "all", "any",
            "can", "had", "her", "was", "one", "our", "out", "has", "him",
            "his", "how", "its", "may", "new", "now", "old", "see", "two",
            "way", "who", "did", "get", "got", "let", "say", "she", "too",
            "use", "yes", "yeah", "lol", "this", "that", "with", "have",
            "from", "they", "will", "would", "there", "their", "what",
            "about", "which", "when", "make", "like", "just", "into",
            "than", "then", "them", "some", "could", "also", "been", "were",
            "your", "more", "very", "much", "here", "want", "does", "dont",
            "don't", "i'm", "it's", "im", "its", "thats", "that's", "okay",
            "gonna", "wanna", "haha", "hmm", "idk", "should", "because",
            "these", "those", "where", "being", "only", "even", "over",
            "such", "each", "other"));

    /** Split text into countable words. Letters (any script) and interior
     *  apostrophes only. */
    public static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;

        StringBuilder current = new StringBuilder();
        // One extra loop pass (<= on purpose): it reads as a space and flushes
        // the trailing word.
        for (int i = 0; i <= text.length() && out.size() < MAX_WORDS_PER_TEXT; i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            // An apostrophe is kept only between letters. "don't" stays whole, while "cats'"
            // becomes "cats".
            boolean inner = c == '\'' && current.length() > 0
                    && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1));
            // Character.isLetter on a single char does not treat surrogate pairs as letters, so
            // letters outside the Basic Multilingual Plane split words.
            if (Character.isLetter(c) || inner) {
                current.append(c);
            } else if (current.length() > 0) {
                // Locale.ROOT keeps lowercasing independent of the server's default locale.
                String word = current.toString().toLowerCase(Locale.ROOT);
                current.setLength(0);
                if (word.length() >= MIN_LENGTH && word.length() <= MAX_LENGTH
                        && !STOP.contains(word)) {
                    // Example: "The old Tower is here" yields only "tower". "the", "old" and
                    // "here" are stop words, and "is" is too short.
                    out.add(word);
                }
            }
        }
        return out;
    }

    /** Feed one utterance. */
    public static void feed(Ledger ledger, String text, int weight) {
        for (String word : words(text)) {
            ledger.words().countWord(word, weight);
        }
    }

    /** Feed every line. */
    public static void feedAll(Ledger ledger, List<String> lines, int weight) {
        for (String line : lines) feed(ledger, line, weight);
    }

    /** The first of the player's top eight words that is not {@code except}
     *  (ignoring case); empty if nothing qualifies. */
    public static String favourite(Ledger ledger, String except) {
        // Only the top eight are checked. If all eight equal except, ignoring case, the result is
        // "".
        for (String word : ledger.words().topWords(8)) {
            if (!word.equalsIgnoreCase(except)) return word;
        }
        return "";
    }
}
