// Stand-in for Minecraft's TranslatableContents: a translation key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key; this.fallback = fallback; this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /** Splits the translated pattern into literal runs and argument components (%s, %n$s, %%). */
    private List<Object> decompose() {
        Language lang = Language.getInstance();
        String pattern = fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
        List<Object> parts = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int next = 0;
        try {
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                if (c != '%') { run.append(c); continue; }
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                int index;
                if (j > i + 1 && j < pattern.length() && pattern.charAt(j) == '$') {
                    index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    j++;
                } else {
                    j = i + 1;
                    index = -1;
                }
                if (j >= pattern.length()) throw new IllegalArgumentException("unfinished format");
                char type = pattern.charAt(j);
                if (type == '%' && index < 0) { run.append('%'); i = j; continue; }
                if (type != 's') throw new IllegalArgumentException("unsupported format " + type);
                if (index < 0) index = next++;
                if (run.length() > 0) { parts.add(run.toString()); run.setLength(0); }
                if (index < 0 || index >= args.length) throw new IllegalArgumentException("missing argument " + index);
                parts.add(args[index]);
                i = j;
            }
        } catch (IllegalArgumentException e) {
            return List.of(pattern);
        }
        if (run.length() > 0) parts.add(run.toString());
        return parts;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        // This stub looks up and splits the pattern again on every visit. The game caches the
        // split parts until the language instance changes.
        for (Object part : decompose()) {
            Optional<T> r = part instanceof Component c ? c.visit(consumer, style)
                    : consumer.accept(style, part instanceof String s ? s : String.valueOf(part));
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (Object part : decompose()) {
            Optional<T> r = part instanceof Component c ? c.visit(consumer) : consumer.accept(String.valueOf(part));
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
