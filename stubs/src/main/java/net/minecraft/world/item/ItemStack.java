// Stand-in (skeleton, to be filled): net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

public class ItemStack {
}
