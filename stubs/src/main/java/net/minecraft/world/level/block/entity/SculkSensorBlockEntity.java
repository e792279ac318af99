// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.SculkSensorBlockEntity.
package net.minecraft.world.level.block.entity;

public class SculkSensorBlockEntity {
}
