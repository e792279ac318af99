/*
 * Freezes the player for a short timed window. canRun filters, and run calls start. start saves
 * the world quietly for a singleplayer owner, then schedules the actual send one tick later. The
 * scheduled task looks the player up again by UUID and drops out if they left or already sit under
 * a shield. Only a sent freeze is counted on the player's DIRECTOR attachment.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The freezer. A timed, shielded freeze sent to the player one tick after the
 * event starts.
 *
 * The save rule: for a singleplayer owner the world is saved quietly first, and
 * the event only runs when it is clear of the autosave.
 */
public final class FreezeEvent extends HorrorEvent {

    public static final String ID = "freeze";
    /**
     * awayFromAutosave uses this margin in both directions: ahead of now against the autosave
     * countdown, and behind now against the last overworld save.
     */
    public static final int AUTOSAVE_MARGIN_TICKS = 600; // 30s clear of the autosave
    /**
     * Passed alongside FREEZE_TICKS to sendShielded. At 180 against 140, it is 40 ticks (2 s)
     * longer.
     */
    public static final int SHIELD_TICKS = 180;
    public static final int FREEZE_TICKS = 140;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.META; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MAJOR; }
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 5400; }
    @Override public int durationSeconds() { return 12; }
    @Override public float tensionDelta() { return 10f; }

    @Override public boolean canRun(EventContext ctx) {
        if (!MetaSender.ready(ctx) || !ctx.safeState()) return false;
        // Only a singleplayer owner is held to the autosave margin, matching start, which saves
        // only for them. Every other player passes this part.
        return !MetaSender.singleplayerOwner(ctx.player()) || awayFromAutosave(ctx.server());
    }

    @Override public boolean run(EventContext ctx) {
        return start(ctx.player(), MetaSender.seed(ctx));
    }

    /** Whether neither the live autosave countdown nor the last
     * overworld save's tick sits within the margin of now. */
    static boolean awayFromAutosave(MinecraftServer server) {
        // A countdown of exactly 600 already refuses.
        if (server.ticksUntilAutosave <= AUTOSAVE_MARGIN_TICKS) return false;
        // Example: the last overworld save was at tick 10000. At tick 10400 the gap is 400 < 600,
        // so the check is false. From tick 10600 on, it passes.
        return server.getTickCount() - MetaServerHooks.lastOverworldSaveTick() >= AUTOSAVE_MARGIN_TICKS;
    }

    static boolean start(ServerPlayer player, int seed) {
        MinecraftServer server = player.server;
        // The save is requested here, before the freeze is scheduled a tick later.
        if (MetaSender.singleplayerOwner(player)) MetaServerHooks.saveQuietly(server);
        UUID id = player.getUUID();
        // Only the UUID, server, seed and constants are captured. The player is resolved again
        // when the task runs, so someone who left in that tick is skipped.
        ServerScheduler.later(1, () -> {
            ServerPlayer back = server.getPlayerList().getPlayer(id);
            // Bailing out on an existing shield keeps the freeze from starting on top of another
            // shielded effect.
            if (back == null || back.hasDisconnected() || ShieldManager.isShielded(back)) return;
            int shield = MetaSender.sendShielded(back, MetaKind.FREEZE, ShieldReason.FREEZE,
                    seed, SHIELD_TICKS, FREEZE_TICKS);
            if (shield == 0) {
                MiraLia.LOGGER.debug(
                        "[SFO] freeze for {} was not sent", back.getGameProfile().getName());
                return;
            }
            // Reached only with a nonzero shield id, so refused sends are not counted.
            back.getData(ModAttachments.DIRECTOR).countFreeze();
        });
        // True as soon as the task is scheduled. A later failure is only logged at debug level, so
        // run can report success without a freeze arriving.
        return true;
    }
}
