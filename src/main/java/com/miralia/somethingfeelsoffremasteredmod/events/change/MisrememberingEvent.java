/*
 * Picks a few player-placed blocks near the hearth, or near the player when they stand outside it,
 * and changes each into a similar block, flips a door's hinge, or turns glass into the block on
 * both sides of it. run scans the area with swappable as the state filter and the placed-block
 * ledger as the position filter, shuffles the hits and keeps swaps clustered around the first
 * success. swap applies the edit checks, the budget and the door handling, while variant chooses
 * the replacement from the static VARIANTS table or from glass neighbours. Every change goes
 * through PropTracker.swap on the TAMPERING channel, and a run ends with one tamper log entry at
 * the first swapped position.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthArea;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <b>MISREMEMBERING</b> — a few blocks the player placed near the hearth (or near the player) are quietly swapped for a
 * similar variant, a glass block takes on the placed block on both sides of it, or a door has its hinge flipped.
 */
public final class MisrememberingEvent extends HorrorEvent {

    public static final String ID = "misremembering";

    /** Blocks the player must have placed before the event may run unforced. */
    public static final int MIN_PLACED = 64;

    /** How far from the centre it reaches. */
    private static final int RADIUS = 24;

    /** Half the Manhattan distance a swap may lie from the first one. */
    private static final int CLUSTER = 6;

    /** Block swaps; pairs registered both ways swap back and forth. */
    static final Map<Block, Block> VARIANTS = new HashMap<>();

    /**
     * put replaces any earlier target for the same key; each key is put once in the static block.
     */
    private static void pair(Block a, Block b, boolean bothWays) {
        VARIANTS.put(a, b);
        if (bothWays) VARIANTS.put(b, a);
    }

