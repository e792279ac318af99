// Stand-in (skeleton, to be filled): net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

public class Style {
}
