package com.miralia.somethingfeelsoffremasteredmod.understudy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Produces a deterministic one-character misspelling of a name: a look-alike
 * glyph where one exists, otherwise a case flip or a punctuation swap.
 */
public final class NameTypos {

    private NameTypos() {}

    /** Look-alike substitutions, strongest first. */
    private static final char[][] LOOK_ALIKES = {
            {'O', '0'}, {'0', 'O'}, {'o', '0'},
            {'l', 'I'}, {'I', 'l'}, {'1', 'l'}, {'i', 'l'},
            {'S', '5'}, {'5', 'S'}, {'s', '5'},
            {'Z', '2'}, {'2', 'Z'}, {'z', '2'},
            {'B', '8'}, {'8', 'B'},
            {'E', '3'}, {'3', 'E'}, {'e', '3'},
            {'A', '4'}, {'4', 'A'}, {'a', '4'},
            {'G', '6'}, {'6', 'G'}, {'g', '9'}, {'9', 'g'},
            {'T', '7'}, {'7', 'T'}, {'t', '7'},
            {'m', 'n'}, {'n', 'm'},
            {'u', 'v'}, {'v', 'u'},
            {'_', '-'}
    };

    private record Candidate(int index, char replacement, int strength) {}

    /**
     * A one-substitution spelling for {@code name}, or {@code name} unchanged when
     * it is empty ("" when null). The seed is derived from the name, so the same
     * name always gets the same typo.
     */
    public static String typo(String name) {
        // A null name gives "". An empty name comes back unchanged.
        if (name == null || name.isEmpty()) return name == null ? "" : name;
        return typo(name, seedOf(name));
    }

    /** The typo for {@code name} with the seed supplied. */
    public static String typo(String name, long seed) {
        if (name == null || name.isEmpty()) return name == null ? "" : name;
        List<Candidate> candidates = candidates(name);
        char[] chars = name.toCharArray();

        if (!candidates.isEmpty()) {
            // If any of the first ten look-alikes apply, pick only among those.
            int best = Integer.MAX_VALUE;
            for (Candidate c : candidates) best = Math.min(best, c.strength);
            // The first ten rows cover O, 0, o, l, I, 1, i, S, 5 and s. If any of them match,
            // weaker matches are dropped from the draw.
            int band = best < 10 ? 10 : Integer.MAX_VALUE;
            List<Candidate> pool = new ArrayList<>();
            for (Candidate c : candidates) if (c.strength < band) pool.add(c);
            // floorMod keeps the index non-negative even when mix returns a negative value.
            Candidate pick = pool.get((int) Math.floorMod(mix(seed), (long) pool.size()));
            chars[pick.index] = pick.replacement;
            return new String(chars);
        }

        // No look-alike: flip one letter's case, or with no letters at all,
        // turn one character into a period (or a period into a comma).
        List<Integer> letters = new ArrayList<>();
        for (int i = 0; i < chars.length; i++) if (Character.isLetter(chars[i])) letters.add(i);
        if (letters.isEmpty()) {
            int i = (int) Math.floorMod(mix(seed), (long) chars.length);
            // Used only when the name has no look-alike and no letter. For example, "..." becomes
            // ",..", ".,." or "..,".
            chars[i] = chars[i] == '.' ? ',' : '.';
            return new String(chars);
        }
        int i = letters.get((int) Math.floorMod(mix(seed), (long) letters.size()));
        char c = chars[i];
        chars[i] = Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c);
        return new String(chars);
    }

    /** True when {@code candidate} is a one-character substitution of {@code name}. */
    public static boolean isTypoOf(String candidate, String name) {
        // A match needs equal length and exactly one differing position. An identical string does
        // not count.
        if (candidate == null || name == null || candidate.length() != name.length()) return false;
        if (candidate.equals(name)) return false;
        int diff = 0;
        for (int i = 0; i < name.length(); i++) {
            if (candidate.charAt(i) != name.charAt(i) && ++diff > 1) return false;
        }
        return diff == 1;
    }

    private static List<Candidate> candidates(String name) {
        List<Candidate> out = new ArrayList<>();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            for (int k = 0; k < LOOK_ALIKES.length; k++) {
                if (LOOK_ALIKES[k][0] == c) {
                    out.add(new Candidate(i, LOOK_ALIKES[k][1], k));
                    break;
                }
            }
        }
        return out;
    }

    private static long seedOf(String name) {
        // The name is lowercased with Locale.ROOT, so case variants share a seed whatever the
        // default locale. The int hash widens to long before the multiply.
        return name.toLowerCase(Locale.ROOT).hashCode() * 0x9E3779B97F4A7C15L;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
