/*
 * Defines the "rehearsal" horror event for the director: a personal, real event in the self
 * family, major tier until phase 6 and minor from then on. canRun needs understudies enabled in
 * the server config, a level outside the wings dimension and no understudy already active for the
 * player. Unforced runs also need a descent phase other than closing night or intermission, a
 * stage above NONE and a player who is awake, not riding and not gliding. Either way it ends on
 * whether rehearsal material exists, and run counts success only for the two started results.
 */
package com.miralia.somethingfeelsoffremasteredmod.understudy;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

/**
 * Starts an understudy rehearsal for the player; succeeds when a track or marks
 * performance started. See {@link UnderstudyManager#rehearse}.
 */
public final class RehearsalEvent extends HorrorEvent {

    public static final String ID = "rehearsal";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public EventFamily family() {
        return EventFamily.SELF;
    }

    @Override
    public EventKind kind() {
        return EventKind.REAL;
    }

    @Override
    public EventTier tier() {
        return EventTier.MAJOR;
    }

    @Override
    public EventTier tierIn(int phase) {
        // Phase 5 gives MAJOR, phase 6 or higher gives MINOR.
        return phase >= 6 ? EventTier.MINOR : EventTier.MAJOR;
    }

    @Override
    public int minPhase() {
        return 3;
    }

    @Override
    public int cooldownSeconds() {
        // 1800 seconds is a thirty-minute cooldown between runs.
        return 1800;
    }

    @Override
    public float tensionDelta() {
        return 8.0f;
    }

    @Override
    public int durationSeconds() {
        return 90;
    }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(0.4f, Archetype.WANDERER, Archetype.BUILDER);
    }

    @Override
    public boolean personal(EventContext ctx) {
        return true;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        if (!ServerConfig.understudyEnabled()) return false;
        if (ModDimensions.isWings(ctx.level())) return false;
        if (UnderstudyManager.isActive(ctx.player())) return false;
        // A forced run skips the phase, stage and posture checks but still respects the config,
        // dimension and active-understudy checks above.
        if (!ctx.forced()) {
            if (ctx.phase() == DescentPhase.CLOSING_NIGHT || ctx.phase() == DescentPhase.INTERMISSION) {
                return false;
            }
            if (ctx.director().understudyStage() == UnderstudyStage.NONE) return false;
            // Not while the player sleeps, rides or glides.
            if (ctx.player().isSleeping() || ctx.player().isPassenger()
                    || ctx.player().isFallFlying()) return false;
        }
        // The forced flag is passed on, so the material check can treat forced runs differently.
        return UnderstudyManager.hasRehearsalMaterial(ctx.player(), ctx.forced());
    }

    @Override
    public boolean run(EventContext ctx) {
        UnderstudyManager.RehearsalResult result =
                UnderstudyManager.rehearse(ctx.player(), ctx.forced(), null);
        // Any other result makes run report false.
        return result == UnderstudyManager.RehearsalResult.STARTED_TRACK
                || result == UnderstudyManager.RehearsalResult.STARTED_MARKS;
    }
}
