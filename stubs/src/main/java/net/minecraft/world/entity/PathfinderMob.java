// Stand-in (skeleton, to be filled): net.minecraft.world.entity.PathfinderMob.
package net.minecraft.world.entity;

public class PathfinderMob {
}
