// Stand-in (skeleton, to be filled): net.minecraft.client.gui.screens.AlertScreen.
package net.minecraft.client.gui.screens;

public class AlertScreen {
}
