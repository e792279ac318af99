// Stand-in (skeleton, to be filled): net.minecraft.client.gui.screens.Screen.
package net.minecraft.client.gui.screens;

public class Screen {
}
