// Stand-in (skeleton, to be filled): net.minecraft.world.entity.RelativeMovement.
package net.minecraft.world.entity;

public class RelativeMovement {
}
