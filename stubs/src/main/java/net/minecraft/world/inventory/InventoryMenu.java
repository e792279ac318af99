// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen with its 2x2 crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(2, 2);

    public InventoryMenu() { super(0); }

    public CraftingContainer getCraftSlots() { return craftSlots; }

    /**
     * Returns grid items on either side, unlike Minecraft, which does it only on the server.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty() && !player.getInventory().add(s)) player.drop(s, false);
        }
    }
}
