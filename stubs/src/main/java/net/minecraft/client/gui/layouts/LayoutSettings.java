// Stand-in for Minecraft's LayoutSettings: a cell's padding and alignment.
package net.minecraft.client.gui.layouts;

/**
 * Only padding and horizontal centring exist here, not Minecraft's vertical alignment.
 */
public class LayoutSettings {
    int padding;
    boolean centered;

    public LayoutSettings padding(int padding) {
        this.padding = padding;
        return this;
    }

    public LayoutSettings alignHorizontallyCenter() {
        centered = true;
        return this;
    }

    LayoutSettings copy() {
        LayoutSettings s = new LayoutSettings();
        s.padding = padding;
        s.centered = centered;
        return s;
    }
}
