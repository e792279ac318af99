// Stand-in (skeleton, to be filled): net.minecraft.client.gui.screens.TitleScreen.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
