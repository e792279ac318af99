// Stand-in (skeleton, to be filled): net.minecraft.world.entity.MoverType.
package net.minecraft.world.entity;

public class MoverType {
}
