// Stand-in for Minecraft's LiquidBlock: the block form of a source fluid (water, lava).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    protected final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /**
     * Always the source state; Minecraft's LiquidBlock picks a state from the block's LEVEL, which
     * this stub does not have.
     */
    @Override
    protected FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
}
