package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * The client half of the held breath and the silence: for a number of ticks the world's own
 * sounds are cut off.
 *
 * <ul>
 *   <li>HELD_BREATH: the creatures hold still, so hostile and neutral mob sounds stop.</li>
 *   <li>SILENCE: every vanilla sound stops, music included.</li>
 * </ul>
 * Sounds already playing in a muted source are stopped at the start; new ones are dropped until
 * the window ends. The mod's own sounds (namespace {@code miralia}) pass: they are the reason for
 * the silence. The ambient beds read {@link #mode()} themselves.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class HeldBreathMute {

    public enum Mode { HELD_BREATH, SILENCE }

    /** Lengths used when the payload gives none; the same as the ambience mixer's. */
    private static final int DEFAULT_HELD_BREATH_TICKS = 80;
    private static final int DEFAULT_SILENCE_TICKS = 200;

    private static final SoundSource[] HELD_SOURCES = {SoundSource.HOSTILE, SoundSource.NEUTRAL};

    @Nullable
    private static Mode mode;
    private static int remaining;

    private HeldBreathMute() {}

    /**
     * Starts or extends a window. A shorter request never cuts a running one short, and a silence
     * is never weakened to a held breath while it lasts.
     */
    public static void start(Mode requested, int durationTicks) {
        int ticks = durationTicks > 0 ? durationTicks
                : requested == Mode.SILENCE ? DEFAULT_SILENCE_TICKS : DEFAULT_HELD_BREATH_TICKS;
        mode = mode == Mode.SILENCE ? Mode.SILENCE : requested;
        remaining = Math.max(remaining, ticks);
        Minecraft mc = Minecraft.getInstance();
        if (mode == Mode.SILENCE) {
            mc.getMusicManager().stopPlaying();
            for (SoundSource source : SoundSource.values()) mc.getSoundManager().stop(null, source);
        } else {
            for (SoundSource source : HELD_SOURCES) mc.getSoundManager().stop(null, source);
        }
    }

    /** The running window, or null when nothing is muted. */
    public static @Nullable Mode mode() {
        return mode;
    }

    /** Counts the window down; runs every client tick, paused or not. */
    public static void tick(Minecraft mc) {
        if (mode != null && --remaining <= 0) reset();
    }

    public static void reset() {
        mode = null;
        remaining = 0;
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (mode == null || sound == null || !"minecraft".equals(sound.getLocation().getNamespace())) return;
        if (mode == Mode.SILENCE || sound.getSource() == SoundSource.HOSTILE || sound.getSource() == SoundSource.NEUTRAL) {
            // Clearing the sound cancels its playback.
            event.setSound(null);
        }
    }
}
