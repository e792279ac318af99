/*
 * Shows the final slate on black. The title fades in over 1.2 s, and at 2.5 s a thank-you with the
 * player's name, plus a dry-run note when it applies, fades in below it. tick sends the game back
 * to the title screen 10 s after init recorded the start time. ESC and pausing are turned off.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.screen;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The closing slate: the "struck" title fades in on black, then a thank-you to the player (and a
 * dry-run note when applicable), before the game returns to the title screen.
 *
 * Input is inert; ESC cannot reach the pause menu.
 */
public class FinalBowScreen extends Screen {

    /**
     * This is a key prefix ending in a dot, and "struck", "thanks" and "dry_run" are added to it.
     */
    public static final String KEY = "miralia.finale.bow.";
    private static final long SHOW_MILLIS = 8_000L;
    private static final int COLOR = 0xE8E2D4;
    private static final int COLOR_DIM = 0x8A8A8A;

    private final String playerName;
    private final boolean dryRun;
    private long opened = -1L;

    public FinalBowScreen(String playerName, boolean dryRun) {
        super(Component.translatable(KEY + "struck"));
        this.playerName = playerName;
        this.dryRun = dryRun;
    }

    @Override
    protected void init() {
        // The timer only starts once, so a resize that reruns init does not restart the slate.
        if (opened < 0L) opened = Util.getMillis();
    }

    @Override
    public void tick() {
        // The return to the title screen is checked on each tick, and fires 10 s after opening.
        if (minecraft != null && Util.getMillis() - opened >= 10_000L) {
            minecraft.setScreen(new TitleScreen());
        }
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        long t = Util.getMillis() - Math.max(0L, opened);

        int first = alpha(t, 0L);
        int second = alpha(t, 2500L);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 14, first | COLOR);
        // The second group is hidden until 2.5 s, and from then on it fades in from its own start
        // time.
        if (t >= 2500L) {
            graphics.drawCenteredString(font,
                    Component.translatable(KEY + "thanks", playerName),
                    width / 2, height / 2 + 2, second | COLOR);
        }
        if (dryRun && t >= 2500L) {
            graphics.drawCenteredString(font, Component.translatable(KEY + "dry_run"),
                    width / 2, height / 2 + 24, second | COLOR_DIM);
        }
    }

    /** Fade-in alpha over 1.2 s from {@code start}; never fully transparent. */
    private static int alpha(long t, long start) {
        // For example, at t = 600 ms with start 0 the value is 0.5, which becomes alpha 127 and is
        // returned as 0x7F000000.
        float a = Mth.clamp((t - start) / 1200.0f, 0.0f, 1.0f);
        // Alpha is kept at 4 or more because the font draws anything lower as fully opaque.
        return Math.max(4, (int) (a * 255.0f)) << 24;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
