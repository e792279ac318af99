package com.miralia.somethingfeelsoffremasteredmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Harmful effect; its consequences (slower block breaking, cleared by
 * sleeping) live in {@code EffectHooks}.
 */
public class SleeplessEffect extends MobEffect {

    /** Effect color. */
    public static final int COLOR = 0x2E2A3D;

    public SleeplessEffect() {
        // The harmful category only. The slower breaking and the clearing on sleep are handled by
        // event handlers, not here.
        super(MobEffectCategory.HARMFUL, COLOR);
    }
}
