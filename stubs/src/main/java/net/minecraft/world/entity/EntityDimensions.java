// Stand-in (skeleton, to be filled): net.minecraft.world.entity.EntityDimensions.
package net.minecraft.world.entity;

public class EntityDimensions {
}
