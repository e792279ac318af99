// Stand-in for Minecraft's FrameLayout: places an element in the centre of an area.
package net.minecraft.client.gui.layouts;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public final class FrameLayout {
    private FrameLayout() {}

    public static void centerInRectangle(LayoutElement e, ScreenRectangle r) {
        e.setX(r.left() + (r.width() - e.getWidth()) / 2);
        e.setY(r.top() + (r.height() - e.getHeight()) / 2);
    }
}
