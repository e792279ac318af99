package com.miralia.somethingfeelsoffremasteredmod.client.screen;

import com.miralia.somethingfeelsoffremasteredmod.client.finale.ClientFinale;
import com.miralia.somethingfeelsoffremasteredmod.client.finale.ConfirmationTokens;
import com.miralia.somethingfeelsoffremasteredmod.client.finale.WorldStrike;
import com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode;
import com.miralia.somethingfeelsoffremasteredmod.net.FinaleChoicePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The curtain / strike-the-set scene of the finale. Two buttons: BOW issues a
 * confirmation token, tells the server and opens {@link SignThePlaybillScreen};
 * STAY resets the local strike presentation, stops the music, tells the server
 * and closes the screen.
 *
 * <p>Esc does not close this screen: a choice has to be made with a button.</p>
 */
public class StrikeTheSetScreen extends Screen {

    public static final ResourceLocation CURTAIN =
            ResourceLocation.fromNamespaceAndPath("miralia", "textures/gui/curtain.png");

    /** Curtain photo aspect (512x288) — drawn at its real proportion, never stretched. */
    private static final int CURTAIN_W = 512;
    private static final int CURTAIN_H = 288;

    public static final String KEY = "miralia.finale.strike.";

    private final StrikeMode mode;
    /** Both buttons can fire (one packet each) otherwise. */
    private boolean chosen;

    public StrikeTheSetScreen(StrikeMode mode) {
        super(Component.translatable(KEY + "title"));
        this.mode = mode;
    }

    @Override
    protected void init() {
        // The buttons sit 44 to 64 pixels below centre, so the dry-run label at +72 falls just
        // under them.
        int y = height / 2 + 44;
        addRenderableWidget(Button.builder(Component.translatable(KEY + "bow"),
                        b -> bow())
                .bounds(width / 2 - 154, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(KEY + "stay"),
                        b -> stay())
                .bounds(width / 2 + 4, y, 150, 20).build());
    }

    private void bow() {
        if (chosen) {
            return;
        }
        // Set before any side effect, so a second click on either button sends no second packet.
        chosen = true;
        // The token is issued before the screen changes and is handed to the sign screen, which
        // therefore always receives one.
        ConfirmationTokens.Token token = ConfirmationTokens.issue(WorldStrike.levelId(), null);
        PacketDistributor.sendToServer(new FinaleChoicePayload(FinaleChoicePayload.Choice.BOW, true));
        // The sign step follows the curtain.
        minecraft.setScreen(new SignThePlaybillScreen(mode, token));
    }

    private void stay() {
        if (chosen) {
            return;
        }
        chosen = true;
        // Clear the local strike presentation, tell the server, close.
        WorldStrike.reset();
        ClientFinale.stopMusic(minecraft);
        PacketDistributor.sendToServer(new FinaleChoicePayload(FinaleChoicePayload.Choice.STAY, true));
        // A null screen returns to the game. This is the only way out besides BOW, because Esc is
        // disabled.
        minecraft.setScreen(null);
    }

    /**
     * Cover-fits the curtain at its own 16:9 — full height, tiles repeated
     * mirrored so folds continue — then dims it so the buttons read.
     */
    static void drawCurtain(GuiGraphics gg, int width, int height) {
        // Tile width keeps the 512:288 ratio at full screen height; a 270-pixel-high screen gives
        // 480-wide tiles. The minimum of 1 stops the loops below from never advancing when the
        // height is 0.
        int tileW = Math.max(1, Math.round(height * (float) CURTAIN_W / CURTAIN_H));
        int x = (width - tileW) / 2;
        int index = 0;
        // Step left one tile at a time until the left edge is covered. Index parity follows each
        // step, so the centred tile (index 0) is always drawn unmirrored.
        while (x > 0) {
            x -= tileW;
            index--;
        }
        while (x < width) {
            boolean mirrored = (index & 1) != 0;
            // For mirrored tiles, u starts at 512 with a negative width, so the texture is sampled
            // right to left.
            gg.blit(CURTAIN, x, 0, tileW, height,
                    mirrored ? CURTAIN_W : 0f, 0f,
                    mirrored ? -CURTAIN_W : CURTAIN_W, CURTAIN_H, CURTAIN_W, CURTAIN_H);
            x += tileW;
            index++;
        }
        // Alpha 0x88 draws black at a little over half opacity on top of every tile.
        gg.fill(0, 0, width, height, 0x88000000);
    }

    @Override
    public void renderBackground(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        drawCurtain(gg, width, height);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // Draws the curtain through the renderBackground override, then the buttons. The text
        // below is drawn on top of both.
        super.render(gg, mouseX, mouseY, partialTick); // curtain + buttons

        int y = height / 2 - 60;
        for (FormattedCharSequence line : font.split(Component.translatable(KEY + "over"), width - 80)) {
            gg.drawCenteredString(font, line, width / 2, y, 0xF2E6D0);
            y += 12;
        }
        y += 10;
        Component warning = Component.translatable(KEY + "warning", WorldStrike.worldName());
        for (FormattedCharSequence line : font.split(warning, width - 80)) {
            gg.drawCenteredString(font, line, width / 2, y, 0xFFFFFF);
            y += 11;
        }
        if (lanGuests()) {
            y += 4;
            gg.drawCenteredString(font, Component.translatable(KEY + "lan"),
                    width / 2, y, 0xFFD27F);
            y += 11;
        }
        if (mode == StrikeMode.DRY_RUN) {
            gg.drawCenteredString(font, Component.translatable(KEY + "dry_run"),
                    width / 2, height / 2 + 72, 0x9A9A9A);
        }
    }

    private boolean lanGuests() {
        // More than one player on the integrated server means someone besides the host is
        // connected.
        IntegratedServer server = minecraft == null ? null : minecraft.getSingleplayerServer();
        return server != null && server.getPlayerCount() > 1;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so a singleplayer world keeps ticking while the choice is open.
        return false;
    }
}
