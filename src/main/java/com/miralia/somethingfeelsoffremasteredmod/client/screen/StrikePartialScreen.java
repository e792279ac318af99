/*
 * Shows a notice that names a world and offers one button back to the title screen; since Escape
 * is ignored, that button is the only exit. The title and the wrapped message are drawn centred
 * above the button.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Notice shown when the strike only partly went through: names the world
 * and offers a single way back to the title screen.
 */
public class StrikePartialScreen extends Screen {

    /**
     * Used as is for the message key, which takes the world name as its argument, and with
     * ".title" appended for the heading.
     */
    public static final String KEY = "miralia.finale.strike_partial";

    private final String worldName;

    public StrikePartialScreen(String worldName) {
        super(Component.translatable(KEY + ".title"));
        this.worldName = worldName;
    }

    @Override
    protected void init() {
        this.addRenderableWidget(Button.builder(Component.translatable("gui.toTitle"),
                        b -> minecraft.setScreen(new TitleScreen()))
                .bounds(width / 2 - 100, height / 2 + 30, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 40, 0xFFFFFF);
        int y = height / 2 - 16;
        for (FormattedCharSequence line : font.split(
                Component.translatable(KEY, worldName), width - 60)) {
            graphics.drawCenteredString(font, line, width / 2, y, 0xDDDDDD);
            y += 11;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // the button is the only way out
    }
}
