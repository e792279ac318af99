// Stand-in (skeleton, to be filled): net.minecraft.world.level.material.MapColor.
package net.minecraft.world.level.material;

public class MapColor {
}
