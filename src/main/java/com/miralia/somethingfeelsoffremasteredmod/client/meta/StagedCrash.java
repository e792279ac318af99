package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.client.screen.BlackScreen;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;

/**
 * Stages a fake crash at most once per world key and descent id. It refuses while LAN guests are
 * connected, both before and after the stall.
 */
public final class StagedCrash {
    /** Next-login flag recorded for the world after the fake crash. */
    public static final String FLAG_AFTER_CRASH = "after_fake_crash";
    /** The deliberate stall before the crash. */
    public static final long STALL_MILLIS = 3000L;

    /**
     * Reentry guard for the stall. It is reset in the finally block, so a refusal or an exception
     * never leaves it set.
     */
    private static boolean inProgress;

    private StagedCrash() {
    }

    /** Whether a fake crash is currently being staged. */
    public static boolean inProgress() {
        return inProgress;
    }

    /**
     * Attempts the fake crash. Returns {@code true} iff it was committed; returns
     * {@code false} when any gate fails.
     */
    public static boolean run() {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientConfig.metaFakeCrash() || mc.level == null || mc.player == null) return false;
        if (inProgress) return false;

        // An empty key refuses the crash, since its use could not be recorded against any world.
        Optional<String> worldKey = worldKey(mc);
        long descent = ClientState.descentId();
        ClientMetaState state = ClientMetaState.get();
        if (worldKey.isEmpty() || state.crashUsed(worldKey.get(), descent)) {
            MiraLia.LOGGER.debug(
                    "[SFO] fake crash refused: already used for this world and descent");
            return false;
        }
        if (hasLanGuests(mc)) {
            MiraLia.LOGGER.debug(
                    "[SFO] fake crash refused: LAN guests are connected");
            return false;
        }

        String username = mc.getUser().getName();
        // Set before the stall, so a second call made during the stall returns false.
        inProgress = true;
        try {
            // The deliberate stall.
            FakeFreeze.stall(STALL_MILLIS);

            // A guest may have joined during the stall — re-check before committing.
            if (hasLanGuests(mc)) {
                MiraLia.LOGGER.debug(
                        "[SFO] fake crash refused: a LAN guest joined during the stall");
                return false;
            }

            // Mark the crash as spent and persist before tearing down.
            state.markCrashUsed(worldKey.get(), descent);
            state.setPendingSplash(MetaTemplates.Splash.YOU_CAME_BACK.id());
            state.addNextLoginFlag(worldKey.get(), FLAG_AFTER_CRASH);
            // Saved before teardown, so the spent mark survives even if the disconnect throws or
            // the game stops first.
            state.saveNow();

            // Both overlays are dropped while the connection still exists. The Tab clone's removal
            // needs the connection it was added to.
            WindowTitleTrick.stop();
            TabListDouble.clear();
            try {
                if (mc.level != null) mc.level.disconnect(); // single-player teardown
                mc.disconnect(new BlackScreen());
            } catch (RuntimeException e) {
                MiraLia.LOGGER.warn(
                        "[SFO] the fake crash's disconnect failed", e);
            }
            // Saved again after the disconnect, whether or not it threw.
            state.saveNow();

            if (ClientConfig.metaFakeCrashReport()) {
                CrashReport report = new CrashReport("Ticking player",
                        new StagedCrashException(username));
                report.addCategory("Something Feels Off: Remastered")
                        .setDetail("Staged", "This crash was part of the mod's story. Nothing is broken.");
                // The report is handed to the game to raise after this method returns. Without the
                // report option, the game just stops.
                mc.delayCrash(report);
            } else {
                mc.stop();
            }
            return true;
        } finally {
            inProgress = false;
        }
    }

    /** LAN guests include the host as a player, hence {@code > 1}. */
    static boolean hasLanGuests(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        // Null outside a hosted world, so multiplayer servers never count as having LAN guests.
        return server != null && server.getPlayerCount() > 1;
    }

    /**
     * The store key for the current world: the level id in singleplayer, a hash of the
     * server address in multiplayer; empty when neither is available.
     */
    public static Optional<String> worldKey(Minecraft mc) {
        IntegratedServer single = mc.getSingleplayerServer();
        if (single != null) {
            try {
                // A throwing level-id lookup yields an empty key rather than propagating.
                return Optional.of("sp:" + single.storageSource.getLevelId());
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        }
        ServerData data = mc.getCurrentServer();
        if (data != null && data.ip != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Trimmed and lowercased, so " Example.org" and "example.org" share a key. The key
                // holds only "mp:" plus 64 hex digits, not the address.
                byte[] hash = digest.digest(data.ip.trim().toLowerCase(Locale.ROOT)
                        .getBytes(StandardCharsets.UTF_8));
                return Optional.of("mp:" + HexFormat.of().formatHex(hash));
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-256, so this branch is not expected in
                // practice.
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
