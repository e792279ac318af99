// Stand-in (skeleton, to be filled): net.minecraft.world.item.BoatItem.
package net.minecraft.world.item;

public class BoatItem {
}