    static {
        pair(Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS, false);
        pair(Blocks.DEEPSLATE_BRICKS, Blocks.CRACKED_DEEPSLATE_BRICKS, false);
        pair(Blocks.DEEPSLATE_TILES, Blocks.CRACKED_DEEPSLATE_TILES, false);
        pair(Blocks.NETHER_BRICKS, Blocks.CRACKED_NETHER_BRICKS, false);
        pair(Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS, false);
        pair(Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, true);
        pair(Blocks.OAK_STAIRS, Blocks.SPRUCE_STAIRS, true);
        pair(Blocks.OAK_SLAB, Blocks.SPRUCE_SLAB, true);
        pair(Blocks.OAK_FENCE, Blocks.SPRUCE_FENCE, true);
        pair(Blocks.BIRCH_PLANKS, Blocks.JUNGLE_PLANKS, false);
        pair(Blocks.DARK_OAK_PLANKS, Blocks.SPRUCE_PLANKS, false);
        pair(Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, true);
        pair(Blocks.COBBLESTONE_STAIRS, Blocks.MOSSY_COBBLESTONE_STAIRS, true);
        pair(Blocks.COBBLESTONE_SLAB, Blocks.MOSSY_COBBLESTONE_SLAB, true);
        pair(Blocks.STONE_BRICK_STAIRS, Blocks.MOSSY_STONE_BRICK_STAIRS, false);
        pair(Blocks.STONE_BRICK_SLAB, Blocks.MOSSY_STONE_BRICK_SLAB, false);
        pair(Blocks.SANDSTONE, Blocks.CUT_SANDSTONE, true);
        pair(Blocks.SMOOTH_STONE, Blocks.STONE, false);
        pair(Blocks.POLISHED_ANDESITE, Blocks.ANDESITE, false);
        pair(Blocks.BRICKS, Blocks.MUD_BRICKS, false);
    }

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MINOR; }

    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 3600; }

    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public float tensionDelta() {
        return 4.0f;
    }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.5f, Archetype.BUILDER);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        // The count sums every entry of the ledger's palette, so 40 stone and 30 planks give 70,
        // enough to pass 64.
        int placed = ctx.ledger().works().palette().values().stream().mapToInt(Integer::intValue).sum();
        return ctx.forced() || placed >= MIN_PLACED;
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerLevel level = ctx.level();
        // The hearth is the centre only while the player stands inside its area; otherwise the
        // player's own position is used.
        BlockPos centre = ChangeKit.hearthHere(ctx)
                .filter(a -> a.contains(level.dimension(), ctx.player().blockPosition()))
                .map(HearthAnchor::blockPos)
                .orElse(ctx.player().blockPosition());

        // Positions must pass both filters: a swappable state, placed by the player, and not a
        // tracked prop.
        List<BlockPos> candidates = HearthArea.scan(level, centre.offset(-RADIUS, -8, -RADIUS),
                centre.offset(RADIUS, 8, RADIUS),
                MisrememberingEvent::swappable,
                (pos, state) -> PlacedBlocks.isPlaced(level, pos) && !PropTracker.isProp(level, pos), 512);
        if (candidates.isEmpty()) return false;

        // Worry about a bit of wall, not the whole area: start anywhere, keep close to where it started.
        Collections.shuffle(candidates, new Random(ctx.random().nextLong()));
        // One to three positions; a door counts once here although it changes two blocks.
        int want = 1 + ctx.random().nextInt(3);
        BlockPos seed = null;
        int swapped = 0;
        List<String> what = new java.util.ArrayList<>();
        for (BlockPos pos : candidates) {
            if (swapped >= want) break;
            // The first successful swap becomes the seed, and later candidates are kept within the
            // cluster around it.
            if (seed != null && pos.distManhattan(seed) > CLUSTER * 2) continue;
            int n = swap(ctx, level, pos);
            if (n > 0) {
                if (seed == null) seed = pos;
                swapped += 1;
                // Read after the swap, so the log names what the block turned into.
                what.add(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getPath());
            }
        }
        if (swapped == 0) return false;

        ctx.tryRealEdit();
        ctx.logReal(TamperLog.Kind.SWAP, seed, String.join(",", what));
        return true;
    }

    /** Blocks with a mapped variant, doors, and glass. */
    private static boolean swappable(BlockState state) {
        return VARIANTS.containsKey(state.getBlock())
                || state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                || state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE);
    }

    /**
     * Swaps one block for its variant, or flips the hinge on both halves of a door (from its lower half only).
     * Returns how many blocks were changed.
     */
    private static int swap(EventContext ctx, ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Blocks with a block entity are never swapped, and the edit must be allowed at the
        // position.
        if (state.hasBlockEntity() || !ChangeKit.mayEdit(ctx, pos, true)) return 0;

        if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock) {
            // Only the lower half acts, so a door is flipped once even when both halves are
            // candidates.
            if (state.getValue(net.minecraft.world.level.block.DoorBlock.HALF)
                    != net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) return 0;
            BlockPos upper = pos.above();
            BlockState upperState = level.getBlockState(upper);
            if (!(upperState.getBlock() instanceof net.minecraft.world.level.block.DoorBlock)
                    || !ChangeKit.mayEdit(ctx, upper, true)
                    || BlockEditBudget.remaining(BlockEditBudget.Channel.TAMPERING) < 2) return 0;

            net.minecraft.world.level.block.state.properties.DoorHingeSide hinge =
                    state.getValue(net.minecraft.world.level.block.DoorBlock.HINGE)
                            == net.minecraft.world.level.block.state.properties.DoorHingeSide.LEFT
                            ? net.minecraft.world.level.block.state.properties.DoorHingeSide.RIGHT
                            : net.minecraft.world.level.block.state.properties.DoorHingeSide.LEFT;
            BlockState base = state.setValue(net.minecraft.world.level.block.DoorBlock.HINGE, hinge);
            BlockState top = upperState.setValue(net.minecraft.world.level.block.DoorBlock.HINGE, hinge);
            boolean a = PropTracker.swap(level, pos, base, ctx.player().getUUID(), BlockEditBudget.Channel.TAMPERING);
            boolean b = PropTracker.swap(level, upper, top, ctx.player().getUUID(), BlockEditBudget.Channel.TAMPERING);
            // 0 to 2, one per half that PropTracker.swap reported as changed.
            return (a ? 1 : 0) + (b ? 1 : 0);
        }

        BlockState variant = variant(level, pos, state);
        if (variant == null) return 0;
        return PropTracker.swap(level, pos, variant, ctx.player().getUUID(), BlockEditBudget.Channel.TAMPERING) ? 1 : 0;
    }

    /**
     * The state to swap in: a mapped block keeps the properties it had, and glass becomes the placed full block found
     * on both sides of it along one axis.
     */
    @Nullable
    static BlockState variant(ServerLevel level, BlockPos pos, BlockState state) {
        Block to = VARIANTS.get(state.getBlock());
        // withPropertiesOf copies the properties both blocks share, so an oak stair keeps its
        // facing and half as a spruce stair.
        if (to != null) return to.withPropertiesOf(state);
        if (state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE)) {
            // Axes are tried in the order X, Z, then Y, and the first axis whose two neighbours
            // qualify wins.
            for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z, Direction.Axis.Y}) {
                BlockPos a = pos.relative(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE));
                BlockPos b = pos.relative(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.NEGATIVE));
                BlockState sa = level.getBlockState(a), sb = level.getBlockState(b);
                // Both neighbours must be the same block, solid, a full collision shape, without a
                // block entity, not glass, and placed; the state returned is the positive-side
                // neighbour's exact state.
                if (sa.getBlock() == sb.getBlock() && !sa.isAir() && sa.isCollisionShapeFullBlock(level, a)
                        && !sa.hasBlockEntity() && !sa.is(Blocks.GLASS) && PlacedBlocks.isPlaced(level, a)) return sa;
            }
        }
        return null;
    }
}
