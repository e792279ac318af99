// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.StringWidget.
package net.minecraft.client.gui.components;

public class StringWidget {
}
