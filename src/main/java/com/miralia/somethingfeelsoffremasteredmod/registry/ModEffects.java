/*
 * Registers three mob effects, uneasy, sleepless and misremembering, under the miralia namespace,
 * each created by its own effect class's no-argument constructor when the registry is filled.
 */
package com.miralia.somethingfeelsoffremasteredmod.registry;

import com.miralia.somethingfeelsoffremasteredmod.effect.MisrememberingEffect;
import com.miralia.somethingfeelsoffremasteredmod.effect.SleeplessEffect;
import com.miralia.somethingfeelsoffremasteredmod.effect.UneasyEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {

    private ModEffects() {}

    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "miralia");

    public static final DeferredHolder<MobEffect, MobEffect> UNEASY =
            MOB_EFFECTS.register("uneasy", UneasyEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> SLEEPLESS =
            MOB_EFFECTS.register("sleepless", SleeplessEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> MISREMEMBERING =
            MOB_EFFECTS.register("misremembering", MisrememberingEffect::new);

    /**
     * Must be given the mod event bus; the effects only enter the registry once this register is
     * attached to it.
     */
    public static void register(IEventBus modBus) {
        MOB_EFFECTS.register(modBus);
    }
}
