// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.LecternBlockEntity.
package net.minecraft.world.level.block.entity;

public class LecternBlockEntity {
}
