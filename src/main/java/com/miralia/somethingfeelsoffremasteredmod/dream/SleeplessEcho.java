package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.GhostTrackRecorder;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEffects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Echoing footsteps for players with Sleepless: now and then a few quiet copies of the player's
 * own step sounds are played to them a moment after they walk.
 */
@EventBusSubscriber(modid = "miralia")
public final class SleeplessEcho {
    private SleeplessEcho() {}

    /** Ticks between reading a step and playing its echo. */
    static final int DELAY_TICKS = 6;
    /** Ticks between the echoed steps. */
    static final int STEP_TICKS = 8;
    /** Chance per sample that an echo starts. */
    static final float CHANCE = 0.05f;
    /** Minimum ticks between two echoes for the same player. */
    static final int COOLDOWN_TICKS = 45 * 20;
    /** Squared horizontal speed that counts as walking. */
    static final double WALKING = 1.0;

    /** Server tick of each player's last echo. */
    private static final Map<UUID, Long> LAST_RUN = new HashMap<>();

    /** Rolls for an echo for a walking player who has Sleepless. */
    static void sample(ServerPlayer player) {
        // Config and effect checks come first, then movement, shield and dimension.
        if (!ServerConfig.effectsEnabled() || !player.hasEffect(ModEffects.SLEEPLESS)) return;
        if (!walking(player) || ShieldManager.isShielded(player) || WingsDimension.isWings(player.level())) return;

        MinecraftServer server = player.server;
        long now = server.getTickCount();
        Long last = LAST_RUN.get(player.getUUID());
        // 900 ticks is 45 seconds at 20 ticks per second.
        if (last != null && now - last < COOLDOWN_TICKS) return;
        // The chance is rolled only after the cooldown passes, and the cooldown restarts only when
        // an echo actually starts.
        if (player.getRandom().nextFloat() >= CHANCE) return;

        LAST_RUN.put(player.getUUID(), now);
        // Two to four ghost steps, spaced like a real gait.
        int steps = 2 + player.getRandom().nextInt(3);
        // The UUID is captured rather than the player, so each later step looks up the current
        // player object or skips if they left.
        UUID uuid = player.getUUID();
        for (int i = 0; i < steps; i++) {
            // Example: 3 steps at ticks +1, +9 and +17. Each echo plays DELAY_TICKS later, at +7,
            // +15 and +23.
            ServerScheduler.later(1 + i * STEP_TICKS, () -> step(server, uuid));
        }
    }

    private static boolean walking(ServerPlayer player) {
        if (!player.onGround() || player.isShiftKeyDown() || player.isInWater()) return false;
        if (player.isPassenger() || player.isSpectator() || player.isSleeping()) return false;
        Vec3 motion = GhostTrackRecorder.motion(player);
        // Squared, so no square root is taken. 1.0 means a horizontal speed of 1 in the units
        // GhostTrackRecorder.motion reports.
        return motion.x * motion.x + motion.z * motion.z >= WALKING;
    }

    /**
     * One ghost step. The ground block is read now so the echo uses that block's step sound, only
     * quieter and slightly lower.
     */
    private static void step(MinecraftServer server, UUID uuid) {
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        // Re-checked at every step, since the player may have stopped, crouched or entered water
        // since the roll.
        if (player == null || !player.onGround() || player.isShiftKeyDown() || player.isInWater()) return;

        BlockPos below = player.getOnPos();
        BlockState ground = player.level().getBlockState(below);
        if (ground.isAir()) return;

        SoundType sound = ground.getSoundType(player.level(), below, player);
        // One block above the block below the player, at the player's horizontal position.
        Vec3 where = new Vec3(player.getX(), below.getY() + 1.0, player.getZ());
        float volume = sound.getVolume() * 0.14f;
        float pitch = sound.getPitch() * 0.94f;
        ResourceKey<Level> dimension = player.level().dimension();

        // Played later at the recorded spot, unless the player has left or changed dimension.
        ServerScheduler.later(DELAY_TICKS, () -> {
            ServerPlayer live = server.getPlayerList().getPlayer(uuid);
            // `where` holds coordinates in the old level, so the cue is dropped after a dimension
            // change.
            if (live == null || live.level().dimension() != dimension) return;
            CueSender.queue(live,
                    Cue.sound(sound.getStepSound(), where, volume, pitch, SoundSource.PLAYERS));
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Keeps the map from growing with players who have left.
        LAST_RUN.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The server tick count starts over with a new server, so old entries would block echoes
        // with a bogus cooldown.
        LAST_RUN.clear();
    }
}
