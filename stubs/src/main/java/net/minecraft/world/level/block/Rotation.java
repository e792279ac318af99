// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.Rotation.
package net.minecraft.world.level.block;

public class Rotation {
}
