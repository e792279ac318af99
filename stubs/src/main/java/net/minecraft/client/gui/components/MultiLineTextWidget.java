// Stand-in for Minecraft's MultiLineTextWidget: text wrapped to a width.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private boolean centered;

    public MultiLineTextWidget(Component message, Font font) {
        super(0, 0, font.width(message.getString()), 9, message);
        this.font = font;
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        width = Math.min(font.width(getMessage().getString()), maxWidth);
        height = font.split(getMessage(), Math.max(6, maxWidth)).size() * 9;
        return this;
    }

    public MultiLineTextWidget setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int y = getY();
        for (var line : font.split(getMessage(), Math.max(6, width))) {
            graphics.drawString(font, line, centered ? getX() + (width - font.width(line)) / 2 : getX(), y, -1);
            y += 9;
        }
    }
}
