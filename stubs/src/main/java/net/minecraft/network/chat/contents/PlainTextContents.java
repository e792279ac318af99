// Stand-in (skeleton, to be filled): net.minecraft.network.chat.contents.PlainTextContents.
package net.minecraft.network.chat.contents;

public class PlainTextContents {
}
