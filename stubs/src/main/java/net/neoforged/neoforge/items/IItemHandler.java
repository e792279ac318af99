// Stand-in for NeoForge's IItemHandler: slot-based item access for automation.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack extractItem(int slot, int amount, boolean simulate);
}
