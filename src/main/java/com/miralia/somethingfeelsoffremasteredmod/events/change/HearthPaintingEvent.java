/*
 * Keeps one painting per player near their hearth and steps it through the hearth progression
 * variants as the phase rises. canRun gates on confirmation, retirement, a once-per-day limit and
 * whether targetVariant asks for a higher step. run then does one of four things: it does nothing
 * for a painting that is recorded but not removed, counts a removal and re-hangs on another wall,
 * swaps a live painting in place while it is unobserved, or hangs the first one. place and hang
 * create the entity, and record stores its UUID, position, wall, variant and day in the shared
 * ChangeData player state. onPaintingDestroyed flags a recorded painting as removed, which is what
 * lets a later run treat a missing entity as a return rather than an unloaded chunk.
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
import com.miralia.somethingfeelsoffremasteredmod.registry.ModPaintings;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;

/**
 * Hangs a painting near the player's hearth and, as the phase rises, replaces it with the next variant of the hearth
 * progression while nobody is looking. A removed painting comes back on another wall, up to {@link #MAX_RETURNS} times.
 */
public final class HearthPaintingEvent extends HorrorEvent {

    public static final String ID = "hearth_painting";

    /** How often a removed painting comes back before the event gives up on it. */
    public static final int MAX_RETURNS = 3;

