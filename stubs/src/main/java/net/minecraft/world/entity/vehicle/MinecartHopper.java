// Stand-in (skeleton, to be filled): net.minecraft.world.entity.vehicle.MinecartHopper.
package net.minecraft.world.entity.vehicle;

public class MinecartHopper {
}
