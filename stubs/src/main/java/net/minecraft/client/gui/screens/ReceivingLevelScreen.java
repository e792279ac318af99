// Stand-in for Minecraft's ReceivingLevelScreen: "Loading terrain..." while changing dimension.
package net.minecraft.client.gui.screens;

import java.util.function.BooleanSupplier;
import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    private final BooleanSupplier levelReceived;

    public ReceivingLevelScreen(BooleanSupplier levelReceived) {
        super(Component.translatable("multiplayer.downloadingTerrain"));
        this.levelReceived = levelReceived;
    }

    /**
     * Closes only on levelReceived; Minecraft's screen also closes after a time limit.
     */
    @Override
    public void tick() { if (levelReceived.getAsBoolean()) onClose(); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
