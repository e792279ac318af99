package com.miralia.somethingfeelsoffremasteredmod.core.descent;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Some phases are preceded by a False Dawn: on the first dawn with such a
 * phase pending, a False Dawn starts (lasting up to a full in-game day of
 * active ticks); the phase commits at a dawn on a later day. Other pending
 * phases commit at the next dawn.
 */
public final class FalseDawnController {

    /**
     * Static hooks only.
     */
    private FalseDawnController() {}

    /** A full in-game day in active ticks. */
    public static final long MAX_ACTIVE_TICKS = 24000L;

    /** Does phase {@code next} follow a false dawn? Config-gated. */
    public static boolean precededByFalseDawn(DescentPhase next) {
        // With the config off, every pending phase commits at the next dawn.
        if (!ServerConfig.descentFalseDawns()) return false;
        return next == DescentPhase.OBSERVED
                || next == DescentPhase.REHEARSAL
                || next == DescentPhase.WRONG_HOUSE
                || next == DescentPhase.UNDERSTUDY;
    }

    public static boolean isActive(MinecraftServer server) {
        return DescentManager.data(server).falseDawnActive();
    }

    /** Dawn hook: commits or defers the pending phase. */
    static void onDawn(ServerLevel overworld) {
        MinecraftServer server = overworld.getServer();
        DescentSavedData data = DescentManager.data(server);
        // Nothing happens with no pending phase, or once the run is already in HOLDOVER.
        if (data.pendingPhase() < 0 || data.currentPhase() == DescentPhase.HOLDOVER) {
            return;
        }
        DescentPhase next = DescentPhase.byId(data.pendingPhase());
        if (!precededByFalseDawn(next)) {
            // Phases without a False Dawn commit right away.
            DescentManager.commit(server, next, false);
            return;
        }
        // A negative day index means no False Dawn has been declared for this pending phase yet.
        if (data.falseDawnDayIndex() < 0L) {
            // First dawn: declare the False Dawn.
            data.startFalseDawn(data.activeTicks() + MAX_ACTIVE_TICKS, DayClock.dayIndex());
            MiraLia.LOGGER.info("[SFO] False Dawn before phase {} ({})", next.id(), next);
            DescentManager.requestSyncAll();
        } else if (DayClock.dayIndex() > data.falseDawnDayIndex()) {
            // A dawn on a later day than the False Dawn commits the phase.
            DescentManager.commit(server, next, false);
        }
    }
}
