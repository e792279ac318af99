package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides which blocks count as plants for the ledger.
 */
public final class Plants {
    private Plants() {}

    /**
     * Is the block with this id a plant? Judged by its default state; an
     * unknown id is not a plant.
     */
    public static boolean isPlant(ResourceLocation blockId) {
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(blockId);
        // An id not in the block registry gives an empty Optional and counts as not a plant.
        return block.isPresent() && isPlant(block.get().defaultBlockState());
    }

    public static boolean isPlant(BlockState state) {
        // instanceof also admits any subclass of these block classes.
        Block block = state.getBlock();
        // Plant block classes: bushes, sugar cane, bamboo, vines, growing
        // plants, cactus, cocoa and chorus.
        if (block instanceof BushBlock || block instanceof SugarCaneBlock
                || block instanceof BambooStalkBlock || block instanceof BambooSaplingBlock
                || block instanceof VineBlock
                || block instanceof GrowingPlantBlock
                || block instanceof CactusBlock || block instanceof CocoaBlock
                || block instanceof ChorusPlantBlock || block instanceof ChorusFlowerBlock) {
            return true;
        }
        // Otherwise by tag: crops, saplings, replaceable vegetation, cave vines,
        // and flowers that are not also leaves.
        return state.is(BlockTags.CROPS) || state.is(BlockTags.SAPLINGS)
                || (state.is(BlockTags.REPLACEABLE) && state.is(BlockTags.REPLACEABLE_BY_TREES)
                        && !(block instanceof LiquidBlock))
                || state.is(BlockTags.CAVE_VINES)
                || (state.is(BlockTags.FLOWERS) && !state.is(BlockTags.LEAVES));
    }
}
