package com.miralia.somethingfeelsoffremasteredmod.world.set;

import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * The build plan for the set.
 *
 * <p>Everything the place phase walks in order: the foundation fill, then the cells
 * bottom-up, with which sign goes on which block.
 * <p>
 * Each pass places as many steps as the budget allows and resumes at the same step later.
 */
public final class SetPlan {

    /** How far below the floor the foundation fill may reach. */
    public static final int FOUNDATION_DEPTH = 4;

    /**
     * sign is null when the step has no sign text to write.
     */
    public record Step(BlockPos pos, BlockState state, @Nullable CompoundTag sign) {}

    private final List<Step> steps;
    private final BoundingBox box;

    @Nullable
    private final Vec3 effigy;

    @Nullable
    private final BlockPos bed;

    private final Rotation rotation;

    /**
     * cursor survives between place calls, so each pass resumes where the last stopped. placed
     * counts only successful placements, so it never exceeds cursor.
     */
    private int cursor;
    private int placed;

    private SetPlan(List<Step> steps, BoundingBox box,
                    @Nullable Vec3 effigy, @Nullable BlockPos bed, Rotation rotation) {
        this.steps = steps;
        this.box = box;
        this.effigy = effigy;
        this.bed = bed;
        this.rotation = rotation;
    }

    /**
     * Compile a blueprint + rotation into a build.
     *
     * @param origin world pos of the minimum corner of the rotated build
     */
    public static SetPlan create(SetBlueprint bp, Rotation rotation, BlockPos origin, ServerLevel level) {
        List<Step> steps = new ArrayList<>();

        // 1. The foundation. One column per footprint cell that holds house, filling soft
        //    blocks downward and stopping at the first solid one.
        int floorY = origin.getY();
        BlockState main = bp.main();
        for (int z = 0; z < bp.sizeZ(); z++) {
            for (int x = 0; x < bp.sizeX(); x++) {
                // Columns holding only air or empty cells get no foundation.
                if (!holdsHouse(bp, x, z)) continue;
                BlockPos r = bp.rotate(x, 0, z, rotation);
                int wx = origin.getX() + r.getX();
                int wz = origin.getZ() + r.getZ();

                // Where the blueprint has no cell at floor level, the fill starts at the floor itself.
                int lowest = (bp.at(x, 0, z) == null) ? floorY : floorY - 1;
                for (int y = lowest; y >= floorY - FOUNDATION_DEPTH; y--) {
                    BlockPos pos = new BlockPos(wx, y, wz);
                    // The first solid block ends the column, so nothing is filled beneath it.
                    if (!soft(level.getBlockState(pos))) break;
                    steps.add(new Step(pos, main, null));
                }
            }
        }

        // Deepest first.
        Collections.reverse(steps);

        // 2. The build proper, bottom-up.
        for (int y = 0; y < bp.sizeY(); y++) {
            for (int z = 0; z < bp.sizeZ(); z++) {
                for (int x = 0; x < bp.sizeX(); x++) {
                    BlockState cell = bp.at(x, y, z);
                    // An empty cell places nothing and leaves the world block as it is. An air
                    // cell is placed and clears the spot.
                    if (cell == null) continue;
                    BlockPos r = bp.rotate(x, y, z, rotation);
                    BlockPos pos = origin.offset(r.getX(), r.getY(), r.getZ());
                    // Turn the state's own directional properties along with the build.
                    BlockState state = cell.isAir() ? cell : cell.rotate(level, pos, rotation);
                    // Signs are keyed by the unrotated blueprint index, not the world position.
                    steps.add(new Step(pos, state, bp.signs().get(bp.index(x, y, z))));
                }
            }
        }

        // For a quarter turn with sizeX 5 and sizeZ 3, this gives rx 3 and rz 5. The box then
        // spans x origin..origin+2 and z origin..origin+4. It also reaches down through the whole
        // foundation depth.
        int rx = bp.rotatedX(rotation), rz = bp.rotatedZ(rotation);
        BoundingBox box = new BoundingBox(
                origin.getX(), floorY - FOUNDATION_DEPTH, origin.getZ(),
                origin.getX() + rx - 1, floorY + bp.sizeY() - 1, origin.getZ() + rz - 1);

        Vec3 effigy = null;
        if (bp.effigy() != null) {
            // Only x and z are centred. y stays at the block's base.
            BlockPos r = bp.rotate(bp.effigy(), rotation);
            // Centred on the block horizontally.
            effigy = new Vec3(origin.getX() + r.getX() + 0.5,
                    floorY + r.getY(), origin.getZ() + r.getZ() + 0.5);
        }

        BlockPos bed = null;
        if (bp.bed() != null) {
            BlockPos r = bp.rotate(bp.bed(), rotation);
            bed = origin.offset(r.getX(), r.getY(), r.getZ());
        }

        return new SetPlan(steps, box, effigy, bed, rotation);
    }

