// Stand-in (skeleton, to be filled): net.minecraft.world.entity.Mob.
package net.minecraft.world.entity;

public class Mob {
}
