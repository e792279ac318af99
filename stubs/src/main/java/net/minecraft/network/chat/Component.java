// Stand-in (skeleton, to be filled): net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

public class Component {
}
