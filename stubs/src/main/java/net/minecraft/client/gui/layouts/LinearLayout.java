// Stand-in (skeleton, to be filled): net.minecraft.client.gui.layouts.LinearLayout.
package net.minecraft.client.gui.layouts;

public class LinearLayout {
}
