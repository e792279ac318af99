package com.miralia.somethingfeelsoffremasteredmod.client.screen;

import com.miralia.somethingfeelsoffremasteredmod.client.meta.ShieldReports;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.network.chat.Component;

/**
 * A stand-in "Saving world" page that closes itself after a fixed number of ticks (at least 50)
 * and reports how long it was open. It does not pause the game.
 */
public class LongSaveScreen extends GenericMessageScreen {

    private static final Component SAVING = Component.translatable("menu.savingLevel");
    /** Ticks before the end at which the close time is reported. */
    private static final int REPORT_LEAD_TICKS = 30;

    private final int shieldId;
    private final int totalTicks;
    private final long openedMillis = Util.getMillis();
    private int ticks;
    private boolean reported;
    private boolean ended;

    public LongSaveScreen(int shieldId, int totalTicks) {
        super(SAVING);
        this.shieldId = shieldId;
        // Fewer than 50 ticks are raised to 50, so the report point 30 ticks before the end always
        // falls at least 20 ticks in.
        this.totalTicks = Math.max(50, totalTicks);
    }

    @Override
    public void tick() {
        super.tick();
        this.ticks++;
        // closed is reported 30 ticks, about 1.5 s, before the page leaves; end follows on
        // removal.
        if (!this.reported && this.ticks >= this.totalTicks - REPORT_LEAD_TICKS) {
            this.reported = true;
            ShieldReports.closed(this.shieldId, Util.getMillis() - this.openedMillis);
        }
        // Replacing the screen runs removed(), which sends end.
        if (this.ticks >= this.totalTicks) {
            // Time is up: drop the page and return to the game.
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        super.removed();
        // ended keeps end to a single call even if removed runs more than once.
        if (!this.ended) {
            this.ended = true;
            ShieldReports.end(this.shieldId);
        }
    }
}
