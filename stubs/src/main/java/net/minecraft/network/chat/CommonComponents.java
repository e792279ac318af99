// Stand-in (skeleton, to be filled): net.minecraft.network.chat.CommonComponents.
package net.minecraft.network.chat;

public class CommonComponents {
}
