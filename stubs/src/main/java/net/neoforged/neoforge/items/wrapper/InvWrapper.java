// Stand-in for NeoForge's InvWrapper: a Container seen as an IItemHandler.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Offers only getSlots and extractItem; NeoForge's InvWrapper also inserts, reads and limits
 * slots.
 */
public class InvWrapper implements IItemHandler {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    @Override
    public int getSlots() { return inv.getContainerSize(); }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack stack = inv.getItem(slot);
        if (amount <= 0 || stack.isEmpty()) return ItemStack.EMPTY;
        int n = Math.min(amount, Math.min(stack.getCount(), stack.getMaxStackSize()));
        if (simulate) return stack.copyWithCount(n);
        ItemStack taken = inv.removeItem(slot, n);
        inv.setChanged();
        return taken;
    }
}
