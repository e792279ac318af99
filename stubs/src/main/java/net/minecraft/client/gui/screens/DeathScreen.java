// Stand-in (skeleton, to be filled): net.minecraft.client.gui.screens.DeathScreen.
package net.minecraft.client.gui.screens;

public class DeathScreen {
}
