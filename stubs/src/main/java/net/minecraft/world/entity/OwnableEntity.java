// Stand-in (skeleton, to be filled): net.minecraft.world.entity.OwnableEntity.
package net.minecraft.world.entity;

public class OwnableEntity {
}
