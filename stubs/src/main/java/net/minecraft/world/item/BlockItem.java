// Stand-in (skeleton, to be filled): net.minecraft.world.item.BlockItem.
package net.minecraft.world.item;

public class BlockItem {
}
