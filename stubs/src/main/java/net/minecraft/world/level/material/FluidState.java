// Stand-in for Minecraft's FluidState: the fluid in a block space (source level only).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return type.source; }

    public int getAmount() { return isEmpty() ? 0 : 8; }

    public boolean is(Fluid fluid) { return type == fluid; }

    /** The vanilla fluid tags: minecraft:water holds water and flowing water, minecraft:lava the lavas. */
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.location().getNamespace().equals("minecraft")
                && tag.location().getPath().equals(type.name.replace("flowing_", ""));
    }

    public BlockState createLegacyBlock() { return type.legacyBlock(); }
}
