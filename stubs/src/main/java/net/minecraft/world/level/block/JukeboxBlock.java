// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.JukeboxBlock.
package net.minecraft.world.level.block;

public class JukeboxBlock {
}
