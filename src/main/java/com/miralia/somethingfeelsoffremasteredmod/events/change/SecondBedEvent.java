package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropKind;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;

/**
 * A second bed of the same kind appears beside the player's own bed, or
 * elsewhere nearby. While it stands, the player's own bed refuses them on
 * the day it was placed. If nobody sleeps in it, it is removed unseen once
 * a full day has passed.
 */
public final class SecondBedEvent extends HorrorEvent {
    public static final String ID = "second_bed";
    private static final int ROOM_RADIUS = 6;

    private static final Set<UUID> SMOKED = new HashSet<>();

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MAJOR; }
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 0; }

    /** Only phases 4 and 6 are eligible. */
    @Override public float phaseCurve(int phase) { return (phase == 4 || phase == 6) ? 1.0f : 0f; }
    @Override public float tensionDelta() { return 12.0f; }

    @Override public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0f, Archetype.KEEPER);
    }

    @Override public boolean personal(EventContext ctx) { return true; }

    /** Bit recorded per phase so each of phases 4 and 6 can place the bed once. */
    private static int phaseBit(int phase) { return phase >= 6 ? 2 : 1; }

    @Override
    public boolean canRun(EventContext ctx) {
        var st = ChangeData.player(ctx.server(), ctx.player().getUUID());
        if (st.secondBedHead != null) return false;  // already standing
        // Forced runs skip the phase and per-phase checks, but not the standing-bed check above or
        // the own-bed check below.
        if (!ctx.forced() && !((ctx.phaseId() == 4 || ctx.phaseId() == 6)
                && (st.secondBedPhases & phaseBit(ctx.phaseId())) == 0)) return false;
        // Needs the player's own bed, loaded and in this dimension.
        Optional<HearthAnchor> bed = HearthManager.bed(ctx.player())
                .filter(a -> a.dimension().equals(ctx.level().dimension()));
        return bed.isPresent() && ctx.level().isLoaded(bed.get().blockPos())
                && ctx.level().getBlockState(bed.get().blockPos()).getBlock() instanceof BedBlock;
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerLevel level = ctx.level();
        HearthAnchor anchor = HearthManager.bed(ctx.player()).orElse(null);
        if (anchor == null) return false;
        BlockState own = level.getBlockState(anchor.blockPos());
        if (!(own.getBlock() instanceof BedBlock)) return false;

        Direction facing = own.getValue(BedBlock.FACING);
        // The anchor may be either half of the bed; derive head and foot from it.
        BlockPos head = own.getValue(BedBlock.PART) == BedPart.HEAD
                ? anchor.blockPos() : anchor.blockPos().relative(facing);
        BlockPos foot = head.relative(facing.getOpposite());
        BlockPos[] spot = beside(ctx, level, head, foot, facing);
        if (spot == null) spot = nextRoom(ctx, level, head, facing);
        // Placing the pair takes two tampering edits, one per half.
        if (spot == null || BlockEditBudget.remaining(BlockEditBudget.Channel.TAMPERING) < 2) return false;

        // Foot first; it is reverted if the head cannot be placed.
        BlockState parts = own.getBlock().defaultBlockState().setValue(BedBlock.FACING, facing);
        UUID owner = ctx.player().getUUID();
        if (!PropTracker.placeAmbient(level, spot[1], parts.setValue(BedBlock.PART, BedPart.FOOT),
                owner, BlockEditBudget.Channel.TAMPERING)) return false;
        if (!PropTracker.placeAmbient(level, spot[0], parts.setValue(BedBlock.PART, BedPart.HEAD),
                owner, BlockEditBudget.Channel.TAMPERING)) {
            PropTracker.revert(level, spot[1], BlockEditBudget.Channel.TAMPERING);
            return false;
        }
        ctx.tryRealEdit();
        ChangeData data = ChangeData.get(ctx.server());
        var st = data.of(ctx.server(), owner);
        st.secondBedHead = GlobalPos.of(level.dimension(), spot[0]);
        st.secondBedFoot = GlobalPos.of(level.dimension(), spot[1]);
        // Only the head of the own bed is stored; isOwnBed derives the foot from it.
        st.secondBedOwn = GlobalPos.of(level.dimension(), head);
        // Both the day index and the full clock are stored; the clock is
        // preferred when present.
        st.secondBedDay = ctx.dayIndex();
        st.secondBedClock = clock();
        st.secondBedTouched = false;
        st.secondBedPhases |= phaseBit(ctx.phaseId());
        data.setDirty();
        // A new bed gets its own smoke puff when first seen.
        SMOKED.remove(owner);
        ctx.logReal(TamperLog.Kind.SECOND_BED, spot[0], BuiltInRegistries.BLOCK.getKey(own.getBlock()).getPath());
        return true;
    }

    /** Tries to put the pair directly alongside the player's own bed, one or
     * two blocks to either side. */
    @Nullable
    private static BlockPos[] beside(EventContext ctx, ServerLevel level, BlockPos head, BlockPos foot, Direction facing) {
        // Distance 1 is flush against the bed, distance 2 leaves a one-block gap; clockwise is
        // tried before counter-clockwise at each distance.
        for (int k = 1; k <= 2; k++) {
            for (Direction side : new Direction[] { facing.getClockWise(), facing.getCounterClockWise() }) {
                BlockPos h = head.relative(side, k), f = foot.relative(side, k);
                if (fits(ctx, level, h) && fits(ctx, level, f)) return new BlockPos[] { h, f };
            }
        }
        return null;
    }

    /** Searches square rings of radius 3 to ROOM_RADIUS around the head, one
     * block up or down, for room for a bed with the same facing. */
    @Nullable
    private static BlockPos[] nextRoom(EventContext ctx, ServerLevel level, BlockPos head, Direction facing) {
        for (int r = 3; r <= ROOM_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the ring at exactly distance r: 8r columns, so radii 3 to 6 give
                    // 144 columns and 432 head positions with the three heights.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -1; dy <= 1; dy++) {
                        // The foot sits behind the head, so the copy has the same orientation as
                        // the own bed.
                        BlockPos h = head.offset(dx, dy, dz), f = h.relative(facing.getOpposite());
                        if (fits(ctx, level, h) && fits(ctx, level, f)) return new BlockPos[] { h, f };
                    }
                }
            }
        }
        return null;
    }

    /** Free floor for one bed half: air here and above, a sturdy block below,
     * and an allowed, editable position. */
    private static boolean fits(EventContext ctx, ServerLevel level, BlockPos pos) {
        // Loading is checked first so no block state is read in an unloaded chunk.
        return level.isLoaded(pos) && level.getBlockState(pos).isAir()
                && level.getBlockState(pos.above()).isAir()
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                && ChangeKit.homeAllows(ctx, pos, false) && ctx.mayEditReal(pos);
    }

    // ---- the declined bed ----

    /** Sleeping in the second bed marks it as touched. Sleeping in the
     * player's own bed is refused on the placement day while the second bed
     * still stands. */
    static void onCanSleep(CanPlayerSleepEvent event) {
        ServerPlayer player = event.getEntity();
        ChangeData data = ChangeData.get(player.server);
        var st = data.of(player.server, player.getUUID());
        if (st.secondBedHead == null
                || !player.level().dimension().equals(st.secondBedHead.dimension())) return;
        // Sleeping in the second bed marks it touched, which stops watch from ever removing it,
        // and skips the refusal.
        if (event.getPos().equals(st.secondBedHead.pos())
                || event.getPos().equals(st.secondBedFoot.pos())) {
            st.secondBedTouched = true;
            data.setDirty();
            return;
        }
        // A refusal already set by something else is left as is.
        if (event.getProblem() != null) return;
        if (!refusesOwnBed(st.secondBedClock, st.secondBedDay, DayClock.dayIndex())) return;
        if (!stillThere(player.serverLevel(), st) || !isOwnBed(player.serverLevel(), st, event.getPos())) return;
        // Uses vanilla's "occupied" refusal.
        event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
        player.displayClientMessage(Component.translatable("block.minecraft.bed.occupied"), true);
    }

    /** True when today is the placement day, taken from the placement clock
     * if set, otherwise from the stored day index. */
    public static boolean refusesOwnBed(long placedClock, long placedDay, long today) {
        // floorDiv keeps days correct for negative clocks; a clock of 50000 gives day 2, and -1
        // gives day -1.
        long day = placedClock != Long.MIN_VALUE ? Math.floorDiv(placedClock, DayClock.DAY_TICKS) : placedDay;
        // With neither value set the result is Long.MIN_VALUE, which never refuses.
        return day != Long.MIN_VALUE && today == day;
    }

    private static boolean isOwnBed(ServerLevel level, ChangeData.PlayerChange st, BlockPos pos) {
        BlockPos own = st.secondBedOwn != null ? st.secondBedOwn.pos() : null;
        if (own == null) return false;
        if (pos.equals(own)) return true;
        // The foot only matches while the stored head is still a bed, since its facing is needed
        // to find it.
        BlockState at = level.getBlockState(own);
        return at.getBlock() instanceof BedBlock
                && pos.equals(own.relative(at.getValue(BedBlock.FACING).getOpposite()));
    }

    /** True while the second bed's head is unloaded or still a bed. */
    private static boolean stillThere(ServerLevel level, ChangeData.PlayerChange st) {
        BlockPos head = st.secondBedHead.pos();
        // An unloaded second bed counts as still standing, so the refusal holds while it can't be
        // checked.
        return !level.isLoaded(head) || level.getBlockState(head).getBlock() instanceof BedBlock;
    }

    // ---- tick reactions ----

    static void watch(ServerPlayer player) {
        ChangeData data = ChangeData.get(player.server);
        var st = data.of(player.server, player.getUUID());
        if (st.secondBedHead == null) return;
        ServerLevel level = player.server.getLevel(st.secondBedHead.dimension());
        BlockPos head = st.secondBedHead.pos();
        // While the head is unloaded nothing is checked and the state is kept.
        if (level == null || !level.isLoaded(head)) return;

        if (!(level.getBlockState(head).getBlock() instanceof BedBlock)
                || PropTracker.get(level, head).filter(e -> e.kind() == PropKind.PROP).isEmpty()) {
            clear(st);  // removed or no longer tracked as a prop
            data.setDirty();
            return;
        }

        // One puff of smoke the first time the player sees it within 10 blocks.
        if (!SMOKED.contains(player.getUUID())
                && player.level() == level && player.distanceToSqr(Vec3.atCenterOf(head)) <= 100
                && ChangeKit.playerSees(player, head)) {
            SMOKED.add(player.getUUID());
            CueSender.queue(player, Cue.particles(ParticleTypes.SMOKE,
                    Vec3.atCenterOf(head).add(0, 0.3, 0), 6, 0.25f));
        }

        // Removed a full day after placement if never slept in, while
        // neither half is observed.
        long placed = st.secondBedClock != Long.MIN_VALUE ? st.secondBedClock
                : st.secondBedDay * DayClock.DAY_TICKS;
        // If either half is observed or the budget is short, nothing happens now and the check
        // repeats on the next call.
        if (!st.secondBedTouched && clock() - placed >= DayClock.DAY_TICKS
                && Sightlines.isUnobserved(level, head)
                && Sightlines.isUnobserved(level, st.secondBedFoot.pos())
                && BlockEditBudget.remaining(BlockEditBudget.Channel.TAMPERING) >= 2) {
            PropTracker.revert(level, head, BlockEditBudget.Channel.TAMPERING);
            PropTracker.revert(level, st.secondBedFoot.pos(), BlockEditBudget.Channel.TAMPERING);
            clear(st);
            data.setDirty();
        }
    }

    static void clear(ChangeData.PlayerChange st) {
        st.secondBedHead = null;
        st.secondBedFoot = null;
        st.secondBedOwn = null;
        st.secondBedDay = Long.MIN_VALUE;
        st.secondBedClock = Long.MIN_VALUE;
        st.secondBedTouched = false;
    }

    /** Running clock in ticks: day index times 24000 plus time of day. */
    private static long clock() {
        // Day 2 at time 6000 gives 54000.
        return DayClock.dayIndex() * DayClock.DAY_TICKS + DayClock.timeOfDay();
    }
}
