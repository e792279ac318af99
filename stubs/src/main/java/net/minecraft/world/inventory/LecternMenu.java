// Stand-in for Minecraft's LecternMenu: the menu showing a lectern's book.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class LecternMenu extends AbstractContainerMenu {
    private final Container lectern;

    public LecternMenu(int containerId, Container lectern) {
        super(containerId);
        this.lectern = lectern;
    }

    public ItemStack getBook() { return lectern.getItem(0); }
}
