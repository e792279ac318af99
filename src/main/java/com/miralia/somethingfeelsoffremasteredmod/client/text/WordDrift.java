package com.miralia.somethingfeelsoffremasteredmod.client.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * Whole-word edits built on {@link ComponentRewriter#rewrite}, so a word is only ever changed
 * inside plain text pieces while the message's styles and events are kept.
 */
final class WordDrift { private WordDrift() {}

    /**
     * SWAP exchanges two adjacent inner letters; VOCABULARY replaces a word with a same-length one
     * from the list.
     */
    enum Mode { SWAP, VOCABULARY }

    /** Shortest word that can have letters swapped. */
    static final int MIN_SWAP_LENGTH = 4;
    /** Shortest word that can be replaced from the vocabulary. */
    static final int MIN_REPLACE_LENGTH = 3;

    /**
     * Runs of letters only, so digits and apostrophes split words.
     */
    static final java.util.regex.Pattern WORD = java.util.regex.Pattern.compile("\\p{L}+");
    /**
     * Lookarounds match only a standalone word, not "myself" or "Amy"; mixed case like "mY" is not
     * matched.
     */
    static final java.util.regex.Pattern MY = java.util.regex.Pattern.compile("(?<!\\p{L})(my|My|MY)(?!\\p{L})");

    /**
     * Drifts one eligible word (chosen at random) in {@code message}, falling back to a swap when
     * the vocabulary fits no word. Returns the rewritten message, or null when nothing changed.
     * {@code flatten} rewrites the message as one flattened piece first.
     */
    static Component driftOneWord(Component message, Mode mode, List<String> vocabulary,
                                  RandomSource random, boolean flatten) {
        Component source = flatten ? ComponentRewriter.flatten(message) : message;
        Mode used = mode;
        int count = count(source, used, vocabulary);
        // A vocabulary with no same-length fit falls back to swapping rather than giving up.
        if (count == 0 && used == Mode.VOCABULARY) {
            used = Mode.SWAP;
            count = count(source, used, vocabulary);
        }
        if (count == 0) return null;

        // count() and the rewrite below must apply the same tests in the same order, or index
        // never reaches target.
        int target = random.nextInt(count);
        Mode finalMode = used;
        // Arrays let the lambda update these values.
        int[] index = {0};
        boolean[] changed = {false};
        Component out = ComponentRewriter.rewrite(source, text -> {
            if (!pieceEligible(text)) return text;
            java.util.regex.Matcher m = WORD.matcher(text);
            StringBuilder sb = new StringBuilder();
            int last = 0;
            while (m.find()) {
                String word = m.group();
                if (!eligible(word, finalMode, vocabulary) || !plainWord(text, m.start(), m.end())) continue;
                // Every eligible word advances the index, so only the target word is changed and
                // every other match is skipped.
                if (index[0]++ != target) continue;
                String drifted = finalMode == Mode.SWAP
                        ? swap(word, random)
                        : replace(word, vocabulary, random);
                // If the target yields no change, the message stays as it was and null is
                // returned.
                if (drifted == null || drifted.equals(word)) continue;
                sb.append(text, last, m.start()).append(drifted);
                last = m.end();
                changed[0] = true;
            }
            // A piece with no change is returned as the same string.
            if (last == 0 && sb.length() == 0) return text;
            return sb.append(text.substring(last)).toString();
        });
        return changed[0] ? out : null;
    }

    /**
     * Turns a standalone "my" into "our", keeping its case.
     * Null when this message has no "my" that could be changed.
     */
    static Component ourMessage(Component message, boolean flatten) {
        Component source = flatten ? ComponentRewriter.flatten(message) : message;
        boolean[] changed = {false};
        Component out = ComponentRewriter.rewrite(source, text -> {
            if (!pieceEligible(text)) return text;
            String result = our(text);
            if (!result.equals(text)) changed[0] = true;
            return result;
        });
        return changed[0] ? out : null;
    }

    private static int count(Component message, Mode mode, List<String> vocabulary) {
        int[] count = {0};
        // The rewrite is used only to visit the pieces; its result is discarded.
        ComponentRewriter.rewrite(message, text -> {
            if (pieceEligible(text)) {
                java.util.regex.Matcher m = WORD.matcher(text);
                while (m.find()) {
                    if (eligible(m.group(), mode, vocabulary) && plainWord(text, m.start(), m.end())) {
                        count[0]++;
                    }
                }
            }
            return text;
        });
        return count[0];
    }

    /**
     * Pieces that are never rewritten: blank ones, slash commands and anything holding a URL.
     */
    static boolean pieceEligible(String text) {
        // Blank and slash checks use the trimmed text, while URL checks look at the whole piece.
        String trimmed = text.trim();
        return !trimmed.isEmpty()
                && !trimmed.startsWith("/")
                && !text.contains("://")
                && !text.contains("www.");
    }

    /**
     * A word is only touched when its whole whitespace-delimited token holds none of the
     * characters that mark paths, ids, mentions, markup or numbers (slashes, backslashes,
     * at-signs, hashes, underscores, colons, equals signs, brackets, angle brackets, digits,
     * or a dot between letters or digits).
     */
    static boolean plainWord(String text, int start, int end) {
        // Widens the match to its whole whitespace-delimited token. For example, "foo.bar" and
        // "x_1" are rejected, but "end." passes.
        int from = start;
        while (from > 0 && !Character.isWhitespace(text.charAt(from - 1))) from--;
        int to = end;
        while (to < text.length() && !Character.isWhitespace(text.charAt(to))) to++;
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            if (c == '/' || c == '\\' || c == '@' || c == '#' || c == '_' || c == ':'
                    || c == '=' || c == '<' || c == '>' || c == '[' || c == ']' || Character.isDigit(c)) {
                return false;
            }
            // A dot between letters or digits marks an id or a number; a sentence-ending dot is fine.
            if (c == '.' && i > from && i + 1 < to
                    && Character.isLetterOrDigit(text.charAt(i - 1))
                    && Character.isLetterOrDigit(text.charAt(i + 1))) {
                return false;
            }
        }
        return true;
    }

    static boolean eligible(String word, Mode mode, List<String> vocabulary) {
        return mode == Mode.SWAP
                ? swapIndices(word).size() > 0
                : !sameLength(word, vocabulary).isEmpty();
    }

    /** Adjacent-letter swaps that keep the first and last letter, skipping pairs of the same letter. */
    static List<Integer> swapIndices(String word) {
        List<Integer> out = new ArrayList<>();
        if (word.length() < MIN_SWAP_LENGTH) return out;
        // Index 1 up to length-3 keeps the first and last letter. "word" allows only i=1, giving
        // "wrod".
        for (int i = 1; i + 2 < word.length(); i++) {
            // Swapping equal letters, compared without case, would leave the word unchanged.
            if (Character.toLowerCase(word.charAt(i)) == Character.toLowerCase(word.charAt(i + 1))) continue;
            out.add(i);
        }
        return out;
    }

    static String swap(String word, RandomSource random) {
        List<Integer> indices = swapIndices(word);
        if (indices.isEmpty()) return null;
        int i = indices.get(random.nextInt(indices.size()));
        char[] chars = word.toCharArray();
        char a = chars[i];
        chars[i] = chars[i + 1];
        chars[i + 1] = a;
        return new String(chars);
    }

    static List<String> sameLength(String word, List<String> vocabulary) {
        List<String> out = new ArrayList<>();
        if (word.length() < MIN_REPLACE_LENGTH) return out;
        for (String candidate : vocabulary) {
            // Candidates must have the same length, differ when case is ignored, and consist only
            // of letters.
            if (candidate.length() == word.length()
                    && !candidate.equalsIgnoreCase(word)
                    && isLetters(candidate)) {
                out.add(candidate);
            }
        }
        return out;
    }

    static String replace(String word, List<String> vocabulary, RandomSource random) {
        List<String> options = sameLength(word, vocabulary);
        if (options.isEmpty()) return null;
        return matchCase(options.get(random.nextInt(options.size())), word);
    }

    static String our(String text) {
        java.util.regex.Matcher m = MY.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String found = m.group(1);
            String replacement;
            // A "my" inside a token such as "my_file" stays as it is.
            if (!plainWord(text, m.start(1), m.end(1))) {
                replacement = found;
            } else if (found.equals("MY")) {
                replacement = "OUR";
            } else if (found.equals("My")) {
                replacement = "Our";
            } else {
                replacement = "our";
            }
            // Replacements hold no $ or \, so appendReplacement inserts them as written.
            m.appendReplacement(sb, replacement);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String matchCase(String word, String like) {
        String lower = word.toLowerCase(Locale.ROOT);
        // A template of more than one letter that is all capitals gives an all-caps result ("CAT"
        // turns a word into "DOG"). A leading capital gives "Dog", and anything else gives
        // lowercase.
        if (like.length() > 1 && like.equals(like.toUpperCase(Locale.ROOT))) {
            return lower.toUpperCase(Locale.ROOT);
        }
        if (!like.isEmpty() && Character.isUpperCase(like.charAt(0))) {
            return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
        }
        return lower;
    }

    private static boolean isLetters(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isLetter(s.charAt(i))) return false;
        }
        return true;
    }
}
