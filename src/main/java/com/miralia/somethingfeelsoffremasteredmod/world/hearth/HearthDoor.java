package com.miralia.somethingfeelsoffremasteredmod.world.hearth;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Door helpers for the hearth: recognising doors and finding the door that
 * belongs to a hearth area.
 */
public final class HearthDoor {

    private HearthDoor() {}

    // ── status facts ────────────────────────────────────────────────────────────

    /** The door standing for this player right now — thin forward to {@link HearthManager#door}. */
    public static Optional<GlobalPos> of(ServerPlayer player) {
        return HearthManager.door(player);
    }

    // ── the frame ───────────────────────────────────────────────────────────────

    public static boolean isDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock;
    }

    /** True for doors whose block set type allows opening by hand. */
    public static boolean openableByHand(BlockState state) {
        return state.getBlock() instanceof DoorBlock door
                && door.type().canOpenByHand();
    }

    /** The lower half of a door; any other block gives the position itself. */
    public static BlockPos lower(BlockState state, BlockPos pos) {
        // An upper half maps one block down; the result is always immutable.
        return isDoor(state) && state.getValue(DoorBlock.HALF)
                == DoubleBlockHalf.UPPER
                ? pos.below() : pos.immutable();
    }

    /** True when the spot still holds the lower half of a door. Unloaded ground is trusted. */
    public static boolean stillThere(Level level, BlockPos pos) {
        // Unloaded chunks are not loaded just for this check; doors in them count as standing.
        if (!level.isLoaded(pos)) return true;
        var state = level.getBlockState(pos);
        return isDoor(state)
                && state.getValue(DoorBlock.HALF)
                        == DoubleBlockHalf.LOWER;
    }

    /** The side of the door facing away from the anchor. */
    public static Direction outward(BlockState door, BlockPos pos, BlockPos anchor) {
        Direction facing = isDoor(door)
                ? door.getValue(DoorBlock.FACING) : Direction.NORTH;
        BlockPos front = pos.relative(facing);
        BlockPos back = pos.relative(facing.getOpposite());
        // A block that is not a door is treated as facing north. On a tie the facing side wins.
        return front.distSqr(anchor) >= back.distSqr(anchor) ? facing : facing.getOpposite();
    }

    // ── finding ─────────────────────────────────────────────────────────────────

    /**
     * The door for an anchor: the most-opened recorded door inside the anchor's
     * area that still stands; otherwise the scanned door, if it still stands.
     */
    static Optional<BlockPos> resolve(ServerLevel level, HearthAnchor anchor, Ledger ledger,
                                      @Nullable BlockPos scanned) {
        // A recorded door beats a nearer scanned one. Among equal open counts the first in ledger
        // order wins, since Stream.max keeps the earlier of ties.
        Optional<BlockPos> counted = ledger.home().hearthDoors().stream()
                .filter(d -> d.pos().dimension().equals(anchor.dimension()))
                .filter(d -> anchor.contains(d.pos().dimension(), d.pos().pos()))
                .filter(d -> stillThere(level, d.pos().pos()))
                .max(Comparator.comparingInt(Ledger.DoorRecord::opens))
                .map(d -> d.pos().pos());
        if (counted.isPresent()) return counted;
        // A null scanned position goes straight to empty.
        if (scanned != null && stillThere(level, scanned)) return Optional.of(scanned);
        return Optional.empty();
    }

    /** The nearest lower door half within scan range of the anchor. */
    static Optional<BlockPos> scanNearest(ServerLevel level, BlockPos anchor) {
        List<BlockPos> doors = HearthArea.scanArea(level, anchor,
                HearthDoor::isDoor,
                (pos, state) -> state.getValue(DoorBlock.HALF)
                        == DoubleBlockHalf.LOWER,
                64);
        // Only lower halves are kept, so each door counts once. Equal distances keep the first in
        // scan order.
        return doors.stream().min(Comparator.comparingDouble(p -> p.distSqr(anchor)));
    }

}
