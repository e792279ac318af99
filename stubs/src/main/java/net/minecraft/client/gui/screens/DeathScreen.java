// Stand-in for Minecraft's DeathScreen: "You Died!" with the cause of death.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * No respawn or title-screen buttons are added here, unlike Minecraft, which shows them and
 * enables them after a short delay.
 */
public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 30, 0xFFFFFF);
        if (causeOfDeath != null) graphics.drawCenteredString(font, causeOfDeath, width / 2, 85, 0xFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public boolean isPauseScreen() { return false; }
}
