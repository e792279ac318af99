// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.ChestBlockEntity.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity {
}
