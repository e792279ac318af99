// Stand-in for Minecraft's GuiMessageTag: the marker shown beside a chat line.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public record GuiMessageTag(int indicatorColor, Object icon, Component text, String logTag) {}
