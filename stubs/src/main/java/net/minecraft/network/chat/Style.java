// Stand-in for Minecraft's Style: colour, formats, click/hover events and insertion of a component.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null);
    /**
     * This stub holds the colour as a bare RGB Integer, so no colour name survives, unlike the
     * game's TextColor.
     */
    private final Integer color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent, String insertion) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.strikethrough = strikethrough; this.obfuscated = obfuscated;
        this.clickEvent = clickEvent; this.hoverEvent = hoverEvent; this.insertion = insertion;
    }

    public Integer getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public String getInsertion() { return insertion; }
    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(Integer rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : f.getColor()); }
    public Style withBold(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withItalic(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withUnderlined(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withStrikethrough(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withObfuscated(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent, insertion); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion); }
    public Style withInsertion(String s) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, s); }

    public Style applyFormat(ChatFormatting f) {
        switch (f) {
            case BOLD: return withBold(true);
            case ITALIC: return withItalic(true);
            case UNDERLINE: return withUnderlined(true);
            case STRIKETHROUGH: return withStrikethrough(true);
            case OBFUSCATED: return withObfuscated(true);
            case RESET: return EMPTY;
            default: return withColor(f);
        }
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style with the parent's values filling in what this one leaves unset. */
    public Style applyTo(Style p) {
        if (this == EMPTY) return p;
        if (p == EMPTY) return this;
        return new Style(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
                underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
                obfuscated != null ? obfuscated : p.obfuscated, clickEvent != null ? clickEvent : p.clickEvent,
                hoverEvent != null ? hoverEvent : p.hoverEvent, insertion != null ? insertion : p.insertion);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
                && Objects.equals(obfuscated, s.obfuscated) && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(insertion, s.insertion);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined + ", click=" + clickEvent
                + ", hover=" + hoverEvent + ", insertion=" + insertion + "}";
    }
}
