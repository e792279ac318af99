// Stand-in (skeleton, to be filled): net.minecraft.network.chat.ComponentSerialization.
package net.minecraft.network.chat;

public class ComponentSerialization {
}
