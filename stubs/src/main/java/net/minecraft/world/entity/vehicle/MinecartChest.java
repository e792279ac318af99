// Stand-in (skeleton, to be filled): net.minecraft.world.entity.vehicle.MinecartChest.
package net.minecraft.world.entity.vehicle;

public class MinecartChest {
}
