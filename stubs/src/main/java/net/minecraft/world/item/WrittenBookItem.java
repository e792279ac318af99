// Stand-in (skeleton, to be filled): net.minecraft.world.item.WrittenBookItem.
package net.minecraft.world.item;

public class WrittenBookItem {
}
