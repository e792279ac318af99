// Stand-in (skeleton, to be filled): net.minecraft.world.entity.ExperienceOrb.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
