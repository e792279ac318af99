// Stand-in for Minecraft's AbstractWidget: a positioned control with a message.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.network.chat.Component;

/**
 * Holds a control's position, size and message and draws the message centred at its top edge when
 * visible; unlike Minecraft's widget, onClick does nothing, and there is no mouse, focus or
 * narration handling.
 */
public abstract class AbstractWidget implements Renderable, LayoutElement {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(net.minecraft.client.Minecraft.getInstance().font, getMessage(), x + width / 2, y, -1);
    }

    /** A click on the widget (the host's way to press it). */
    public void onClick(double mouseX, double mouseY) {}

    public Component getMessage() { return message; }
    public boolean isActive() { return visible && active; }
    @Override public void setX(int x) { this.x = x; }
    @Override public void setY(int y) { this.y = y; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) { visitor.accept(this); }
}
