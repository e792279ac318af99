// Stand-in (skeleton, to be filled): net.minecraft.ChatFormatting.
package net.minecraft;

public class ChatFormatting {
}
