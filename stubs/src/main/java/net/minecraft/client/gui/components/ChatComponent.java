// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.ChatComponent.
package net.minecraft.client.gui.components;

public class ChatComponent {
}
