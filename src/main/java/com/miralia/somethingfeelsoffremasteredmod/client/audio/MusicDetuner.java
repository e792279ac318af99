package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Music, slowly going wrong. Vanilla tracks get a little flatter as the descent deepens, and the deeper it goes the
 * more often a fresh track simply doesn't play. Menu music, the {@code HOUSE_LIGHTS} phase and the false dawn are left
 * alone.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class MusicDetuner {
    private MusicDetuner() {}

    /** Barely off at the top of the descent, noticeably flatter toward the dark. */
    static final float PITCH_START = 0.97F;

    static final float PITCH_DEEPEST = 0.94F;

    /** How often a track is skipped, from the shallowest depth to the deepest. */
    static final float SKIP_START = 0.10F;

    static final float SKIP_MAX = 0.60F;

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Maps each phase to a depth from 0 to 1. The default covers INTERMISSION's successors and any
     * phase not listed, which all count as deepest.
     */
    static double depth(DescentPhase phase) {
        return switch (phase) {
            case HOUSE_LIGHTS, SOMETHING_FEELS_OFF, HOLDOVER -> 0;
            case OBSERVED -> 0.2;
            case REHEARSAL -> 0.4;
            case WRONG_HOUSE -> 0.6;
            case INTERMISSION -> 0.8;
            default -> 1;
        };
    }

    static double active(DescentPhase phase) {
        return phase == DescentPhase.HOUSE_LIGHTS ? 0 : 1;
    }

    static float pitchFor(float depth, float wobble) {
        // Depth 0.5 gives 0.97 - 0.03 × 0.5 = 0.955, plus a wobble within ±0.005. The clamp keeps
        // the result within [0.94, 0.97] whatever the wobble.
        return Mth.clamp(PITCH_START - (PITCH_START - PITCH_DEEPEST) * depth + wobble, PITCH_DEEPEST, PITCH_START);
    }

    static float skipChance(float depth) {
        // Linear from 0.10 at depth 0 to 0.60 at depth 1; depth 0.5 gives 0.35.
        return SKIP_START + (SKIP_MAX - SKIP_START) * Mth.clamp(depth, 0, 1);
    }

    /**
     * LOW priority runs after normal-priority handlers, so this sees any sound they substituted.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || sound.getSource() != SoundSource.MUSIC) return;
        if (!"minecraft".equals(sound.getLocation().getNamespace())) return; // only vanilla tracks are touched
        if (!ClientConfig.audioDetuneMusic() || !DescentBlend.synced()) return;
        if (Minecraft.getInstance().level == null) return; // menu music untouched
        if (ClientState.falseDawn()) return;

        float active = DescentBlend.blend(MusicDetuner::active);
        // The blended value acts as a probability. While blending out of HOUSE_LIGHTS, only that
        // fraction of tracks is affected at all.
        if (active <= 0 || RANDOM.nextFloat() >= active) return;

        float depth = DescentBlend.blend(MusicDetuner::depth);
        if (RANDOM.nextFloat() < skipChance(depth)) {
            event.setSound(null); // silence, not the next track — the gap is the point
            return;
        }
        float wobble = (RANDOM.nextFloat() - 0.5F) * 0.01F;
        // The factor multiplies the track's current pitch rather than replacing it.
        SoundFields.scalePitch(sound, pitchFor(depth, wobble));
    }

}
