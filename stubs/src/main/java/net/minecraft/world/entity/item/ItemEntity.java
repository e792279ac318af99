// Stand-in (skeleton, to be filled): net.minecraft.world.entity.item.ItemEntity.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
