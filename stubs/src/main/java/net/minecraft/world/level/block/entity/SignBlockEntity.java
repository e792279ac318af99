// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.SignBlockEntity.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity {
}
