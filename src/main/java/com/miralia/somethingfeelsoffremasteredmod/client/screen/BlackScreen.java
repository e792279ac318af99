package com.miralia.somethingfeelsoffremasteredmod.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;

/**
 * A plain, featureless black screen: no text, no widgets, no narration. It cannot be closed with
 * ESC and does not pause the game.
 */
public class BlackScreen extends Screen {

    public BlackScreen() {
        super(CommonComponents.EMPTY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Paints the whole screen opaque black (alpha 0xFF); with no widgets, nothing else is
        // drawn on top.
        graphics.fill(0, 0, this.width, this.height, 0xFF000000);
    }

    /** Never draw the panorama, blur, or menu background — only solid black. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF000000);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // ESC must not dismiss the black; the screen stays until something else replaces it.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps ticking underneath while the black is shown.
        return false;
    }

    @Override
    protected boolean shouldNarrateNavigation() {
        return false;
    }
}
