// Stand-in for Minecraft's Fluid: a fluid type (empty, water, lava; still or flowing).
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    final String name;
    final boolean source;
    private final Supplier<BlockState> block;
    /**
     * A single state per fluid; Minecraft's flowing fluids also carry level and falling
     * properties.
     */
    private final FluidState defaultState;

    Fluid(String name, boolean source, Supplier<BlockState> block) {
        this.name = name;
        this.source = source;
        this.block = block;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() { return defaultState; }

    BlockState legacyBlock() { return block.get(); }

    @Override
    public String toString() { return "minecraft:" + name; }
}
