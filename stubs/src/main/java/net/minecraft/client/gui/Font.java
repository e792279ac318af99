// Stand-in (skeleton, to be filled): net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

public class Font {
}
