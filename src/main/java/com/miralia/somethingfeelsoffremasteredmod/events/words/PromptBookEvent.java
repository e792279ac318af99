/*
 * Runs the prompt-book event for one player in one of two modes, chosen by the same test in canRun
 * and run. Once the ledger has the CONFIRMATION_DONE flag and the player holds the book, a
 * milestone page is written when the stored page-due flag is set and the book is not lost. Until
 * then, the event keeps trying to deliver the confirmation book. Failed deliveries set a
 * per-player retry tick in NEXT_TRY, which canRun checks.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentsData;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PromptBookEvent extends HorrorEvent {

    public static final String ID = "prompt_book";

    /** Delay in ticks before another delivery try after a failed one. */
    static final long RETRY_TICKS = 200L;

    /** Per-player backoff after a failed delivery try: server tick of the next allowed try. */
    private static final Map<UUID, Long> NEXT_TRY = new HashMap<>();

    @Override public String id()           { return ID; }
    @Override public EventFamily family()  { return EventFamily.WORDS; }
    @Override public EventKind kind()      { return EventKind.REAL; }
    @Override public EventTier tier()      { return EventTier.SPECIAL; }
    @Override public int minPhase()        { return 3; }
    /**
     * No cooldown is needed because runs are paced by the page-due flag and by the NEXT_TRY
     * backoff.
     */
    @Override public int cooldownSeconds() { return 0; }
    @Override public float tensionDelta()  { return 0.0f; }
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        // A forced run skips the flag, phase, page-due and backoff checks.
        if (ctx.forced()) return true;
        ServerPlayer p = ctx.player();
        // A delivered book belongs to its owner: run when that owner's page is due, never during
        // the intermission.
        if (ctx.ledger().hasFlag("CONFIRMATION_DONE") && PromptBookWriter.hasBook(p)) {
            if (ctx.phase() == DescentPhase.INTERMISSION) return false;
            // A player with no stored document record yields an empty Optional, so the event does
            // not run.
            return PromptBookWriter.data(p.server).find(p.getUUID())
                    .map(d -> d.pageDue() && !d.lost())
                    .orElse(false);
        }
        // Otherwise the confirmation book is still owed — earnable from REHEARSAL, after the backoff.
        return ctx.phaseId() >= DescentPhase.REHEARSAL.id()
                && p.server.getTickCount() >= NEXT_TRY.getOrDefault(p.getUUID(), 0L);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer p = ctx.player();

        if (ctx.ledger().hasFlag("CONFIRMATION_DONE") && PromptBookWriter.hasBook(p)) {
            DocumentsData data = PromptBookWriter.data(p.server);
            DocumentsData.PlayerDocs d = data.of(p.getUUID());
            // The page-due flag is cleared before the page is written, so it stays cleared even
            // when no milestone page results; setDirty marks the saved data for writing.
            d.setPageDue(false);
            data.setDirty();

            if (PromptBookWriter.writeMilestone(p, ctx.random())) return true;
            // No milestone page was written; a forced run still adds one quiet line.
            if (ctx.forced()) {
                PromptBookWriter.addEntry(p, Component.translatable(
                        "miralia.documents.prompt_book.still_watching"));
                return true;
            }
            // On an unforced run with no milestone page, the event reports failure, but the due
            // flag is not restored.
            return false;
        }

        boolean delivered = PromptBookWriter.deliverConfirmation(p, ctx.forced());
        if (delivered) NEXT_TRY.remove(p.getUUID());
        else           NEXT_TRY.put(p.getUUID(), p.server.getTickCount() + RETRY_TICKS);
        return delivered;
    }

    /**
     * Always delivers as an unforced try; phase and late are not read.
     */
    static void openConfirmation(ServerPlayer p, DescentPhase phase, boolean late) {
        // Schedule a retry if the book could not be delivered now.
        if (!PromptBookWriter.deliverConfirmation(p, false))
            NEXT_TRY.put(p.getUUID(), p.server.getTickCount() + RETRY_TICKS);
    }

    static void openVoicePage(ServerPlayer p, DescentPhase phase, boolean late) {
        // Writes a milestone without checking or clearing the page-due flag, using the player's
        // own random source.
        PromptBookWriter.writeMilestone(p, p.getRandom());
    }

    static void openIntermission(ServerPlayer p, DescentPhase phase, boolean late) {
        PromptBookWriter.addLonePage(p, Component.translatable(
                "miralia.documents.prompt_book.intermission"));
    }

    /**
     * Removes one player's backoff entry, so that player's next try is allowed at once; clear
     * empties the whole map.
     */
    static void forget(java.util.UUID playerId) { NEXT_TRY.remove(playerId); }
    static void clear()                          { NEXT_TRY.clear(); }
}
