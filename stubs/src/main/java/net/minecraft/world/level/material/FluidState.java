// Stand-in (skeleton, to be filled): net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

public class FluidState {
}
