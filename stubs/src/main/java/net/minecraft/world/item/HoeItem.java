// Stand-in for Minecraft's HoeItem: a hoe; used on a block it tills it, as the block's tool-modified state says (NeoForge).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class HoeItem extends Item {
    public HoeItem(Item.Properties properties) { super(properties); }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return ability == ItemAbilities.HOE_TILL; }

    @Override
    public InteractionResult useOn(UseOnContext context) { return modify(context, ItemAbilities.HOE_TILL); }

    /** Turns the clicked block into its tool-modified state for the ability, if it has one. */
    static InteractionResult modify(UseOnContext context, ItemAbility ability) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        BlockState modified = state.getBlock().getToolModifiedState(state, context, ability, false);
        if (modified == null) return InteractionResult.PASS;
        level.setBlock(pos, modified, Block.UPDATE_ALL_IMMEDIATE);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
