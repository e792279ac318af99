// Stand-in for Minecraft's BuiltinDimensionTypes: the vanilla dimension type keys and effect ids.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltinDimensionTypes {
    public static final ResourceKey<DimensionType> OVERWORLD = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<DimensionType> NETHER = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<DimensionType> END = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("the_end"));
    public static final ResourceLocation OVERWORLD_EFFECTS = ResourceLocation.withDefaultNamespace("overworld");
    public static final ResourceLocation NETHER_EFFECTS = ResourceLocation.withDefaultNamespace("the_nether");
    public static final ResourceLocation END_EFFECTS = ResourceLocation.withDefaultNamespace("the_end");
}
