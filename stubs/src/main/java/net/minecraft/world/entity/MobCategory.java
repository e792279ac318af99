// Stand-in (skeleton, to be filled): net.minecraft.world.entity.MobCategory.
package net.minecraft.world.entity;

public class MobCategory {
}
