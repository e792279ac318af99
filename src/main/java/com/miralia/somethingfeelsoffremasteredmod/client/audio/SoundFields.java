package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.fml.util.ObfuscationReflectionHelper;

/**
 * Reflective access to {@link AbstractSoundInstance}'s protected volume/pitch, resolved through
 * {@link ObfuscationReflectionHelper}. If a field can't be found it stays {@code null} and every caller degrades
 * gracefully (the sound stays unscaled) instead of throwing.
 */
final class SoundFields {
    private SoundFields() {}

    @Nullable
    private static final Field VOLUME = find("volume");

    @Nullable private static final Field PITCH = find("pitch");

    @Nullable
    private static Field find(String name) {
        try {
            // A missing field surfaces as an unchecked exception, caught below so class loading
            // still succeeds.
            return ObfuscationReflectionHelper.findField(AbstractSoundInstance.class, name);
        } catch (RuntimeException e) {
            MiraLia.LOGGER
                    .warn("[SFO] sound field {} not found; ambience falls back to skipping", name);
            return null;
        }
    }

    static boolean scaleVolume(SoundInstance sound, float factor) {
        return scale(VOLUME, sound, factor);
    }

    static boolean scalePitch(SoundInstance sound, float factor) {
        return scale(PITCH, sound, factor);
    }

    private static boolean scale(@Nullable Field field, SoundInstance sound, float factor) {
        // Only AbstractSoundInstance carries these fields; any other instance is left untouched
        // and reports false.
        if (field == null || !(sound instanceof AbstractSoundInstance inst)) return false;
        try {
            // Multiplies the current value, so repeated calls compound: two 0.97 scalings of pitch
            // 1.0 give about 0.941.
            field.setFloat(inst, field.getFloat(inst) * factor);
            return true;
        } catch (IllegalAccessException | RuntimeException e) {
            return false; // a field that refuses access degrades, it doesn't crash the tick
        }
    }
}
