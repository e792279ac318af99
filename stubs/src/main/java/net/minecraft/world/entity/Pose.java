// Stand-in (skeleton, to be filled): net.minecraft.world.entity.Pose.
package net.minecraft.world.entity;

public class Pose {
}
