package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

/**
 * The Tab-list double: adds a copy of a recently-near player's profile (or the
 * local player's own) to the tab list for a while, under a fresh UUID with the
 * same default skin.
 */
public final class TabListDouble {
    /**
     * Radius in blocks, compared squared (32 * 32 = 1024) against distanceToSqr.
     */
    private static final double NEAR = 32.0;
    private static final int MAX_REMEMBERED = 16;

    /** Recently-near players, insertion-ordered (oldest evicted first). */
    private static final Map<UUID, GameProfile> NEARBY = new LinkedHashMap<>();

    /** The connection the clone was added to, kept to remove it again. */
    private static ClientPacketListener connection;
    /**
     * The clone currently listed, or null when none is.
     */
    private static PlayerInfo fake;
    private static int ticksLeft;

    private TabListDouble() {
    }

    /**
     * Adds the clone for {@code durationTicks} (at least 20). Returns whether a clone
     * was added; a disabled feature or a missing connection or player adds nothing.
     */
    public static boolean start(int durationTicks, int seed) {
        if (!ClientConfig.metaTabList()) return false;
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener con = mc.getConnection();
        if (con == null || mc.player == null) return false;
        // Any earlier clone is removed first, so at most one exists at a time.
        clear();

        // The same seed picks the same source from the same remembered set.
        Optional<GameProfile> source = pickSource(mc, con, new Random(seed));
        if (source.isEmpty()) return false;
        GameProfile original = source.get();

        // Fresh UUID whose default skin matches the original's.
        GameProfile copy = new GameProfile(matchingUuid(original.getId(), new Random(seed ^ 0x5F0F)),
                original.getName());
        // Properties such as skin textures are copied, so the clone carries the original's profile
        // data.
        copy.getProperties().putAll(original.getProperties());

        PlayerInfo own = con.getPlayerInfo(original.getId());
        DoubleInfo info = new DoubleInfo(copy, own);
        // Added to both the map and the listed set. clear() removes it from both.
        con.playerInfoMap.put(copy.getId(), info);
        con.listedPlayers.add(info);

        connection = con;
        fake = info;
        // Floor of 20 ticks, so a duration of 5 becomes 20.
        ticksLeft = Math.max(20, durationTicks);
        return true;
    }

    public static void clear() {
        if (fake != null && connection != null) {
            try {
                connection.listedPlayers.remove(fake);
                // The two-argument remove drops the entry only while it still maps to the clone,
                // leaving a real player who holds that UUID.
                connection.playerInfoMap.remove(fake.getProfile().getId(), fake);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.debug("[SFO] could not remove the Tab double", e);
            }
        }
        // Reset even when removal threw, so a broken connection cannot keep the clone alive in
        // this state.
        fake = null;
        connection = null;
        ticksLeft = 0;
    }

    /** Per-tick upkeep: expiry of the clone plus the near-player sampler. */
    static void tick(long clientTicks) {
        Minecraft mc = Minecraft.getInstance();

        // Remove the clone when the connection changes, the feature is turned off,
        // or its time runs out.
        if (fake != null) {
            // A reference check: any new connection, including null, counts as a change.
            if (mc.getConnection() != connection
                    || !ClientConfig.metaTabList()
                    || --ticksLeft <= 0) {
                clear();
            }
        }

        // The sampler: every five seconds, remember who is near.
        if (clientTicks % 100 == 0 && mc.player != null && mc.level != null && mc.getConnection() != null) {
            for (AbstractClientPlayer other : mc.level.players()) {
                if (other == mc.player) continue;
                if (other.distanceToSqr(mc.player) > NEAR * NEAR) continue;
                PlayerInfo info = mc.getConnection().getPlayerInfo(other.getUUID());
                if (info == null || info == fake) continue; // never harvest the clone
                // Move to the newest position; evict the oldest beyond the cap.
                NEARBY.remove(other.getUUID());
                NEARBY.put(other.getUUID(), info.getProfile());
                while (NEARBY.size() > MAX_REMEMBERED) {
                    // The first key in iteration order is the oldest entry.
                    NEARBY.remove(NEARBY.keySet().iterator().next());
                }
            }
        }
    }

    /**
     * Connection change: drop the clone with the connection it lived on, and
     * the remembered profiles with it.
     */
    static void onConnectionChange() {
        clear();
        NEARBY.clear();
    }

    /**
     * Picks what to clone: outside singleplayer, a recently-near player, preferring
     * those no longer in the tab list; otherwise the local player.
     */
    private static Optional<GameProfile> pickSource(Minecraft mc, ClientPacketListener con, Random random) {
        // A hosted world listing at most the local player always clones the local player.
        boolean singleplayerish = mc.hasSingleplayerServer()
                && con.getListedOnlinePlayers().size() <= 1;
        if (!singleplayerish && !NEARBY.isEmpty()) {
            List<GameProfile> offline = new ArrayList<>();
            List<GameProfile> online = new ArrayList<>();
            for (GameProfile profile : NEARBY.values()) {
                (con.getPlayerInfo(profile.getId()) == null ? offline : online).add(profile);
            }
            // Profiles no longer in the tab list are preferred. Listed ones are used only when
            // none have left.
            List<GameProfile> pool = offline.isEmpty() ? online : offline;
            if (!pool.isEmpty()) {
                return Optional.of(pool.get(random.nextInt(pool.size())));
            }
        }
        // mc.player is non-null here because start() checks it.
        PlayerInfo own = con.getPlayerInfo(mc.player.getUUID());
        return Optional.of(own != null ? own.getProfile() : mc.player.getGameProfile());
    }

    /**
     * Draws up to 256 random UUIDs looking for one with the same default skin as
     * {@code original}; falls back to the last draw.
     */
    private static UUID matchingUuid(UUID original, Random random) {
        PlayerSkin wanted = DefaultPlayerSkin.get(original);
        UUID candidate = new UUID(random.nextLong(), random.nextLong());
        for (int i = 0; i < 256; i++) {
            candidate = new UUID(random.nextLong(), random.nextLong());
            // Default skins are derived from the UUID, so random draws can match. After 256
            // misses, the last draw is returned even if its skin differs.
            if (DefaultPlayerSkin.get(candidate).equals(wanted)) return candidate;
        }
        return candidate;
    }

    /** The shallow clone: copies the original's game mode and latency. */
    private static final class DoubleInfo extends PlayerInfo {
        DoubleInfo(GameProfile profile, PlayerInfo original) {
            super(profile, false);
            if (original != null) {
                setGameMode(original.getGameMode());
                setLatency(original.getLatency());
            }
        }
    }
}
