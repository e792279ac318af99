// Stand-in (skeleton, to be filled): net.minecraft.world.item.MinecartItem.
package net.minecraft.world.item;

public class MinecartItem {
}
