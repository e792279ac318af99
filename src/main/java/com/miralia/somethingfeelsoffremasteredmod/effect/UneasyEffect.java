/*
 * Defines a harmful-category mob effect tinted by COLOR; it overrides no hooks, so only category
 * and color reach the base class.
 */
package com.miralia.somethingfeelsoffremasteredmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Harmful marker effect; mechanically inert.
 */
public class UneasyEffect extends MobEffect {

    /** Effect color. */
    public static final int COLOR = 0x3B3F4A;

    public UneasyEffect() {
        super(MobEffectCategory.HARMFUL, COLOR);
    }
}
