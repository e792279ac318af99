package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The window-title trick: swaps the native window title for an overlay led by the
 * real game version, and restores it by calling {@code Minecraft.updateTitle()}.
 *
 * <p>Stops on the timer, when the feature is turned off, or when setting the
 * title throws.
 */
public final class WindowTitleTrick {
    /** How often, in ticks, the overlay title is set again. */
    private static final int REASSERT_TICKS = 40;

    /**
     * Null means inactive. Every other field is meaningful only while this is set.
     */
    private static String title;
    private static int ticksLeft;
    private static int sinceAssert;
    private static Screen lastScreen;

    private WindowTitleTrick() {
    }

    /**
     * Sets the overlay title for {@code durationTicks} (at least 20). Returns
     * {@code false} when the feature is off.
     */
    public static boolean start(String text, int durationTicks) {
        if (!ClientConfig.metaWindowTitle()) return false;
        title = prefix() + " - " + text;
        // Floor of 20 ticks, as in TabListDouble.
        ticksLeft = Math.max(20, durationTicks);
        sinceAssert = 0;
        // Recorded so the first tick does not read the current screen as a change.
        lastScreen = Minecraft.getInstance().screen;
        apply();
        return true;
    }

    /** Whether the trick is currently overlaying the title. */
    public static boolean active() {
        return title != null;
    }

    /** Per-tick upkeep: timer, re-assert cadence, screen guard. */
    static void tick() {
        if (title == null) return;
        // Decrement before the test, so a 20-tick duration stops on the 20th tick.
        if (!ClientConfig.metaWindowTitle() || --ticksLeft <= 0) {
            stop();
            return;
        }
        Screen screen = Minecraft.getInstance().screen;
        // The title is re-applied on any screen change, or every 40 ticks (two seconds) otherwise.
        if (screen != lastScreen || ++sinceAssert >= REASSERT_TICKS) {
            lastScreen = screen;
            sinceAssert = 0;
            apply(); // a screen change may have reset the title
        }
    }

    /** Stops and restores vanilla's title. */
    static void stop() {
        if (title == null) return;
        // Cleared before updateTitle, so nothing here re-applies the overlay.
        title = null;
        ticksLeft = 0;
        lastScreen = null;
        try {
            Minecraft.getInstance().updateTitle();
        } catch (RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] could not restore the window title", e);
        }
    }

    private static void apply() {
        try {
            Minecraft.getInstance().getWindow().setTitle(title);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] could not set the window title", e);
            // After this, tick and stop both return early, so no updateTitle call follows.
            title = null; // discard the trick
        }
    }

    /**
     * Rebuilds the start of {@code updateTitle}'s title with the real
     * {@code SharedConstants} version.
     */
    static String prefix() {
        StringBuilder sb = new StringBuilder("Minecraft");
        // A modified client yields e.g. "Minecraft NeoForge* <version>", otherwise "Minecraft
        // <version>".
        if (Minecraft.checkModStatus().shouldReportAsModified()) {
            sb.append(' ').append("NeoForge").append('*');
        }
        sb.append(' ').append(SharedConstants.getCurrentVersion().getName());
        return sb.toString();
    }
}
