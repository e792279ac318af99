package com.miralia.somethingfeelsoffremasteredmod.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Keys for the Wings dimension.
 */
public final class ModDimensions {

    private ModDimensions() {}

    /**
     * This one id names the level, the stem, the dimension type, the biome and the effects
     * location. Data files for each must all use the path the_wings.
     */
    public static final ResourceLocation THE_WINGS_ID =
            ResourceLocation.fromNamespaceAndPath("miralia", "the_wings");

    public static final ResourceKey<Level> THE_WINGS =
            ResourceKey.create(Registries.DIMENSION, THE_WINGS_ID);
    public static final ResourceKey<LevelStem> THE_WINGS_STEM =
            ResourceKey.create(Registries.LEVEL_STEM, THE_WINGS_ID);
    public static final ResourceKey<DimensionType> THE_WINGS_TYPE =
            ResourceKey.create(Registries.DIMENSION_TYPE, THE_WINGS_ID);
    public static final ResourceKey<Biome> THE_WINGS_BIOME =
            ResourceKey.create(Registries.BIOME, THE_WINGS_ID);

    /** Client-side rendering (sky/fog) keyed by the dimension's effects location. */
    public static final ResourceLocation THE_WINGS_EFFECTS = THE_WINGS_ID;

    /** Plot geometry: spacing between plots and the plot Y level. */
    public static final int PLOT_SPACING = 2048;
    public static final int PLOT_Y = 64;

    /** True when the level is the Wings. */
    public static boolean isWings(net.minecraft.world.level.Level level) {
        // Reference comparison works because ResourceKey.create interns its keys, so equal keys
        // are the same instance.
        return level.dimension() == THE_WINGS;
    }
}
