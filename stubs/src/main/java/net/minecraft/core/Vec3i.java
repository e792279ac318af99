// Stand-in (skeleton, to be filled): net.minecraft.core.Vec3i.
package net.minecraft.core;

public class Vec3i {
}
