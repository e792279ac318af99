// Stand-in (skeleton, to be filled): net.minecraft.world.item.Rarity.
package net.minecraft.world.item;

public class Rarity {
}
