// Stand-in (skeleton, to be filled): net.minecraft.world.item.ItemFrameItem.
package net.minecraft.world.item;

public class ItemFrameItem {
}
