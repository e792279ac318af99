package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEffects;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Phantom footsteps: while the player is Sleepless and the descent blend is synced, a player footstep nearby
 * occasionally earns a quiet second step a few ticks later, as if someone walked the same path behind you.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class FootstepEcho {
    private FootstepEcho() {}

    static final int DELAY_TICKS = 6; // 0.3s: close enough to read as the same walker
    static final int MIN_GAP_TICKS = 30; // at most one echo every 1.5s
    static final float CHANCE = 0.20F;

    private record Pending(long due, ResourceLocation sound, double x, double y, double z) {}

    private static final Deque<Pending> PENDING = new ArrayDeque<>();
    private static final RandomSource RANDOM = RandomSource.create();
    private static long ticks;
    /**
     * Starting one full gap in the past lets the very first step qualify: at tick 0, 0 - (-30) =
     * 30, which is not below MIN_GAP_TICKS.
     */
    private static long lastEcho = -MIN_GAP_TICKS;

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || sound instanceof Echo || sound.getSource() != SoundSource.PLAYERS
                || !sound.getLocation().getPath().endsWith(".step")) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !player.hasEffect(ModEffects.SLEEPLESS) || !DescentBlend.synced()) {
            return;
        }
        double dx = sound.getX() - player.getX(), dy = sound.getY() - player.getY(), dz = sound.getZ() - player.getZ();
        // Squared distance against 2² = 4.0 avoids a square root; a step exactly two blocks away
        // still counts.
        if (dx * dx + dy * dy + dz * dz > 4.0) {
            return; // more than two blocks away — not your own step
        }
        // Only a scheduled echo moves lastEcho, so a failed chance roll does not restart the
        // 30-tick gap.
        if (ticks - lastEcho < MIN_GAP_TICKS || RANDOM.nextFloat() >= CHANCE) return;

        lastEcho = ticks;
        // ticks only grows and the delay is fixed, so due times are added in order; the tick loop
        // relies on this to stop at the first entry not yet due.
        PENDING.addLast(
                new Pending(ticks + DELAY_TICKS, echoSound(sound.getLocation()), sound.getX(), sound.getY(), sound.getZ()));
    }

    /** Swaps a vanilla step for its honest alias when client flag 256 is set. */
    static ResourceLocation echoSound(ResourceLocation step) {
        // Without flag 256, or with no alias for the path, the echo replays the step it heard.
        if (ClientState.has(DescentSyncPayload.FLAG_HONEST_SUBTITLES) && "minecraft".equals(step.getNamespace())) {
            DeferredHolder<SoundEvent, SoundEvent> alias = HonestAliases.alias(step.getPath());
            if (alias != null) return alias.getId();
        }
        return step;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused, ticks holds still, so queued echoes keep their remaining delay instead of
        // all firing on resume.
        if (mc.player == null || mc.isPaused()) return;
        ticks++;
        while (!PENDING.isEmpty() && PENDING.peekFirst().due() <= ticks) {
            Pending p = PENDING.pollFirst();
            // Echo instances are skipped in onPlaySound, so playing one never schedules another.
            mc.getSoundManager().play(new Echo(p.sound(), RANDOM, p.x(), p.y(), p.z()));
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the queue is dropped; ticks and lastEcho carry over into the next session.
        PENDING.clear();
    }

    /** A step heard second-hand: very quiet and slightly lower. */
    private static final class Echo extends SimpleSoundInstance {
        Echo(ResourceLocation sound, RandomSource random, double x, double y, double z) {
            // Not looping, no delay, linear falloff, world-positioned at the original step, volume
            // 0.11 and pitch 0.92.
            super(sound, SoundSource.PLAYERS, 0.11F, 0.92F, random, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false);
        }
    }
}
