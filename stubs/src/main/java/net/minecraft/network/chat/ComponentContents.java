// Stand-in (skeleton, to be filled): net.minecraft.network.chat.ComponentContents.
package net.minecraft.network.chat;

public class ComponentContents {
}
