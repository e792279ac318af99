// Stand-in (skeleton, to be filled): net.minecraft.world.entity.FlyingMob.
package net.minecraft.world.entity;

public class FlyingMob {
}
