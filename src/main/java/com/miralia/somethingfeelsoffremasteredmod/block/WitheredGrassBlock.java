/*
 * Block that answers tool actions the way grass does. A hoe turns it into farmland, but only when
 * the block above is air and the clicked face is not the bottom. A shovel's flatten action always
 * turns it into a dirt path. Any other action falls through to the base block, and the simulate
 * flag does not change the result.
 */
package com.miralia.somethingfeelsoffremasteredmod.block;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * Withered grass that hoes and shovels treat like ordinary grass.
 */
public class WitheredGrassBlock extends Block {

    public static final MapCodec<WitheredGrassBlock> CODEC = simpleCodec(WitheredGrassBlock::new);

    public WitheredGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends WitheredGrassBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockState getToolModifiedState(BlockState state, UseOnContext context,
            ItemAbility itemAbility, boolean simulate) {
        // A hoe tills it to farmland and a shovel flattens it to a path.
        if (!context.getItemInHand().canPerformAction(itemAbility)) {
            // Returning null means the tool makes no change.
            return null;
        }
        if (itemAbility == ItemAbilities.HOE_TILL) {
            // Clicking the bottom face, or a block with something solid above it, returns null, so
            // no tilling happens.
            return context.getLevel().getBlockState(context.getClickedPos().above()).isAir()
                && context.getClickedFace() != Direction.DOWN
                ? Blocks.FARMLAND.defaultBlockState() : null;
        }
        if (itemAbility == ItemAbilities.SHOVEL_FLATTEN) {
            return Blocks.DIRT_PATH.defaultBlockState();
        }
        // Actions such as axe stripping get whatever the base Block returns.
        return super.getToolModifiedState(state, context, itemAbility, simulate);
    }
}
