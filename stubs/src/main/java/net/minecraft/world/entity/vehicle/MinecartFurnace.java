// Stand-in (skeleton, to be filled): net.minecraft.world.entity.vehicle.MinecartFurnace.
package net.minecraft.world.entity.vehicle;

public class MinecartFurnace {
}
