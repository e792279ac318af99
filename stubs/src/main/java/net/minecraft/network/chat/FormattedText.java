// Stand-in for Minecraft's FormattedText: text that can be walked as styled runs.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    <T> Optional<T> visit(ContentConsumer<T> consumer);
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit(s -> { sb.append(s); return Optional.empty(); });
        return sb.toString();
    }

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