    /** How far from the hearthstone a painting may be hung. */
    private static final int RADIUS = 7;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MINOR; }

    @Override public int minPhase() { return 3; }
    /**
     * With no cooldown, pacing comes from the once-per-day check in canRun.
     */
    @Override public int cooldownSeconds() { return 0; }

    @Override
    public float tensionDelta() {
        return 3.0f;
    }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0f, Archetype.BUILDER, Archetype.KEEPER);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        if (!ctx.confirmationDone()) return false;
        ChangeData.PlayerChange st = ChangeData.player(ctx.server(), ctx.player().getUUID());
        if (st.paintingRetired) return false;
        // Unforced runs are limited to one per day, both by the context's usage record and by the
        // day stored when a painting was last recorded.
        if (!ctx.forced() && (ctx.usedToday(ID) || st.paintingDay == ctx.dayIndex())) return false;

        // Not unless there is a reason to take another step; a finished painting stays finished in silence.
        if (st.painting != null && !st.paintingRemoved
                && targetVariant(ctx.phaseId(), st.paintingVariant) <= st.paintingVariant) return false;

        // The hearth block must be loaded because place reads block states around it.
        Optional<HearthAnchor> hearth = ChangeKit.hearthHere(ctx);
        return hearth.isPresent() && ctx.level().isLoaded(hearth.get().blockPos());
    }

    /** The highest variant the given phase turns a painting to, given that it already has {@code current}. */
    static int targetVariant(int phaseId, int current) {
        // Phases 0 to 3 give 0 when current is negative, which marks no painting yet, and 1
        // otherwise, so the first hang and the first swap are separate steps.
        int target = switch (phaseId) {
            case 0, 1, 2, 3 -> current < 0 ? 0 : 1;
            case 4, 5 -> 2;
            case 6 -> 3;
            default -> 4;
        };
        // Never steps back: phase 5 with current 3 gives max(2, 3) = 3, and a negative current is
        // lifted to 0, so phase 2 with none gives 0.
        return Math.max(target, Math.max(0, current));
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerLevel level = ctx.level();
        HearthAnchor hearth = ChangeKit.hearthHere(ctx).orElse(null);
        if (hearth == null) return false;

        ChangeData data = ChangeData.get(ctx.server());
        ChangeData.PlayerChange st = data.of(ctx.server(), ctx.player().getUUID());
        int want = targetVariant(ctx.phaseId(), st.paintingVariant);

        // A recorded UUID counts only if it resolves to a living Painting in this level; otherwise
        // painting stays null.
        Painting painting = st.painting == null ? null
                : level.getEntity(st.painting) instanceof Painting p && p.isAlive() ? p : null;

        int avoidedWall = -1;

        // Recorded but missing: only a painting flagged by onPaintingDestroyed counts as a return,
        // and each return is saved even if it leads to retirement.
        if (painting == null && st.painting != null) {
            if (!st.paintingRemoved) return false; // alive but unloaded; a chunk is not a removal
            st.paintingReturns++;
            st.painting = null;
            st.paintingRemoved = false;
            data.setDirty();
            if (st.paintingReturns > MAX_RETURNS) {
                st.paintingRetired = true;
                return false;
            }
            // The old wall's direction value is passed on so place skips that facing and the
            // painting reappears elsewhere.
            avoidedWall = st.paintingWall;
        } else if (painting != null) {
            if (want <= st.paintingVariant) return false;
            // The swap only happens somewhere nobody is looking.
            if (!ctx.unobserved(painting.getPos()) || !ctx.mayEditReal(painting.getPos())) return false;
            BlockPos at = painting.getPos();
            Direction facing = painting.getDirection();
            // Cleared before the discard so onPaintingDestroyed, if reached for the old UUID,
            // matches no player.
            st.painting = null;
            painting.discard();
            Painting fresh = hang(ctx, level, at, facing, want);
            // If the new variant cannot hang at the old spot, search afresh with no wall excluded.
            if (fresh == null) return place(ctx, level, hearth, st, data, want, -1);
            record(ctx, st, data, fresh, want);
            return true;
        }

        // Reached with no painting ever recorded, or after a counted return.
        return place(ctx, level, hearth, st, data, want, avoidedWall);
    }

    private boolean place(EventContext ctx, ServerLevel level, HearthAnchor hearth, ChangeData.PlayerChange st,
                          ChangeData data, int variant, int avoidWall) {
        BlockPos centre = hearth.blockPos();
        List<BlockPos> cells = new ArrayList<>();
        // Only air cells are collected, at most 2 × 15 × 15 = 450, then sorted so the nearest to
        // the hearthstone is tried first.
        for (int y = 1; y <= 2; y++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    BlockPos p = centre.offset(dx, y, dz);
                    if (level.isLoaded(p) && level.getBlockState(p).isAir()) cells.add(p);
                }
            }
        }
        cells.sort(java.util.Comparator.comparingDouble(p -> p.distSqr(centre)));

        for (BlockPos cell : cells) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // An avoidWall of -1 matches no direction's data value, so nothing is skipped
                // then.
                if (facing.get3DDataValue() == avoidWall) continue;
                // The painting faces away from the block behind it, which must offer a sturdy face
                // toward the cell.
                BlockPos wall = cell.relative(facing.getOpposite());
                if (!level.getBlockState(wall).isFaceSturdy(level, wall, facing)) continue;
                if (!ChangeKit.homeAllows(ctx, cell, false)) continue;
                if (!fits(level, cell, facing, variant) || !ctx.mayEditReal(cell)) continue;

                Painting p = hang(ctx, level, cell, facing, variant);
                if (p == null) continue;
                record(ctx, st, data, p, variant);
                return true;
            }
        }
        return false;
    }

    private static boolean fits(ServerLevel level, BlockPos pos, Direction facing, int variant) {
        // A variant past the end of the progression is clamped to its last entry, the same lookup
        // hang and record use.
        ResourceKey<PaintingVariant> key = ModPaintings.HEARTH_PROGRESSION.get(
                Math.min(variant, ModPaintings.HEARTH_PROGRESSION.size() - 1));
        Optional<? extends Holder<PaintingVariant>> holder = level.registryAccess()
                .registryOrThrow(Registries.PAINTING_VARIANT).getHolder(key);
        // Survival is tested on a throwaway Painting that is never added to the level.
        return holder.isPresent() && new Painting(level, pos, facing, holder.get()).survives();
    }

    @Nullable
    private static Painting hang(EventContext ctx, ServerLevel level, BlockPos pos, Direction facing, int variant) {
        ResourceKey<PaintingVariant> key = ModPaintings.HEARTH_PROGRESSION.get(
                Math.min(variant, ModPaintings.HEARTH_PROGRESSION.size() - 1));
        Optional<? extends Holder<PaintingVariant>> holder = level.registryAccess()
                .registryOrThrow(Registries.PAINTING_VARIANT).getHolder(key);
        if (holder.isEmpty()) return null;
        Painting p = new Painting(level, pos, facing, holder.get());
        if (!p.survives()) return null;
        PropTracker.tagPainting(p);
        // Tagged as a prop before it is added; null on any failure lets place move on to the next
        // spot.
        return level.addFreshEntity(p) ? p : null;
    }

    /** Marks the painting as removed for every player it was hung for. */
    static void onPaintingDestroyed(net.minecraft.server.MinecraftServer server, UUID painting) {
        ChangeData data = ChangeData.get(server);
        // Every player state holding this UUID is flagged, not just the first.
        for (ChangeData.PlayerChange st : data.all().values()) {
            if (painting.equals(st.painting)) {
                st.paintingRemoved = true;
                data.setDirty();
            }
        }
    }

    /**
     * The cast holds for both callers, which pass what hang returned; paintingDay feeds canRun's
     * daily check and paintingWall the wall avoided on a return.
     */
    private static void record(EventContext ctx, ChangeData.PlayerChange st, ChangeData data, Entity painting, int variant) {
        st.painting = painting.getUUID();
        st.paintingRemoved = false;
        st.paintingPos = GlobalPos.of(ctx.level().dimension(), painting.blockPosition());
        st.paintingWall = ((Painting) painting).getDirection().get3DDataValue();
        st.paintingVariant = variant;
        st.paintingDay = ctx.dayIndex();
        data.setDirty();
        ctx.tryRealEdit();
        ctx.logReal(TamperLog.Kind.PAINTING, painting.blockPosition(),
                ModPaintings.HEARTH_PROGRESSION.get(Math.min(variant, ModPaintings.HEARTH_PROGRESSION.size() - 1)).location().getPath());
    }
}
