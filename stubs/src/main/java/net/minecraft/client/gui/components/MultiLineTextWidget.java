// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.MultiLineTextWidget.
package net.minecraft.client.gui.components;

public class MultiLineTextWidget {
}
