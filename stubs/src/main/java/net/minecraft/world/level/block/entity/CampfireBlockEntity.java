// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.CampfireBlockEntity.
package net.minecraft.world.level.block.entity;

public class CampfireBlockEntity {
}
