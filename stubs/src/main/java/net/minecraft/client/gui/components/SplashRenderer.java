// Stand-in for Minecraft's SplashRenderer: the yellow splash text on the title screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class SplashRenderer {
    private final String splash;

    public SplashRenderer(String splash) { this.splash = splash; }

    public void render(GuiGraphics graphics, int screenWidth, Font font, int color) {
        graphics.drawString(font, splash, screenWidth / 2 + 90, 70, 0xFFFF00 | color);
    }
}
