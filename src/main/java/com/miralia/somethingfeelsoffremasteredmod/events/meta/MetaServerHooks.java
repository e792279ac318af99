package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.ServerPayloadHandlers;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * Game-bus wiring for the meta family's observers — logins (the fake crash),
 * logouts (per-player state cleanup), the perception reports that answer or close
 * meta moments, plus world saves (the fake save's minimum gap). All of them are
 * read-only listeners: none cancels or alters anything.
 */
@EventBusSubscriber(modid = "miralia")
public final class MetaServerHooks {

    /** "Never, really" — far enough back that no age arithmetic underflows. */
    private static final long NEVER = -1_000_000L;

    /**
     * Static state is shared by every server this process runs, so it is reset in
     * onServerStarting.
     */
    private static long lastOverworldSave = NEVER;
    /**
     * Set only while saveQuietly runs, so that saves it triggers are not taken for real overworld
     * saves.
     */
    private static boolean ownSave;

    private MetaServerHooks() {}

    static void register() {
        // The meta family reads three perception outcomes: the native dialog's
        // two answers, and closed cues that may belong to a shield.
        ServerPayloadHandlers.addPerceptionListener((player, report, cue) -> {
            switch (report.outcome()) {
                case ANSWERED_YES -> NativeWarningEvent.onAnswer(player, report.cueId(), true);
                case ANSWERED_NO -> NativeWarningEvent.onAnswer(player, report.cueId(), false);
                case CLOSED -> onClosed(player, report);
                // Every other outcome is ignored here.
                default -> {}
            }
        });
        // Periodic per-player check feeding the door ledger.
        ServerScheduler.perPlayer(200, "fourthwall.door_watch", MetaRecords::watchDoors);
    }

    private static void onClosed(ServerPlayer player, PerceptionReportPayload report) {
        int shieldId = report.cueId();
        // Id 0 matches the "no shield" value that sendShielded and MetaSender.send use.
        if (shieldId == 0) return; // not a meta moment
        // Only a long-save shield's close is handed on to its event.
        ShieldManager.get(shieldId)
                .filter(s -> s.reason() == ShieldReason.LONG_SAVE)
                .ifPresent(s -> LongSaveEvent.onClosed(player, shieldId));
    }

    // — game-state observations ————————————————————————————————————————————————————

    /** The server tick of the last overworld save, or a far-past sentinel. */
    static long lastOverworldSaveTick() {
        return lastOverworldSave;
    }

    /**
     * Saves the whole server marked as our own, so the save observer doesn't
     * count it as an overworld save.
     */
    static void saveQuietly(MinecraftServer server) {
        // The flag must be set before the save fires LevelEvent.Save. The finally block clears it
        // even if the save throws, otherwise every later save would be ignored.
        ownSave = true;
        try {
            server.saveEverything(true, false, true);
        } finally {
            ownSave = false;
        }
    }

    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        // Saves made by saveQuietly never move lastOverworldSave.
        if (ownSave) return;
        if (event.getLevel() instanceof ServerLevel level
                && level.dimension() == Level.OVERWORLD) {
            // Stored as a server tick count, so ages are measured against getTickCount(). Other
            // dimensions are not recorded.
            lastOverworldSave = level.getServer().getTickCount();
        }
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // A new server in the same process would otherwise inherit the previous world's save tick
        // or a stuck flag.
        lastOverworldSave = NEVER;
        ownSave = false;
    }

    // — player connections ————————————————————————————————————————————————————————

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FakeCrashEvent.onLogin(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Per-player entries are dropped at logout so the static maps don't keep departed
            // players.
            FakeCrashEvent.onLogout(player);
            LongSaveEvent.forget(player.getUUID());
            NativeWarningEvent.forget(player.getUUID());
        }
    }
}
