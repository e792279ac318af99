// Stand-in for Minecraft's LinearLayout: children stacked in a column (or row) with padding.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private final boolean vertical;
    private final LayoutSettings defaults = new LayoutSettings();
    private final List<LayoutElement> children = new ArrayList<>();
    private final List<LayoutSettings> settings = new ArrayList<>();
    private int x, y, width, height;

    private LinearLayout(boolean vertical) { this.vertical = vertical; }

    public static LinearLayout vertical() { return new LinearLayout(true); }
    public static LinearLayout horizontal() { return new LinearLayout(false); }

    public LayoutSettings defaultCellSetting() { return defaults; }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        settings.add(defaults.copy());
        return child;
    }

    public void arrangeElements() {
        int along = 0, across = 0;
        for (int i = 0; i < children.size(); i++) {
            LayoutElement c = children.get(i);
            int p = settings.get(i).padding;
            along += p + (vertical ? c.getHeight() : c.getWidth()) + p;
            across = Math.max(across, (vertical ? c.getWidth() : c.getHeight()) + 2 * p);
        }
        width = vertical ? across : along;
        height = vertical ? along : across;
        setX(x);
        setY(y);
    }

    @Override public void setX(int x) {
        this.x = x;
        int pos = x;
        for (int i = 0; i < children.size(); i++) {
            LayoutElement c = children.get(i);
            LayoutSettings s = settings.get(i);
            // Centring here uses the whole layout width, padding included, and a horizontal layout
            // ignores the centred flag, while Minecraft honours cell alignment in both directions.
            if (vertical) c.setX(s.centered ? x + (width - c.getWidth()) / 2 : x + s.padding);
            else { c.setX(pos + s.padding); pos += c.getWidth() + 2 * s.padding; }
        }
    }

    @Override public void setY(int y) {
        this.y = y;
        int pos = y;
        for (int i = 0; i < children.size(); i++) {
            LayoutElement c = children.get(i);
            LayoutSettings s = settings.get(i);
            if (vertical) { c.setY(pos + s.padding); pos += c.getHeight() + 2 * s.padding; }
            else c.setY(y + s.padding);
        }
    }

    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (LayoutElement c : children) c.visitWidgets(visitor);
    }
}
