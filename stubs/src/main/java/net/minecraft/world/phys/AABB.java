// Stand-in (skeleton, to be filled): net.minecraft.world.phys.AABB.
package net.minecraft.world.phys;

public class AABB {
}
