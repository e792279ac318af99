// Stand-in (skeleton, to be filled): net.minecraft.client.gui.screens.ReceivingLevelScreen.
package net.minecraft.client.gui.screens;

public class ReceivingLevelScreen {
}
