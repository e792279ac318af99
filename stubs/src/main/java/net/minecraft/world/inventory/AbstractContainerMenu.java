// Stand-in for Minecraft's AbstractContainerMenu: an open menu with the stack held on the cursor.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    /** Server and client share this process's state, so there is nothing to send. */
    public void broadcastChanges() {}
    public boolean stillValid(Player player) { return true; }

    /** Closing gives the cursor stack back to the player (dropped if it does not fit). */
    public void removed(Player player) {
        if (carried.isEmpty()) return;
        if (!player.getInventory().add(carried)) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }
}
