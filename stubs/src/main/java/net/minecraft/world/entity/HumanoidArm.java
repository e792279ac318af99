// Stand-in (skeleton, to be filled): net.minecraft.world.entity.HumanoidArm.
package net.minecraft.world.entity;

public class HumanoidArm {
}
