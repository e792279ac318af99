// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.EntityBlock.
package net.minecraft.world.level.block;

public class EntityBlock {
}
