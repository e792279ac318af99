// Stand-in (skeleton, to be filled): net.minecraft.client.gui.GuiGraphics.
package net.minecraft.client.gui;

public class GuiGraphics {
}
