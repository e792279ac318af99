// Stand-in for NeoForge's BlockCapability: per-block providers of a capability, asked in registration order, then a built-in fallback.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> providers = new IdentityHashMap<>();
    private final IBlockCapabilityProvider<T, C> fallback;

    BlockCapability(IBlockCapabilityProvider<T, C> fallback) { this.fallback = fallback; }

    void register(Block block, IBlockCapabilityProvider<T, C> provider) {
        providers.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    /** What Level.getCapability answers; a null state or block entity is looked up in the level. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        for (IBlockCapabilityProvider<T, C> p : providers.getOrDefault(state.getBlock(), List.of())) {
            T found = p.getCapability(level, pos, state, blockEntity, context);
            if (found != null) return found;
        }
        return fallback.getCapability(level, pos, state, blockEntity, context);
    }
}
