/*
 * Makes torches the player placed seem to go out. run picks tracked torches in the current
 * dimension that stand 6 to 32 blocks from the player, orders them by how many other tracked
 * torches lie within 8 blocks, and tries up to eight of them. Before phase 4 each try shows the
 * player air at the torch under the deniableAlwaysReverts condition; from phase 4 it clears the
 * block through the edit budget and drops the torch's item. The torch list in ChangeData is shared
 * state: a real removal drops that entry and marks the data dirty.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.RevertCondition;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Torches the player placed go out.
 *
 * Before phase 4 the torch is only hidden by an illusion that always
 * reverts. From phase 4 on one torch is really removed and its item is
 * dropped on the floor below it.
 */
public final class TorchOutEvent extends HorrorEvent {

    public static final String ID = "torch_out";

    /**
     * Both bounds are in blocks from the player to the torch's centre, so a torch exactly 6 or 32
     * blocks away still qualifies.
     */
    private static final double MIN_DIST = 6;   // not the one under the player's feet
    private static final double MAX_DIST = 32;
    /**
     * Neighbour radius, compared squared (64) against distSqr.
     */
    private static final double CLUSTER = 8;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.MIXED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 2; }
    @Override public int cooldownSeconds() { return 1200; }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend b) {
        return b.affinity(1f, Archetype.BURROWER);
    }

    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public float contextFit(EventContext ctx) {
        // The more torches the player places per active hour, the better the fit.
        double hours = Math.max(1, ctx.ledger().activeTicks() / (double) EventContext.HOUR);
        // Example: 200 torches over 5 active hours gives 1 + 200/5/20 = 3.0. Hours are floored at
        // 1, so play shorter than an hour divides by 1.
        return (float) (1 + ctx.ledger().habits().torchesPlaced() / hours / 20.0);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        var s = ChangeData.player(ctx.server(), ctx.player().getUUID());
        // Only the dimension is checked here; range and whether the block is still a torch are
        // left to run, which can still return false.
        return s.torches.stream().anyMatch(t -> t.dimension().equals(ctx.level().dimension()));
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerLevel level = ctx.level();
        var data = ChangeData.get(ctx.server());
        var s = data.of(ctx.server(), ctx.player().getUUID());
        List<BlockPos> mine = new ArrayList<>();
        for (GlobalPos t : s.torches)
            if (t.dimension().equals(level.dimension())) mine.add(t.pos());
        // Only loaded torches that still stand, within range.
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos torch : mine) {
            double d = Math.sqrt(ctx.player().distanceToSqr(torch.getX() + 0.5, torch.getY() + 0.5, torch.getZ() + 0.5));
            if (d < MIN_DIST || d > MAX_DIST) continue;
            if (!level.isLoaded(torch) || !ChangeKit.isTorch(level.getBlockState(torch))) continue;
            candidates.add(torch);
        }
        // Torches with the most neighbours come first.
        candidates.sort(Comparator.comparingLong(
                (BlockPos p) -> mine.stream().filter(o -> o.distSqr(p) <= CLUSTER * CLUSTER).count()).reversed());
        // The phase is read once, so every candidate in this run gets the same treatment.
        boolean real = ctx.phaseId() >= 4;
        // The first success ends the run; a candidate that home rules, edit checks or sight rule
        // out just passes to the next one.
        for (BlockPos torch : candidates.subList(0, Math.min(8, candidates.size()))) {
            if (real ? takeDown(ctx, level, torch, s, data) : hide(ctx, torch)) return true;
        }
        return false;
    }

    private static boolean hide(EventContext ctx, BlockPos torch) {
        if (!ChangeKit.homeAllows(ctx, torch, false)) return false;
        // Unforced runs skip any torch the player can currently see.
        if (!ctx.forced() && ChangeKit.playerSees(ctx.player(), torch)) return false;
        return IllusionManager.show(ctx.player(), torch, Blocks.AIR.defaultBlockState(),
                RevertCondition.deniableAlwaysReverts()).isPresent();
    }

    private static boolean takeDown(EventContext ctx, ServerLevel level, BlockPos torch,
                                    ChangeData.PlayerChange s, ChangeData data) {
        if (!ChangeKit.mayEdit(ctx, torch, true)) return false;
        // Read before clearing, so the dropped item matches the torch actually removed.
        BlockState state = level.getBlockState(torch);
        // If the budget refuses, nothing has changed and no item drops.
        if (!BlockEditBudget.placeAmbient(level, torch, Blocks.AIR.defaultBlockState(), BlockEditBudget.Channel.TAMPERING))
            return false;
        ctx.tryRealEdit();
        // The item lands on the floor below the torch.
        BlockPos floor = floorUnder(level, torch);
        var item = new ItemEntity(level,
                floor.getX() + 0.5, floor.getY() + 0.05, floor.getZ() + 0.5,
                new ItemStack(state.getBlock().asItem()));
        // Zero velocity keeps the item where it was spawned; with unlimited lifetime it stays
        // until picked up.
        item.setDeltaMovement(0, 0, 0);
        item.setDefaultPickUpDelay();
        item.setUnlimitedLifetime();
        level.addFreshEntity(item);
        // Removing the entry keeps this spot out of later runs.
        s.torches.remove(GlobalPos.of(level.dimension(), torch));
        data.setDirty();
        ctx.logReal(TamperLog.Kind.TORCH_TAKEN_DOWN, torch, "torch_out");
        return true;
    }

    /** The first spot above a sturdy floor, at most 8 blocks down from the
     *  torch; the torch's own position if none is found. */
    private static BlockPos floorUnder(ServerLevel level, BlockPos torch) {
        // Example: a torch at y=70 with a sturdy floor block at y=67 checks 69, then 68, then 67,
        // and returns y=68.
        BlockPos p = torch;
        for (int i = 0; i < 8; i++) {
            BlockPos below = p.below();
            if (level.getBlockState(below).isFaceSturdy(level, below,
                    Direction.UP)) return p;
            p = below;
        }
        return torch;
    }
}
