// Stand-in for NeoForge's EmptyItemHandler: an item handler with no slots.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class EmptyItemHandler implements IItemHandler {
    public static final IItemHandler INSTANCE = new EmptyItemHandler();

    @Override
    public int getSlots() { return 0; }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
}
