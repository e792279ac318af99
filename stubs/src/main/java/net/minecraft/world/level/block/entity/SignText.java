// Stand-in for Minecraft's SignText: the four lines (plus filtered lines, colour, glow) of one sign face; immutable.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Arrays;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public class SignText {
    /**
     * Any list length is accepted, with missing lines left empty and lines past four dropped,
     * where Minecraft's rejects any count but four.
     */
    private static final Codec<Component[]> LINES = ComponentSerialization.CODEC.listOf()
            .xmap(l -> { Component[] a = blank(); for (int i = 0; i < Math.min(4, l.size()); i++) a[i] = l.get(i); return a; }, Arrays::asList);

    private static final Component[] NONE = new Component[0];

    public static final Codec<SignText> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            LINES.fieldOf("messages").forGetter(t -> t.messages),
            LINES.optionalFieldOf("filtered_messages", NONE).forGetter(t -> Arrays.equals(t.messages, t.filteredMessages) ? NONE : t.filteredMessages),
            Codec.STRING.optionalFieldOf("color", "black").forGetter(t -> t.color),
            Codec.BOOL.optionalFieldOf("has_glowing_text", false).forGetter(t -> t.hasGlowingText)
    ).apply(i, (m, f, c, g) -> new SignText(m, f.length == 0 ? m : f, c, g)));

    private final Component[] messages;
    private final Component[] filteredMessages;
    /**
     * A plain string here, unlike Minecraft's DyeColor, so any value loads without a check.
     */
    private final String color;
    private final boolean hasGlowingText;

    public SignText() { this(blank(), blank(), "black", false); }

    private SignText(Component[] messages, Component[] filteredMessages, String color, boolean hasGlowingText) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] blank() {
        return new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
    }

    public boolean hasGlowingText() { return hasGlowingText; }

    public Component getMessage(int line, boolean filtered) { return getMessages(filtered)[line]; }

    public SignText setMessage(int line, Component text) { return setMessage(line, text, text); }

    public SignText setMessage(int line, Component text, Component filtered) {
        Component[] m = Arrays.copyOf(messages, 4), f = Arrays.copyOf(filteredMessages, 4);
        m[line] = text;
        f[line] = filtered;
        return new SignText(m, f, color, hasGlowingText);
    }

    public Component[] getMessages(boolean filtered) { return filtered ? filteredMessages : messages; }

    List<Component> lines() { return List.of(messages); }
}
