// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.FurnaceBlockEntity.
package net.minecraft.world.level.block.entity;

public class FurnaceBlockEntity {
}
