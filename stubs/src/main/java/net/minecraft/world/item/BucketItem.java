// Stand-in (skeleton, to be filled): net.minecraft.world.item.BucketItem.
package net.minecraft.world.item;

public class BucketItem {
}
