package com.miralia.somethingfeelsoffremasteredmod.client.meta;

/**
 * Text made safe for a native notification popup. The desktop notifier hands title and text to a
 * shell or script, where a quote would end the string, so every quote-like character becomes a
 * prime of the same weight: single quotes and the backtick become U+2032, double quotes and
 * guillemets U+2033. The length never changes.
 *
 * <p>Plain Java only, so it also loads on a dedicated server (the game tests use it there).
 */
public final class NotifyText {

    private static final char PRIME = '\u2032';
    private static final char DOUBLE_PRIME = '\u2033';

    private NotifyText() {}

    /** The text with every quote-like character replaced; null reads as "". */
    public static String sanitize(String text) {
        if (text == null) return "";
        char[] out = text.toCharArray();
        for (int i = 0; i < out.length; i++) {
            if (isQuote(out[i])) out[i] = isDouble(out[i]) ? DOUBLE_PRIME : PRIME;
        }
        return new String(out);
    }

    /** ASCII quotes, the backtick, the typographic single and double quotes and the guillemets. */
    public static boolean isQuote(char c) {
        return isDouble(c) || switch (c) {
            // ' ` ‘ ’ ‚ ‛ ‹ ›
            case '\'', '`', '\u2018', '\u2019', '\u201A', '\u201B', '\u2039', '\u203A' -> true;
            default -> false;
        };
    }

    private static boolean isDouble(char c) {
        return switch (c) {
            // " “ ” „ ‟ « »
            case '"', '\u201C', '\u201D', '\u201E', '\u201F', '\u00AB', '\u00BB' -> true;
            default -> false;
        };
    }
}
