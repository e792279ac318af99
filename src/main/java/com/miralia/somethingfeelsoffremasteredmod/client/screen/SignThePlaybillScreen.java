package com.miralia.somethingfeelsoffremasteredmod.client.screen;

import com.miralia.somethingfeelsoffremasteredmod.client.finale.ClientFinale;
import com.miralia.somethingfeelsoffremasteredmod.client.finale.ConfirmationTokens;
import com.miralia.somethingfeelsoffremasteredmod.client.finale.WorldNameMatch;
import com.miralia.somethingfeelsoffremasteredmod.client.finale.WorldStrike;
import com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode;
import com.miralia.somethingfeelsoffremasteredmod.net.FinaleChoicePayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Sign the playbill: to strike the set, the player types the world's exact
 * name (or, when the world has no usable name, the expected folder text) as
 * a signature. Signing spends the {@link ConfirmationTokens bow} token,
 * issues a signing token and arms the {@link WorldStrike}.
 */
public class SignThePlaybillScreen extends Screen {

    public static final String KEY = "miralia.finale.signing.";

    private final StrikeMode mode;
    private final ConfirmationTokens.Token bowToken;
    /** What the signature line must read. */
    private final String expected;
    private final boolean folder;

    private EditBox field;
    private Button sign;
    private boolean signed;

    public SignThePlaybillScreen(StrikeMode mode, ConfirmationTokens.Token bowToken) {
        super(Component.translatable(KEY + "title"));
        this.mode = mode;
        this.bowToken = bowToken;
        // no usable world name: ask for the folder instead
        this.folder = !WorldNameMatch.nameUsable(WorldStrike.worldName());
        this.expected = WorldNameMatch.expected(
                WorldStrike.worldName(), WorldStrike.levelId());
    }

    @Override
    protected void init() {
        // init runs again on resize. Text already typed is carried into the rebuilt box.
        String typed = field == null ? "" : field.getValue();
        field = new EditBox(font, width / 2 - 110, height / 2 + 6, 220, 20,
                Component.translatable(KEY + "field"));
        field.setMaxLength(128);
        field.setValue(typed);
        // Every edit re-evaluates whether Sign is enabled.
        field.setResponder(s -> updateSign());
        addRenderableWidget(field);
        setInitialFocus(field);

        int y = height / 2 + 40;
        sign = addRenderableWidget(Button.builder(
                        Component.translatable(KEY + "sign"), b -> sign())
                .bounds(width / 2 - 154, y, 150, 20).build());
        addRenderableWidget(Button.builder(
                        Component.translatable("miralia.finale.strike.stay"), b -> stay())
                .bounds(width / 2 + 4, y, 150, 20).build());
        updateSign();
    }

    private void updateSign() {
        if (sign != null) {
            // Sign stays disabled once signed, whatever the field holds.
            sign.active = !signed && field != null
                    && WorldNameMatch.matches(field.getValue(), expected);
        }
    }

    private void sign() {
        // Re-checks the match and the signed flag so a repeat call does nothing.
        if (signed || !WorldNameMatch.matches(field.getValue(), expected)) return;
        String levelId = WorldStrike.levelId();
        // The bow token is checked against the current level. If it fails, the player goes back to
        // the strike screen.
        if (!ConfirmationTokens.valid(bowToken, levelId)) {
            minecraft.setScreen(new StrikeTheSetScreen(mode)); // bow no longer valid
            return;
        }
        // Set before any token work so a second press returns early.
        signed = true;
        // the bow token is spent by signing; the newly issued signing token
        // arms the strike together with it
        ConfirmationTokens.Token signToken = ConfirmationTokens.issue(levelId, bowToken);
        ConfirmationTokens.consume(bowToken);
        WorldStrike.arm(bowToken, signToken);
        field.setEditable(false);
        updateSign();
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new FinaleChoicePayload(FinaleChoicePayload.Choice.STRIKE_SIGNED, true));
    }

    private void stay() {
        // Staying resets the strike, stops the finale music, tells the server, then closes.
        WorldStrike.reset();
        ClientFinale.stopMusic(minecraft);
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new FinaleChoicePayload(FinaleChoicePayload.Choice.STAY, true));
        minecraft.setScreen(null);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        StrikeTheSetScreen.drawCurtain(graphics, width, height);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        List<FormattedCharSequence> ask = font.split(
                Component.translatable(KEY + (folder ? "ask_folder" : "ask_name")), width - 80);
        // the expected text in its own colour, quoted, word-wrapped like the ask
        List<FormattedCharSequence> name = font.split(
                Component.literal("‘" + expected + "’"), width - 80);
        int blockBottom = 20 + ask.size() * 11 + 1 + name.size() * 11;
        // the text block rises on short windows so it stays above the field
        int y = Math.min(height / 2 - 54, height / 2 + 4 - blockBottom);
        graphics.drawCenteredString(font, title, width / 2, y, 0xF2E6D0);
        y += 20;
        for (FormattedCharSequence line : ask) {
            graphics.drawCenteredString(font, line, width / 2, y, 0xFFFFFF);
            y += 11;
        }
        y += 1;
        for (FormattedCharSequence line : name) {
            graphics.drawCenteredString(font, line, width / 2, y, 0xFFD27F);
            y += 11;
        }
        if (signed) {
            graphics.drawCenteredString(font,
                    Component.translatable(KEY + "signed"),
                    width / 2, height / 2 + 66, 0xB0B0B0);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // stays until a choice is made
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
