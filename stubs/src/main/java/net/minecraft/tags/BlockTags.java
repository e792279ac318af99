// Stand-in for Minecraft's BlockTags: the vanilla block tags the mod uses (members resolved by TagTable).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only these tags exist here; the game's BlockTags defines many more, such as mineable/pickaxe.
 */
public final class BlockTags {
    public static final TagKey<Block> ALL_SIGNS = create("all_signs");
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> BEEHIVES = create("beehives");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> CAVE_VINES = create("cave_vines");
    public static final TagKey<Block> COMBINATION_STEP_SOUND_BLOCKS = create("combination_step_sound_blocks");
    public static final TagKey<Block> CORALS = create("corals");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> DEAD_BUSH_MAY_PLACE_ON = create("dead_bush_may_place_on");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> FENCE_GATES = create("fence_gates");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> INSIDE_STEP_SOUND_BLOCKS = create("inside_step_sound_blocks");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> OVERWORLD_NATURAL_LOGS = create("overworld_natural_logs");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> PORTALS = create("portals");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> SLABS = create("slabs");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> STAIRS = create("stairs");
    public static final TagKey<Block> STONE_BRICKS = create("stone_bricks");
    public static final TagKey<Block> TALL_FLOWERS = create("tall_flowers");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> TRAPDOORS = create("trapdoors");
    public static final TagKey<Block> WALLS = create("walls");
    public static final TagKey<Block> WALL_SIGNS = create("wall_signs");
    public static final TagKey<Block> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Block> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<Block> WOOL = create("wool");

    private BlockTags() {}

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)); }
}
