// Stand-in for Minecraft's BlockColors: the client's tint function per block, filled by RegisterColorHandlersEvent.Block.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public final Map<Block, BlockColor> colors = new HashMap<>();

    /** The block's tint at the place; -1 when it has no tint function. */
    public int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = colors.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }
}
