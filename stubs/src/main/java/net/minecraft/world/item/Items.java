// Stand-in (skeleton, to be filled): net.minecraft.world.item.Items.
package net.minecraft.world.item;

public class Items {
}
