// Stand-in (skeleton, to be filled): net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

public class MutableComponent {
}
