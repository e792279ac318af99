package com.miralia.somethingfeelsoffremasteredmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Neutral marker effect; it has no behaviour of its own.
 */
public class MisrememberingEffect extends MobEffect {

    /** Effect color. */
    public static final int COLOR = 0x5C5646;

    public MisrememberingEffect() {
        // The neutral category means it counts as neither beneficial nor harmful. Nothing here
        // adds tick behaviour.
        super(MobEffectCategory.NEUTRAL, COLOR);
    }
}
