// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.SmokerBlockEntity.
package net.minecraft.world.level.block.entity;

public class SmokerBlockEntity {
}
