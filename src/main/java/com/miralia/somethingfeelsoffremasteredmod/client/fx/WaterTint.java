package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.util.FastColor;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Water grows colder and greyer as the descent goes on. The tint is baked into chunk meshes, so it
 * moves in steps, one per phase, and {@link #update} tells the caller when the chunks must be
 * rebuilt. A false dawn clears it.
 */
public final class WaterTint {

    /** How far the biome water colour is pulled toward {@link #COLD}, by phase; phase 8 reuses 1. */
    private static final float[] LEVELS = {0f, 0.06f, 0.12f, 0.20f, 0.30f, 0.16f, 0.42f, 0.50f};
    /** A cold slate grey. */
    private static final int COLD = 0x3A4652;

    /** The level now baked into the meshes. */
    private static float level;

    private WaterTint() {}

    /** Sets the tint for a phase; true when it changed, so the chunks need a rebuild. */
    public static boolean update(int phase, boolean falseDawn) {
        float next = falseDawn ? 0f : levelFor(phase);
        if (next == level) return false;
        level = next;
        return true;
    }

    public static void reset() {
        level = 0f;
    }

    static float levelFor(int phase) {
        if (phase == 8) return LEVELS[1];
        return phase >= 0 && phase < LEVELS.length ? LEVELS[phase] : 0f;
    }

    /** The biome water colour with the current tint applied. */
    static int tint(int water) {
        if (level <= 0f) return water;
        return FastColor.ARGB32.lerp(level, water | 0xFF000000, COLD | 0xFF000000);
    }

    @EventBusSubscriber(modid = "miralia", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onBlockColors(RegisterColorHandlersEvent.Block event) {
            // Replaces the vanilla water colour (the biome's) with the tinted one; with no level,
            // -1 keeps the item and particle default.
            event.register((state, getter, pos, tintIndex) -> getter != null && pos != null
                            ? tint(BiomeColors.getAverageWaterColor(getter, pos)) : -1,
                    Blocks.WATER, Blocks.BUBBLE_COLUMN, Blocks.WATER_CAULDRON);
        }
    }
}
