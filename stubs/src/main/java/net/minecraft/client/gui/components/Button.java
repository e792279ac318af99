// Stand-in for Minecraft's Button: a labelled widget that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void onPress() { onPress.onPress(this); }

    @Override
    public void onClick(double mouseX, double mouseY) { if (isActive()) onPress(); }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft, which draws the button sprite under its label, this stub draws only
        // the label in brackets, with " (disabled)" added when the button is inactive.
        graphics.drawCenteredString(net.minecraft.client.Minecraft.getInstance().font,
                Component.literal("[" + getMessage().getString() + "]" + (active ? "" : " (disabled)")), getX() + width / 2, getY(), -1);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder width(int width) { this.width = width; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder bounds(int x, int y, int width, int height) { return pos(x, y).size(width, height); }
        public Button build() { return new Button(x, y, width, height, message, onPress); }
    }
}
