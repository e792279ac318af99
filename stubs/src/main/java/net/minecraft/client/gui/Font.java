// Stand-in for Minecraft's Font: every character is 6 px wide, lines are 9 px high; wraps text by width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures every character as 6 px, including formatting codes, unlike Minecraft's Font, whose
 * widths come from per-glyph font data; wrapping breaks at the last space within the width, else
 * mid-word, and the wrapped lines lose the text's styles.
 */
public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter();

    public int width(String text) { return text.length() * 6; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(plain(text)); }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), maxWidth)) out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return out;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / 6)));
    }

    public StringSplitter getSplitter() { return splitter; }

    /** The plain text of a character sequence. */
    public static String plain(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    public static class StringSplitter {
        public List<String> wrap(String text, int maxWidth) {
            int per = Math.max(1, maxWidth / 6);
            List<String> out = new ArrayList<>();
            for (String para : text.split("\n", -1)) {
                String rest = para;
                while (rest.length() > per) {
                    int cut = rest.lastIndexOf(' ', per);
                    if (cut <= 0) cut = per;
                    out.add(rest.substring(0, cut));
                    rest = rest.substring(cut).stripLeading();
                }
                out.add(rest);
            }
            return out;
        }

        public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
            List<FormattedText> out = new ArrayList<>();
            for (String s : wrap(text.getString(), maxWidth)) out.add(Component.literal(s));
            return out;
        }

        public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
            return splitLines(Component.literal(text), maxWidth, style);
        }

        public float stringWidth(String text) { return text.length() * 6; }
    }
}
