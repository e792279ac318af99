// Stand-in for Minecraft's GuiMessage: one chat line as added, and its wrapped display lines.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public record GuiMessage(int addedTime, Component content, Object signature, GuiMessageTag tag) {
    public record Line(int addedTime, FormattedCharSequence content, GuiMessageTag tag, boolean endOfEntry) {}
}