    private static boolean holdsHouse(SetBlueprint bp, int x, int z) {
        for (int y = 0; y < bp.sizeY(); y++) {
            BlockState cell = bp.at(x, y, z);
            if (cell != null && !cell.isAir()) return true;
        }
        return false;
    }

    /**
     * Whether the foundation fill may place over this block.
     */
    static boolean soft(BlockState state) {
        // Fluids count as soft, so standing water or lava under the house is filled.
        return state.isAir()
                || state.canBeReplaced()
                || !state.getFluidState().isEmpty()
                || SetProcessor.isIgnorable(state);
    }

    /**
     * Put the next batch through the budget.
     *
     * @return {@code true} once every step has been walked, {@code false} if the budget ran out first.
     */
    public boolean place(ServerLevel level, UUID owner) {
        while (cursor < steps.size()) {
            Step step = steps.get(cursor);

            // Already in place and no sign to write: skip without spending.
            if (level.getBlockState(step.pos()) == step.state() && step.sign() == null) {
                cursor++;
                continue;
            }

            // Checked before placing so a spent budget returns false without moving the cursor;
            // this step is retried on the next pass.
            if (BlockEditBudget.remaining(BlockEditBudget.Channel.THE_SET) <= 0) return false;

            // A refused step is not retried: the cursor moves on either way, and only placed
            // reflects the refusal.
            if (PropTracker.placeBuilt(level, step.pos(), step.state(),
                    owner, BlockEditBudget.Channel.THE_SET)) {
                placed++;
                if (step.sign() != null) {
                    // Text is written only onto a block this pass actually placed.
                    applySign(level, step.pos(), step.sign());
                }
            }
            cursor++;
        }
        return true;
    }

    /**
     * Put a stored sign's front and back text on the block that was just placed, and wax it.
     * Does nothing if there is no sign at {@code pos}.
     */
    static void applySign(ServerLevel level, BlockPos pos, CompoundTag text) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof SignBlockEntity sign)) return;

        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // A key of any other type than a compound is ignored. Text that fails
        // to parse is dropped silently; the second argument of setText picks the front side.
        if (text.contains("front_text", Tag.TAG_COMPOUND))
            SignText.DIRECT_CODEC.parse(ops, text.getCompound("front_text"))
                    .result().ifPresent(t -> sign.setText(t, true));
        if (text.contains("back_text", Tag.TAG_COMPOUND))
            SignText.DIRECT_CODEC.parse(ops, text.getCompound("back_text"))
                    .result().ifPresent(t -> sign.setText(t, false));

        // Waxed so players cannot edit it.
        sign.setWaxed(true);
    }

    public BoundingBox box() { return box; }

    /** Where the effigy stands, absolute - or {@code null} when the blueprint has none. */
    @Nullable
    public Vec3 effigy() { return effigy; }

    /** The bed position, absolute - or {@code null} when the blueprint has none. */
    @Nullable
    public BlockPos bed() { return bed; }

    public Rotation rotation() { return rotation; }

    /** The front's facing after the rotation. */
    public Direction face(SetBlueprint bp) {
        return rotation.rotate(bp.front());
    }

    public int size() { return steps.size(); }
    public int placed() { return placed; }
    /**
     * True once every step has been walked, including steps that were refused.
     */
    public boolean done() { return cursor >= steps.size(); }
}
