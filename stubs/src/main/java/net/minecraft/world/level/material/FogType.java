// Stand-in (skeleton, to be filled): net.minecraft.world.level.material.FogType.
package net.minecraft.world.level.material;

public class FogType {
}
