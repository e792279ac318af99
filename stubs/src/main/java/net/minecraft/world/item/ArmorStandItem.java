// Stand-in (skeleton, to be filled): net.minecraft.world.item.ArmorStandItem.
package net.minecraft.world.item;

public class ArmorStandItem {
}
