package com.miralia.somethingfeelsoffremasteredmod.world.set;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;

import java.util.Optional;
import java.util.UUID;

/**
 * Starts the set's build for a player; the build itself is carried out later by
 * {@link TheSetBuilder}.
 */
public final class SetEvent extends HorrorEvent {

    /** Event id. */
    public static final String ID = "set";

    /** Minimum progress before the director runs this unforced. */
    public static final double PROGRESS = 0.50;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.SPECIAL; }
    @Override public int minPhase() { return 3; }

    /**
     * No cooldown. Repeats are limited instead by usedToday, failedToday and the daily attempt
     * cap.
     */
    @Override public int cooldownSeconds() { return 0; }

    @Override public float tensionDelta() { return 0f; }

    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        // The config switch applies to forced runs too.
        if (!ServerConfig.theSetEnabled()) return false;
        // Unforced: only past PROGRESS, once a day, and after confirmation.
        if (!ctx.forced()) {
            if (ctx.progress() < PROGRESS) return false;
            if (ctx.usedToday(ID)) return false;
            if (!ctx.confirmationDone()) return false;
        }

        // Never while a build is already running for this player.
        UUID owner = ctx.player().getUUID();
        // Forced runs are also refused while a build is in progress.
        if (TheSetBuilder.busy(owner)) return false;
        // A failed attempt today blocks further unforced tries.
        if (!ctx.forced() && TheSetBuilder.failedToday(owner, ctx.dayIndex())) return false;

        Optional<SetSavedData.Record> record = SetSavedData.get(ctx.server()).find(owner);
        if (record.isPresent()) {
            SetSavedData.Record r = record.get();
            // A standing set is never built again.
            if (r.standing()) return false;
            // A removed set stays removed for the rest of this descent.
            if (!ctx.forced()
                    && r.status() == SetSavedData.Status.REMOVED
                    && r.descentId() == DescentManager.descentId(ctx.server()))
                return false;
            // At most eight attempts a day.
            if (!ctx.forced() && r.attemptsOn(ctx.dayIndex()) >= TheSetBuilder.ATTEMPTS_PER_DAY) return false;
        }

        // Needs a hearth and a snapshot key for this player.
        return ctx.hearth().isPresent()
                && TheSetBuilder.snapshotKey(ctx.server(), owner).isPresent();
    }

    /**
     * run only starts the build. The blocks appear over later ticks through TheSetBuilder.
     */
    @Override public boolean deliversLater() { return true; }

    @Override
    public boolean run(EventContext ctx) {
        // Any outcome other than STARTED counts as not run.
        return TheSetBuilder.startAutomatic(ctx.player(), ctx.forced())
                == TheSetBuilder.Outcome.STARTED;
    }
}
