// Stand-in for Minecraft's Rarity: how rare an item is, and the name colour that shows it.
package net.minecraft.world.item;

import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

public enum Rarity {
    COMMON(ChatFormatting.WHITE), UNCOMMON(ChatFormatting.YELLOW), RARE(ChatFormatting.AQUA), EPIC(ChatFormatting.LIGHT_PURPLE);

    private final ChatFormatting color;

    Rarity(ChatFormatting color) { this.color = color; }

    public ChatFormatting color() { return color; }
    public UnaryOperator<Style> getStyleModifier() { return style -> style.withColor(color); }
}
