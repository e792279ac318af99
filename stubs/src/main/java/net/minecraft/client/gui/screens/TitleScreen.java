// Stand-in for Minecraft's TitleScreen: the main menu with its splash.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public SplashRenderer splash;

    public TitleScreen() { super(Component.translatable("narrator.screen.title")); }

    @Override
    protected void init() {
        // The splash is always the same here, while Minecraft picks one at random from its splash
        // list.
        if (splash == null) splash = new SplashRenderer("Also try Terraria!");
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (splash != null) splash.render(graphics, width, font, 0xFF000000);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
