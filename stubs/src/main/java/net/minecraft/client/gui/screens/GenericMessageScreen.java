// Stand-in for Minecraft's GenericMessageScreen: a page showing one message.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component message) { super(message); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
