// Stand-in (skeleton, to be filled): net.minecraft.client.gui.screens.ChatScreen.
package net.minecraft.client.gui.screens;

public class ChatScreen {
}
