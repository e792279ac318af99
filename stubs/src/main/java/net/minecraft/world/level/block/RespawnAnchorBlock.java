// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.RespawnAnchorBlock.
package net.minecraft.world.level.block;

public class RespawnAnchorBlock {
}
