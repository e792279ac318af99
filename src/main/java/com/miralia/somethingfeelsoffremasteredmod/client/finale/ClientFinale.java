/*
 * Takes finale steps from a listener registered during client setup, queues them, and drains the
 * queue on each client tick after advancing WorldStrike, turning each step into sound, screen or
 * strike changes. The queue, duck deadline, tracked music instance and last step are static and
 * shared by the tick, sound and logout handlers. Logging out clears all of them so nothing carries
 * into the next session.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.finale;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientPayloadHandlers;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.client.screen.CurtainCallScreen;
import com.miralia.somethingfeelsoffremasteredmod.client.screen.SignThePlaybillScreen;
import com.miralia.somethingfeelsoffremasteredmod.client.screen.StrikeTheSetScreen;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.FinalePayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * The finale's client side: queues the FinalePayload steps the server sends
 * and applies them on the client tick, ducks audio after the slam, plays the
 * finale music, and mutes other music once the finale state flag is set.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class ClientFinale {

    /** How long audio stays ducked after the slam: four seconds. */
    public static final long DUCK_MILLIS = 4_000L;

    private ClientFinale() {}

    /** Mod-bus wiring for the client-only setup. */
    @EventBusSubscriber(modid = "miralia", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Each payload the listener receives is only appended here; nothing is applied until
            // the next client tick drains the queue.
            ClientPayloadHandlers.listenFinale(PENDING::add);
        }
    }

    /**
     * Used first-in first-out: add appends at the tail and poll takes from the head.
     */
    private static final Deque<FinalePayload> PENDING = new ArrayDeque<>();
    /**
     * A wall-clock deadline in milliseconds; zero means no duck is pending.
     */
    private static long duckUntil;
    private static SoundInstance music;
    /**
     * Updated before the step is handled, so it records steps whose handling threw or returned
     * early.
     */
    private static FinaleStep lastStep;

    /**
     * Advances the Strike, then applies every queued finale payload in
     * arrival order.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // The strike advances before this tick's payloads, so a STRIKE_READY handled below only
        // executes on the following tick.
        WorldStrike.tick(mc);

        while (!PENDING.isEmpty()) {
            FinalePayload payload = PENDING.poll();
            // A failing step is logged and skipped so later queued steps still run.
            try {
                handle(mc, payload);
            } catch (RuntimeException e) {
                // Log and keep processing the remaining steps.
                MiraLia.LOGGER.error(
                        "[SFO] finale step {} failed on the client", payload.step(), e);
            }
        }
    }

    private static void handle(Minecraft mc, FinalePayload payload) {
        lastStep = payload.step();
        switch (payload.step()) {
            case CURTAIN_UP -> {
                // All music and sounds halt before the slam.
                mc.getMusicManager().stopPlaying();
                mc.getSoundManager().stop();
            }
            // For example, a slam at millis 10_000 sets the deadline to 14_000, and slamDucking
            // stays true through 14_000.
            case THE_SLAM -> duckUntil = Util.getMillis() + DUCK_MILLIS;
            case GALLERY -> {
                mc.getMusicManager().stopPlaying();
                playMusic(mc, SimpleSoundInstance.forMusic(ModSounds.MUSIC_LAST_LIGHT.value()));
            }
            case CURTAIN_CALL -> {
                // Without a player, nothing is captured and no screen opens, though lastStep
                // already holds this step.
                if (mc.player == null) return;
                WorldStrike.captureAtCurtainCall(mc, payload.strikeMode());
                // Resume is requested when any argument equals "!resume".
                boolean resume = payload.args().contains("!resume");
                stopMusic(mc);
                mc.setScreen(new CurtainCallScreen(payload.args(), payload.strikeMode(), resume));
            }
            // With no arguments the server LevelId becomes an empty string, which execute later
            // compares with the running LevelId.
            case STRIKE_READY -> WorldStrike.onReady(payload.strikeMode(),
                    payload.args().isEmpty() ? "" : payload.args().get(0));
            case HOLDOVER -> {
                // reset does nothing while disconnecting or waiting, so a holdover cannot
                // interrupt a strike already underway.
                WorldStrike.reset();
                stopMusic(mc);
                // Only finale screens are closed; any other open screen stays.
                if (isFinaleScreen(mc.screen)) mc.setScreen(null);
            }
            default -> {}
        }
    }

    public static boolean isFinaleScreen(Screen screen) {
        return screen instanceof CurtainCallScreen
                || screen instanceof StrikeTheSetScreen
                || screen instanceof SignThePlaybillScreen;
    }

    public static void playMusic(Minecraft mc, SoundInstance instance) {
        // Only one instance is tracked, so the previous one is stopped first or it could no longer
        // be stopped through stopMusic.
        stopMusic(mc);
        music = instance;
        mc.getSoundManager().play(instance);
    }

    public static void stopMusic(Minecraft mc) {
        if (music != null) {
            mc.getSoundManager().stop(music);
            music = null;
        }
    }

    /**
     * While client state flag 8 is set, every music sound except the two
     * finale cues is silenced.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // Null sounds and sounds outside the music source pass through unchanged.
        if (sound == null || sound.getSource() != SoundSource.MUSIC) return;
        if (!ClientState.has(DescentSyncPayload.FLAG_FINALE_ACTIVE)) return;
        ResourceLocation id = sound.getLocation();
        if (id.equals(ModSounds.MUSIC_LAST_LIGHT.getId())
                || id.equals(ModSounds.MUSIC_CURTAIN_CALL.getId())) {
            return;
        }
        // A null sound cancels playback of this event's sound.
        event.setSound(null);
    }

    /** True during the four seconds after the slam. */
    public static boolean slamDucking() {
        // The zero check keeps the duck off before any slam and after logout resets the deadline.
        return duckUntil != 0 && Util.getMillis() <= duckUntil;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Queued steps from the old connection are dropped so they cannot apply to the next world.
        PENDING.clear();
        lastStep = null;
        duckUntil = 0;
        music = null;
        WorldStrike.reset();
    }

    public static FinaleStep lastStep() {
        return lastStep;
    }
}
