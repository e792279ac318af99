// Stand-in (skeleton, to be filled): net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

public class LivingEntity {
}
