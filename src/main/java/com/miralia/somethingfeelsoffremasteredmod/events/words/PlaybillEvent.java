package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentPlacement;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentsData;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillWriter;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookWriter;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Delivers a due playbill edition to the player's home. When it cannot be left there, delivery is
 * retried later; after waiting long enough (or when forced) the playbill goes into the inventory.
 */
public final class PlaybillEvent extends HorrorEvent {

    public static final String ID = "playbill";
    /** Descent progress from which the first edition becomes due at dawn. */
    public static final double FIRST_EDITION_PROGRESS = 0.45;

    /** Ticks between delivery attempts after a failed one. */
    static final long RETRY_TICKS = 200;
    /** Days to wait for a home delivery before falling back to the inventory. */
    static final long MAX_WAIT_DAYS = 2;
    /** Server tick of each player's next allowed attempt; kept in memory only. */
    private static final Map<UUID, Long> NEXT_TRY = new HashMap<>();

    @Override public String id()             { return ID; }
    @Override public EventFamily family()    { return EventFamily.WORDS; }
    @Override public EventKind kind()        { return EventKind.REAL; }
    @Override public EventTier tier()        { return EventTier.SPECIAL; }
    @Override public int minPhase()          { return 3; }
    @Override public int cooldownSeconds()   { return 0; }
    @Override public float tensionDelta()    { return 0f; }
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        // Forcing skips both the retry pause and the due check.
        if (ctx.forced()) return true;
        ServerPlayer player = ctx.player();
        // A player with no entry gets 0, so the first attempt is never held back.
        if (player.server.getTickCount() < NEXT_TRY.getOrDefault(player.getUUID(), 0L)) return false;
        var docs = PromptBookWriter.data(player.server).find(player.getUUID());
        // A player with no documents record counts as having nothing due.
        return docs.map(d -> d.playbillDue() > 0).orElse(false);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        DocumentsData data = PromptBookWriter.data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        int due = docs.playbillDue();
        if (due == 0) {
            // nothing due: only a forced run delivers, picking the edition from the phase
            if (!ctx.forced()) return false;
            PlaybillEdition edition = editionFor(ctx.phase());
            // Closing night goes through its own writer and skips home placement, the retry pause
            // and the ledger stamp.
            if (edition == PlaybillEdition.CLOSING_NIGHT) {
                PlaybillWriter.deliverClosing(player);
                return true;
            }
            due = edition.number();
        }
        // The edition is looked up from the stored due number, so due must hold a valid edition
        // number.
        boolean placed = placeAtHome(player, PlaybillEdition.byNumber(due), ctx.forced(), docs);
        if (!placed) {
            // keep the due flag and try again after a pause
            NEXT_TRY.put(player.getUUID(), player.server.getTickCount() + RETRY_TICKS);
            return false;
        }
        NEXT_TRY.remove(player.getUUID());
        // Clearing due together with the pause stops canRun from offering this edition again;
        // setDirty makes the cleared state persist.
        docs.setPlaybillDue(0, 0L);
        data.setDirty();
        return true;
    }

    /** The edition matching the given phase. */
    static PlaybillEdition editionFor(DescentPhase phase) {
        // Phases at or past CLOSING_NIGHT get the closing edition, those from UNDERSTUDY on get
        // the second, and anything earlier gets the first.
        if (phase.id() >= DescentPhase.CLOSING_NIGHT.id()) return PlaybillEdition.CLOSING_NIGHT;
        return phase.id() >= DescentPhase.UNDERSTUDY.id() ? PlaybillEdition.SECOND : PlaybillEdition.FIRST;
    }

    /** Leaves the playbill at the player's home; failing that, gives it to the inventory once forced
     *  or after {@link #MAX_WAIT_DAYS} days of waiting, else returns false. On success the edition's
     *  ledger flag is set if it is not already. */
    static boolean placeAtHome(ServerPlayer player, PlaybillEdition edition, boolean forced,
                               DocumentsData.PlayerDocs docs) {
        Optional<GlobalPos> at = PlaybillWriter.leaveAtHome(player, edition, forced);
        if (at.isEmpty()) {
            // a due day below zero counts as no wait yet
            long waited = docs.playbillDueDay() < 0 ? 0 : DayClock.dayIndex() - docs.playbillDueDay();
            if (!forced && waited < MAX_WAIT_DAYS) {
                return false;
            }
            // An inventory delivery still counts as delivered, so the ledger flag below is set as
            // well.
            DocumentPlacement.giveToInventory(player, PlaybillWriter.create(player, edition));
        }
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Every edition other than FIRST maps to PLAYBILL_2; closing night is excluded just below.
        String flag = edition == PlaybillEdition.FIRST ? "PLAYBILL_1" : "PLAYBILL_2";
        // stamp the filing once; a repeated delivery does not re-stamp it
        if (edition != PlaybillEdition.CLOSING_NIGHT && !ledger.hasFlag(flag)) {
            ledger.setFlag(flag, ledger.activeTicks());
        }
        return true;
    }

    /** At dawn, marks the first edition due once the descent is far enough along, the confirmation
     *  is done and the first playbill has not been delivered yet. */
    static void dawn(ServerPlayer player, DocumentsData.PlayerDocs docs) {
        DescentPhase phase = DescentManager.phase(player.server);
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Requiring nothing pending keeps a pending edition and its due day from being
        // overwritten, since overwriting would restart the wait.
        if (phase.id() >= DescentPhase.REHEARSAL.id() && phase.id() <= DescentPhase.INTERMISSION.id()
                && DescentManager.progress(player.server) >= FIRST_EDITION_PROGRESS
                && ledger.hasFlag("CONFIRMATION_DONE") && !ledger.hasFlag("PLAYBILL_1")
                && docs.playbillDue() == 0) {
            // The due day recorded here is what the MAX_WAIT_DAYS count starts from.
            docs.setPlaybillDue(PlaybillEdition.FIRST.number(), DayClock.dayIndex());
        }
    }

    /** Marks the second edition due and tries to deliver it right away, unless it was already
     *  delivered. */
    static void openSecond(ServerPlayer player, DescentPhase phase, boolean late) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        if (ledger.hasFlag("PLAYBILL_2")) return;
        DocumentsData data = PromptBookWriter.data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        // This replaces any pending first edition, and the wait for the second starts today.
        docs.setPlaybillDue(PlaybillEdition.SECOND.number(), DayClock.dayIndex());
        data.setDirty();
        // On failure the due flag stays set, so the regular run keeps retrying and, after the
        // wait, falls back to the inventory.
        if (placeAtHome(player, PlaybillEdition.SECOND, false, docs)) docs.setPlaybillDue(0, 0L);
    }

    /** Drops any pending edition and delivers the closing-night playbill. */
    static void openClosing(ServerPlayer player, DescentPhase phase, boolean late) {
        DocumentsData data = PromptBookWriter.data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        // A pending edition is dropped so it cannot arrive after the closing playbill.
        if (docs.playbillDue() > 0) {
            docs.setPlaybillDue(0, 0L);
            data.setDirty();
        }
        PlaybillWriter.deliverClosing(player);
    }

    /** Drops a player from the retry map. */
    static void forget(UUID uuid) {
        NEXT_TRY.remove(uuid);
    }

    static void clear() {
        NEXT_TRY.clear();
    }
}
