// Stand-in (skeleton, to be filled): net.minecraft.client.gui.screens.GenericMessageScreen.
package net.minecraft.client.gui.screens;

public class GenericMessageScreen {
}
