package com.miralia.somethingfeelsoffremasteredmod.client.finale;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.meta.ClientMetaState;
import com.miralia.somethingfeelsoffremasteredmod.client.screen.FinalBowScreen;
import com.miralia.somethingfeelsoffremasteredmod.client.screen.StrikePartialScreen;
import com.miralia.somethingfeelsoffremasteredmod.client.screen.StrikeTheSetScreen;
import com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode;
import com.miralia.somethingfeelsoffremasteredmod.net.FinaleChoicePayload;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Strike, executed on the client: once both confirmation tokens are held
 * and the server reports ready, the client disconnects from its integrated
 * server, waits a short while, then deletes the world (or only logs it in a
 * dry run) and shows the final screen.
 */
public final class WorldStrike {

    /** Ticks to wait after disconnecting before deleting (about two seconds). */
    public static final int WAIT_TICKS = 40;
    public static final String STRIKING_KEY = "miralia.finale.striking";
    public static final String ABORTED_KEY = "miralia.finale.strike_aborted";
    public static final String ABORTED_TITLE_KEY = "miralia.finale.strike_aborted.title";

    private WorldStrike() {}

    /**
     * The flow is IDLE → ARMED (arm) → READY (onReady) → DISCONNECTING → WAITING → IDLE. Every
     * failure returns to IDLE.
     */
    private enum State { IDLE, ARMED, READY, DISCONNECTING, WAITING }

    private static State state = State.IDLE;
    private static StrikeMode mode = StrikeMode.NONE;
    /**
     * This is the mode shown at the Curtain Call. execute aborts if the server's mode differs from
     * it.
     */
    private static StrikeMode shownMode = StrikeMode.NONE;
    private static String capturedLevelId = "";
    private static String serverLevelId = "";
    private static String worldName = "";
    private static String playerName = "";
    private static @Nullable ConfirmationTokens.Token bowToken;
    private static @Nullable ConfirmationTokens.Token signToken;
    private static @Nullable Path expectedPath;
    private static int waitTicks;

    /**
     * The capture at the Curtain Call: LevelId, world name, mode, player name,
     * and a clean slate of tokens. Ignored while a strike is in progress.
     */
    public static void captureAtCurtainCall(Minecraft mc, StrikeMode strikeMode) {
        // A capture never overwrites the data of a strike in progress.
        if (busy()) return;
        mode = strikeMode;
        shownMode = strikeMode;
        state = State.IDLE;
        bowToken = null;
        signToken = null;
        // Clearing drops tokens from any earlier ceremony, so the new chain starts fresh.
        ConfirmationTokens.clear();

        IntegratedServer server = mc.getSingleplayerServer();
        // Without an integrated server these stay "". execute would then abort, since it requires
        // a local server.
        capturedLevelId = server != null ? server.storageSource.getLevelId() : "";
        worldName = server != null ? server.getWorldData().getLevelName() : "";
        playerName = mc.getUser().getName();
    }

    public static StrikeMode mode() {
        return mode;
    }

    public static String levelId() {
        return capturedLevelId;
    }

    public static String worldName() {
        return worldName;
    }

    /** Stores both confirmation tokens and arms the strike. */
    public static void arm(ConfirmationTokens.Token bow, ConfirmationTokens.Token sign) {
        bowToken = bow;
        signToken = sign;
        state = State.ARMED;
    }

    /** Called when the server reports STRIKE_READY; only honoured when armed. */
    public static void onReady(StrikeMode serverMode, String levelIdFromServer) {
        // READY is reachable only from ARMED. STRIKE_READY without both tokens stored by arm() is
        // ignored.
        if (state != State.ARMED) {
            MiraLia.LOGGER.warn(
                    "[SFO] STRIKE_READY ignored: no signed playbill on this client");
            return;
        }
        mode = serverMode;
        serverLevelId = levelIdFromServer;
        state = State.READY;
    }

    /** Returns to idle and drops the tokens, unless a strike is in progress. */
    public static void reset() {
        // Without this guard, the logout caused by execute's own disconnect would send the strike
        // back to IDLE before the delete.
        if (state == State.DISCONNECTING || state == State.WAITING) return;
        state = State.IDLE;
        bowToken = null;
        signToken = null;
        ConfirmationTokens.clear();
    }

    /** True while disconnecting or waiting to delete. */
    public static boolean busy() {
        return state == State.DISCONNECTING || state == State.WAITING;
    }

    /** Driven from the client tick. */
    public static void tick(Minecraft mc) {
        switch (state) {
            // execute always leaves READY: to IDLE on failure, or to WAITING on success. It
            // therefore runs once per READY.
            case READY -> execute(mc);
            case WAITING -> {
                // At 20 ticks per second, 40 ticks is about 2 s. finish runs once, when the
                // counter reaches zero.
                if (--waitTicks <= 0) finish(mc);
            }
            default -> {}
        }
    }

