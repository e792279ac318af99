// Stand-in (skeleton, to be filled): net.minecraft.client.gui.layouts.FrameLayout.
package net.minecraft.client.gui.layouts;

public class FrameLayout {
}
