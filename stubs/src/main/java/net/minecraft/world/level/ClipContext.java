// Stand-in for Minecraft's ClipContext: a ray from one point to another and which shapes stop it.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    @Nullable
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    /**
     * The collision context is always empty here, ignoring the entity the game would use, and
     * FALLDAMAGE_RESETTING falls back to the outline shape.
     */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        CollisionContext c = CollisionContext.empty();
        switch (block) {
            case COLLIDER: return state.getCollisionShape(level, pos, c);
            case VISUAL: return state.getVisualShape(level, pos, c);
            default: return state.getShape(level, pos, c);
        }
    }

    /**
     * WATER never hits here, unlike the game, and a hit fluid gives a full cube instead of the
     * fluid's own shape.
     */
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        boolean hit = fluid == Fluid.ANY ? !state.isEmpty() : fluid == Fluid.SOURCE_ONLY && state.isSource();
        return hit ? Shapes.block() : Shapes.empty();
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
