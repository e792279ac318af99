// Stand-in for Minecraft's BucketItem: a bucket holding a fluid it can empty into the world.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Used on a block (the game ray-casts the block looked at; here it is the clicked one): a block that takes the fluid
     *  gets it, otherwise it is poured on the clicked face. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(context.getClickLocation(), context.getClickedFace(), pos, false);
        boolean takes = state.getBlock() instanceof LiquidBlockContainer c && c.canPlaceLiquid(context.getPlayer(), level, pos, state, content);
        if (!emptyContents(context.getPlayer(), level, takes ? pos : pos.relative(context.getClickedFace()), hit, context.getItemInHand()))
            return net.minecraft.world.InteractionResult.FAIL;
        return net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Pours the fluid at pos (or next to the hit block); true if it was placed. */
    public boolean emptyContents(@Nullable Player player, Level level, BlockPos pos, @Nullable BlockHitResult hit, @Nullable ItemStack container) {
        if (content == Fluids.EMPTY) return false;
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        boolean replaceable = state.canBeReplaced(content);
        boolean blockTakesFluid = block instanceof LiquidBlockContainer c && c.canPlaceLiquid(player, level, pos, state, content);
        if (!state.isAir() && !replaceable && !blockTakesFluid) {
            return hit != null && emptyContents(player, level, hit.getBlockPos().relative(hit.getDirection()), null, container);
        }
        if (blockTakesFluid) {
            ((LiquidBlockContainer) block).placeLiquid(level, pos, state, content.defaultFluidState());
            return true;
        }
        if (!level.isClientSide() && replaceable && !state.liquid()) level.destroyBlock(pos, true);
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE) || state.getFluidState().isSource();
    }
}
