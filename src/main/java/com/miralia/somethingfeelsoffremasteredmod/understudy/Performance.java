package com.miralia.somethingfeelsoffremasteredmod.understudy;

import java.util.ArrayDeque;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * State of one performance in progress, shared with the goals that carry it out.
 */
final class Performance {
    final UUID owner;
    final UnderstudyManager.Purpose purpose;
    final UnderstudyEntity entity;
    final ServerLevel level;
    final UnderstudyStage stage;
    /** Never null; empty when none was given. */
    final String eventId;
    final boolean scripted;
    final boolean ownerMayBeOffline;
    final int maxTicks;
    final int waveLookTicks;

    State state = State.ACT;
    int age;
    int lookTicks;
    int waveLook;
    int waveCooldown;
    int stateTicks;
    boolean visible;
    boolean everVisible;
    /** Distance at the start of the performance; -1 until set. */
    double startDist = -1;
    boolean looking;
    boolean noticed;
    boolean sighted;
    int visibleTicks;
    boolean openerCounted;
    boolean vanishWhenUnseen;
    boolean ended;
    boolean endReported;
    /** -1 until noticed. */
    int noticedAge = -1;
    /** -1 until scheduled. */
    int fogVanishAt = -1;
    int marksLeft;
    @Nullable
    Vec3 lastStop;
    boolean replayedTrack;
    double stepDistance;
    final ArrayDeque<Vec3> viewerEyes = new ArrayDeque<>();

    Vec3 lastStepPos;

    @Nullable ReplayTrackGoal replay;
    @Nullable PerformRouteGoal route;
    @Nullable BackAwayGoal back;
    @Nullable LieInBedGoal bed;

    Performance(UUID owner, UnderstudyManager.Purpose purpose, UnderstudyEntity entity,
                ServerLevel level, UnderstudyStage stage, String eventId, boolean scripted,
                boolean ownerMayBeOffline, int maxTicks, int waveLookTicks) {
        this.owner = owner;
        this.purpose = purpose;
        this.entity = entity;
        this.level = level;
        this.stage = stage;
        // Callers can compare eventId without a null check.
        this.eventId = eventId == null ? "" : eventId;
        this.scripted = scripted;
        this.ownerMayBeOffline = ownerMayBeOffline;
        this.maxTicks = maxTicks;
        this.waveLookTicks = waveLookTicks;
        // Step tracking starts from where the entity stands when the performance is created.
        this.lastStepPos = entity.position();
    }

    /** Pauses whichever motion goal is still running for {@code ticks}. */
    void holdMotion(int ticks) {
        // Goals that are absent or already finished are left alone.
        if (replay != null && !replay.finished()) replay.hold(ticks, true);
        if (route != null && !route.finished()) route.hold(ticks);
    }

    /** True once every motion goal present has finished; false when there are none. */
    boolean partFinished() {
        boolean replayDone = replay == null || replay.finished();
        boolean routeDone = route == null || route.finished();
        // A performance with neither a replay nor a route never reports its part as finished.
        return replayDone && routeDone && (replay != null || route != null);
    }

    enum State { ACT, STARE, BACK_AWAY, WAVE, LINGER }
}
