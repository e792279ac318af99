// Stand-in for Minecraft's InBedChatScreen: chat while lying in bed, with "Leave Bed".
package net.minecraft.client.gui.screens;

public class InBedChatScreen extends ChatScreen {
    public InBedChatScreen() { super(""); }
}
