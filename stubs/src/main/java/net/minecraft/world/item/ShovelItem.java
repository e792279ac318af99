// Stand-in for Minecraft's ShovelItem: a shovel; used on a block (not its bottom, nothing on top) it flattens it to a path, as the
// block's tool-modified state says (NeoForge).
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class ShovelItem extends Item {
    public ShovelItem(Item.Properties properties) { super(properties); }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return ability == ItemAbilities.SHOVEL_FLATTEN; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getClickedFace() == Direction.DOWN || !context.getLevel().getBlockState(context.getClickedPos().above()).isAir()) return InteractionResult.PASS;
        return HoeItem.modify(context, ItemAbilities.SHOVEL_FLATTEN);
    }
}
