// Stand-in for NeoForge's ConfigurationScreen: a mod's config screen; it shows each registered config's values as text.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;

    /**
     * Parent is ignored and values are only drawn as text, unlike NeoForge, whose screen edits
     * them and returns to the parent.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int y = 10;
        graphics.drawCenteredString(font, title, width / 2, y, 0xFFFFFF);
        for (ModConfig config : mod.getConfigs()) {
            graphics.drawString(font, "[" + config.getType().extension() + "]", 10, y += 12, 0xFFFFFF);
            for (String line : config.getSpec().entries()) graphics.drawString(font, line, 20, y += 10, 0xA0A0A0);
        }
    }
}
