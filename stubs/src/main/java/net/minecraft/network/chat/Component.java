// Stand-in for Minecraft's Component: a chat text tree (contents, style, siblings).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        // Siblings are copied deeply here; the game's copy puts the same sibling objects into a
        // new list.
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component s : getSiblings()) {
            r = s.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component s : getSiblings()) {
            r = s.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /**
     * Parts stay in logical order and are not cached; the game reorders them through the current
     * language for bidirectional text.
     */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((style, text) -> { parts.add(FormattedCharSequence.forward(text, style)); return Optional.empty(); }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
