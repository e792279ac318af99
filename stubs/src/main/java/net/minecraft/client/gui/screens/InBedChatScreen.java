// Stand-in (skeleton, to be filled): net.minecraft.client.gui.screens.InBedChatScreen.
package net.minecraft.client.gui.screens;

public class InBedChatScreen {
}
