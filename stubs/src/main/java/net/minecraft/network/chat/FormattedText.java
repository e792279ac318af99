// Stand-in (skeleton, to be filled): net.minecraft.network.chat.FormattedText.
package net.minecraft.network.chat;

public class FormattedText {
}
