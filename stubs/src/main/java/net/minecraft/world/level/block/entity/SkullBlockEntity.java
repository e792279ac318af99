// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.SkullBlockEntity.
package net.minecraft.world.level.block.entity;

public class SkullBlockEntity {
}
