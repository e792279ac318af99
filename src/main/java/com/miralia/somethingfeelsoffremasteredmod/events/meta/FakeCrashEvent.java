package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A shielded fake crash sent to the player's client.
 *
 * <p>Runs at most once per descent, only in a safe state, after a quiet stretch, and
 * never for a host with guests. If the client declines the shield, the one-shot is
 * cleared once so the event may fire again in the same descent. A player who leaves
 * through the crash gets the {@code while_you_were_away} stage when they log back in.
 */
public final class FakeCrashEvent extends HorrorEvent {
    public static final String ID = "fake_crash";

    /** Ticks since the director's last event before a non-forced crash may run. */
    public static final long QUIET_TICKS = 3600L;

    /** How long the shield is held, in ticks (60 seconds). */
    public static final int SHIELD_TICKS = 1200;

    /** Delay after login before the return stage is triggered, in ticks. */
    public static final int RETURN_DELAY_TICKS = 200;

    /** A crash awaiting its outcome, keyed by player UUID. */
    private record Pending(int shieldId, long descentId, long tick) {}

    /**
     * Held only in memory: a pending crash is lost if the server stops.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.META; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MAJOR; }
    @Override public int minPhase() { return 6; }
    @Override public int cooldownSeconds() { return 0; }  // pacing is QUIET_TICKS plus the one-shot
    @Override public int durationSeconds() { return 10; }
    @Override public float tensionDelta() { return 15; }
    @Override public float baseWeight() { return 25; }

    /** Per-descent one-shot key. */
    static String oneShotKey(long descentId) {
        // The descent id is written in hex, e.g. 255 gives "fourthwall.crash.ff".
        return "fourthwall.crash." + Long.toHexString(descentId);
    }

    /** Marked when a declined crash has used up its one retry in this descent. */
    static String retryKey(long descentId) {
        return "fourthwall.crash_retry." + Long.toHexString(descentId);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        if (!MetaSender.ready(ctx)) return false;
        // Even a forced run is refused while an earlier crash for this player still awaits its
        // outcome.
        if (!ctx.safeState() || PENDING.containsKey(ctx.player().getUUID())) return false;
        // A crash would hit everyone on a hosted world.
        if (MetaSender.hostWithGuests(ctx.player())) return false;
        // Forcing skips only the quiet-time and one-shot checks. Readiness, safe state and the
        // host check still apply.
        if (ctx.forced()) return true;
        PlayerDirectorState director = ctx.director();
        long descentId = DescentManager.descentId(ctx.server());
        long last = director.lastEventTick();
        // last <= 0 means no event yet. QUIET_TICKS of 3600 is three minutes.
        boolean quiet = last <= 0L || ctx.now() - last >= QUIET_TICKS;
        return quiet && !director.hasOneShot(oneShotKey(descentId));
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        MinecraftServer server = ctx.server();
        long descentId = DescentManager.descentId(server);
        PlayerDirectorState director = ctx.director();

        // Set before sending so a logout during the crash is expected. It is undone if the shield
        // was not granted (id 0).
        director.setExpectedLogout(true);
        int shieldId = MetaSender.sendShielded(player, MetaKind.FAKE_CRASH,
                ShieldReason.FAKE_CRASH, MetaSender.seed(ctx), SHIELD_TICKS, 60);
        if (shieldId == 0) {
            director.setExpectedLogout(false);
            return false;
        }
        // The one-shot is marked only after a successful send.
        director.markOneShot(oneShotKey(descentId));
        director.countFakeCrash();
        UUID uuid = player.getUUID();
        PENDING.put(uuid, new Pending(shieldId, descentId, server.getTickCount()));

        // The shield's outcome is only known later; poll for it.
        watchForDecline(server, uuid, shieldId, 0);
        return true;
    }

    /** Re-check the shield each second while the player stays online; once it is gone or
     * the wait runs out, treat the crash as declined. */
    private static void watchForDecline(MinecraftServer server, UUID uuid, int shieldId,
                                        int waitedTicks) {
        // 20 ticks is one second between checks.
        ServerScheduler.later(20, () -> {
            Pending pending = PENDING.get(uuid);
            // A different shieldId means a newer crash owns the entry, so this older poll stops.
            if (pending == null || pending.shieldId() != shieldId) return;
            ServerPlayer still = server.getPlayerList().getPlayer(uuid);
            if (still == null) return;   // offline: onLogout handles the pending entry

            boolean shieldGone = ShieldManager.get(shieldId).isEmpty();
            // Timeout at SHIELD_TICKS + 120 = 1320 ticks: the 66th check, 66 seconds after the
            // send.
            if (shieldGone || waitedTicks + 20 >= SHIELD_TICKS + 120) {
                PENDING.remove(uuid);
                PlayerDirectorState director = still.getData(ModAttachments.DIRECTOR);
                director.setExpectedLogout(false);
                // Allow one retry per descent by clearing the one-shot the first time.
                String retry = retryKey(pending.descentId());
                // Only the first decline in a descent clears the one-shot, so at most two crashes
                // run per descent.
                if (!director.hasOneShot(retry)) {
                    director.markOneShot(retry);
                    director.clearOneShot(oneShotKey(pending.descentId()));
                }
                MiraLia.LOGGER.debug(
                        "[SFO] fake crash declined by {}'s client",
                        still.getGameProfile().getName());
                return;
            }
            watchForDecline(server, uuid, shieldId, waitedTicks + 20);
        });
    }

    /** Called on logout; a pending crash is recorded against its own descent. */
    static void onLogout(ServerPlayer player) {
        // The entry is removed, and the crash is recorded against the descent it started in, not
        // the current one.
        Pending pending = PENDING.remove(player.getUUID());
        if (pending != null) {
            MetaRecords.recordFakeCrash(player, pending.descentId());
            MiraLia.LOGGER.debug(
                    "[SFO] {} left through the fake crash",
                    player.getGameProfile().getName());
        }
    }

    /** Called on login. If the player left through the fake crash, trigger the
     * {@code while_you_were_away} stage after a short delay. */
    static void onLogin(ServerPlayer player) {
        // The stage is scheduled only when takeCrashReturn reports a return for this player.
        if (!MetaRecords.takeCrashReturn(player)) return;
        UUID uuid = player.getUUID();
        MinecraftServer server = player.server;
        // 200 ticks is ten seconds. The player is looked up again because they may have left in
        // the meantime.
        ServerScheduler.later(RETURN_DELAY_TICKS, () -> {
            ServerPlayer target = server.getPlayerList().getPlayer(uuid);
            if (target == null) return;
            StageManager.TriggerResult result = StageManager.trigger(target,
                    "while_you_were_away", true);
            MiraLia.LOGGER.debug(
                    "[SFO] {} came back after the fake crash: while_you_were_away {}",
                    target.getGameProfile().getName(), result);
        });
    }
}
