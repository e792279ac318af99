// Stand-in (skeleton, to be filled): net.minecraft.network.chat.contents.TranslatableContents.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
