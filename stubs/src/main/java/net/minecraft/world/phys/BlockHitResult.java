// Stand-in (skeleton, to be filled): net.minecraft.world.phys.BlockHitResult.
package net.minecraft.world.phys;

public class BlockHitResult {
}