    /** The disconnect half: guards, tokens, disconnect, sound, schedule the delete. */
    private static void execute(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        String levelId = capturedLevelId;

        // Tokens are checked against the LevelId captured at the Curtain Call.
        if (!ConfirmationTokens.chainValid(bowToken, signToken, levelId)) {
            // Tokens expired or invalid: ask again, delete nothing.
            MiraLia.LOGGER.info("[SFO] Strike tokens expired or invalid; asking again");
            state = State.IDLE;
            mc.setScreen(new StrikeTheSetScreen(mode));
            return;
        }
        // Only REAL and DRY_RUN proceed, and only when the mode equals the one shown to the
        // player.
        if (!mc.isLocalServer() || server == null || mc.player == null || mc.level == null
                || !server.isSingleplayerOwner(mc.player.getGameProfile())
                || (mode != StrikeMode.REAL && mode != StrikeMode.DRY_RUN)
                || mode != shownMode) {
            abort(mc, "preconditions failed (local " + mc.isLocalServer() + ", mode " + mode
                    + ", shown " + shownMode + ")", false);
            return;
        }
        String running = server.storageSource.getLevelId();
        // The captured, running and server-reported LevelIds must all agree.
        if (!running.equals(levelId) || !running.equals(serverLevelId)) {
            abort(mc, "level id changed: captured '" + levelId + "', running '" + running
                    + "', server '" + serverLevelId + "'", false);
            return;
        }

        // The name is refreshed from the running server for the final screens.
        worldName = server.getWorldData().getLevelName();
        try {
            // toRealPath resolves links and fails if the path is missing. The result is compared
            // again in finish after the disconnect.
            expectedPath = server.getWorldPath(LevelResource.ROOT).toRealPath();
        } catch (IOException | RuntimeException e) {
            abort(mc, "path guard 1: " + e, false);
            return;
        }

        // The sign token is consumed before disconnecting, so it cannot arm a second strike.
        ConfirmationTokens.consume(signToken);

        if (mode == StrikeMode.DRY_RUN) {
            // The dry-run acknowledgement is sent while the connection still exists.
            PacketDistributor.sendToServer(
                    new FinaleChoicePayload(FinaleChoicePayload.Choice.DRY_RUN_ACK, true));
        }

        ClientMetaState.get().saveNow();

        // The state is set before disconnecting, so the logout handler's reset() leaves the strike
        // alone.
        state = State.DISCONNECTING;
        mc.level.disconnect();
        mc.disconnect(new GenericMessageScreen(
                Component.translatable(STRIKING_KEY)));

        // Only delete once the integrated server is gone.
        if (mc.getSingleplayerServer() == null && server.isShutdown()) {
            mc.setScreen(new GenericMessageScreen(
                    Component.translatable(STRIKING_KEY)));
            mc.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.STRIKE_SET.value(), 1.0f, 1.0f));
            waitTicks = WAIT_TICKS;
            state = State.WAITING;
        } else {
            abort(mc, "the integrated server is still running", true);
        }
    }

    /** The delete half, after the wait. */
    private static void finish(Minecraft mc) {
        String levelId = capturedLevelId;
        LevelStorageSource source = mc.getLevelSource();

        // The world path must still resolve to the one seen before disconnecting.
        try {
            // The path is resolved by LevelId through the level source, independent of the server,
            // and must equal the real path seen before.
            Path again = source.getLevelPath(levelId).toRealPath();
            if (expectedPath == null || !again.equals(expectedPath)) {
                abort(mc, "path guard 2: " + again + " is not " + expectedPath, true);
                return;
            }
        } catch (IOException | RuntimeException e) {
            abort(mc, "path guard 2: " + e, true);
            return;
        }

        // Any mode other than REAL is treated as a dry run.
        boolean dryRun = mode != StrikeMode.REAL;
        if (dryRun) {
            MiraLia.LOGGER.info("[SFO] DRY RUN: would delete level '{}'", levelId);
        } else if (source.levelExists(levelId)) {
            LevelStorageSource.LevelStorageAccess access;
            try {
                access = source.createAccess(levelId);
            } catch (IOException | RuntimeException e) {
                abort(mc, "the world could not be opened for deletion (" + e + "); nothing was deleted", true);
                return;
            }
            // try-with-resources closes the access whether or not deletion succeeds.
            try (access) {
                access.deleteLevel();
            } catch (IOException | RuntimeException e) {
                // A failed deletion is recorded and reported on its own screen.
                SystemToast.onWorldDeleteFailure(mc, levelId);
                MiraLia.LOGGER.error("Failed to strike world {}", levelId, e);
                ClientMetaState.get().recordStrikePartial(levelId);
                ClientMetaState.get().saveNow();
                state = State.IDLE;
                mc.setScreen(new StrikePartialScreen(worldName));
                return;
            }
            MiraLia.LOGGER.info("[SFO] The set has been struck: level '{}' deleted", levelId);
        }
        if (!dryRun) {
            ClientMetaState.get().recordStruck(worldName);
            ClientMetaState.get().setPendingSplash(MetaTemplates.Splash.SET_STRUCK.id());
            ClientMetaState.get().saveNow();
        }

        state = State.IDLE;
        // Clearing here leaves no token from this ceremony usable again.
        ConfirmationTokens.clear();
        mc.setScreen(new FinalBowScreen(playerName, dryRun));
    }

    /**
     * Stops the Strike without deleting anything: logs the reason, drops the
     * tokens and shows an alert. When still connected, the server is told the
     * strike was not signed.
     */
    private static void abort(Minecraft mc, String reason, boolean disconnected) {
        MiraLia.LOGGER.error("[SFO] The Strike was stopped, nothing was deleted: {}", reason);
        state = State.IDLE;
        ConfirmationTokens.clear();
        // After a disconnect the player returns to the title screen. Otherwise the server is told
        // the strike was not signed, when a connection exists, and the alert simply closes.
        Runnable back = disconnected
                ? () -> mc.setScreen(new TitleScreen())
                : () -> {
                    if (mc.getConnection() != null) {
                        PacketDistributor.sendToServer(new FinaleChoicePayload(
                                FinaleChoicePayload.Choice.STRIKE_SIGNED, false));
                    }
                    mc.setScreen(null);
                };
        mc.setScreen(new AlertScreen(back,
                Component.translatable(ABORTED_TITLE_KEY),
                Component.translatable(ABORTED_KEY)));
    }
}
