/*
 * Block with a single integer state property recording one to five scratch marks, defaulting to
 * one. The codec rebuilds the block from its properties, and withMarks turns any integer into a
 * valid state.
 */
package com.miralia.somethingfeelsoffremasteredmod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Stone carrying between one and five scratch marks.
 */
public class ScratchedStoneBlock extends Block {

    public static final MapCodec<ScratchedStoneBlock> CODEC = simpleCodec(ScratchedStoneBlock::new);
    /**
     * setValue rejects any value outside 1 to 5, which is why callers should go through withMarks.
     */
    public static final IntegerProperty MARKS = IntegerProperty.create("marks", 1, 5);

    public ScratchedStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(MARKS, 1));
    }

    @Override
    protected MapCodec<? extends ScratchedStoneBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without adding MARKS here, the state definition would lack the property and setValue in
        // the constructor would fail.
        builder.add(MARKS);
    }

    /** State with the scratch count clamped into range. */
    public BlockState withMarks(int marks) {
        // Clamps before setting, so withMarks(7) gives 5 and withMarks(0) gives 1.
        return defaultBlockState().setValue(MARKS, Math.max(1, Math.min(5, marks)));
    }
}
