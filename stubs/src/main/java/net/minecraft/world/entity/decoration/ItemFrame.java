// Stand-in for Minecraft's ItemFrame: a hanging entity holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level, BlockPos.ZERO); }

    public ItemStack getItem() { return item; }
    /**
     * Plays no sound and updates no neighbours, unlike Minecraft.
     */
    public void setItem(ItemStack stack) { item = stack.copyWithCount(1); }
}
