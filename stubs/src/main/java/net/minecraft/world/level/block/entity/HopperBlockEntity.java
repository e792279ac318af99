// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.HopperBlockEntity.
package net.minecraft.world.level.block.entity;

public class HopperBlockEntity {
}
