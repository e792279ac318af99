package com.miralia.somethingfeelsoffremasteredmod.effect;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEffects;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;

/**
 * Applies the mod's effects and hooks their consequences: Sleepless slows
 * block breaking and is cleared by sleeping through the night. Everything is
 * gated on the {@code effects_enabled} toggle.
 */
@EventBusSubscriber(modid = "miralia")
public final class EffectHooks {

    /** Break-speed factor while the player has Sleepless. */
    public static final float SLEEPLESS_BREAK_SPEED = 0.9f;

    private EffectHooks() {
    }

    /** Applies the effect (ambient, no particles, no icon) while the effects
     *  toggle is on. Returns whether the effect was applied. */
    public static boolean apply(LivingEntity target, Holder<MobEffect> effect, int durationTicks) {
        // With the toggle off nothing is applied. The result is false, the same as when addEffect
        // refuses the effect, so callers cannot tell the two cases apart.
        if (!ServerConfig.effectsEnabled()) return false;
        // Amplifier 0 is level I. The flags are ambient, show particles and show icon, in that
        // order.
        return target.addEffect(new MobEffectInstance(effect, durationTicks, 0, true, false, false));
    }

    /** Sleepless: slows block breaking by {@link #SLEEPLESS_BREAK_SPEED}. */
    @SubscribeEvent
    static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (ServerConfig.effectsEnabled() && event.getEntity().hasEffect(ModEffects.SLEEPLESS)) {
            // This multiplies whatever speed earlier handlers already set, so the factor stacks: a
            // speed of 2.0 becomes 1.8.
            event.setNewSpeed(event.getNewSpeed() * SLEEPLESS_BREAK_SPEED);
        }
    }

    /** Sleeping through the night clears Sleepless from every sleeping player. */
    @SubscribeEvent
    static void onSleepFinished(SleepFinishedTimeEvent event) {
        // Client levels are skipped, so the effect is only ever removed on the server.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        for (ServerPlayer player : serverLevel.players()) {
            // Only players still in bed when the night ends lose the effect. Players who are awake
            // keep it.
            if (player.isSleeping() && player.hasEffect(ModEffects.SLEEPLESS)) {
                player.removeEffect(ModEffects.SLEEPLESS);
            }
        }
    }
}
