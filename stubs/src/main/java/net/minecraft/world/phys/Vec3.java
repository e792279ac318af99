// Stand-in (skeleton, to be filled): net.minecraft.world.phys.Vec3.
package net.minecraft.world.phys;

public class Vec3 {
}
