package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * worn_ground — the ground under a spot where the player often stands is worn: grass
 * turns to a path or coarse dirt, dirt, podzol and mycelium to coarse dirt. Uses the
 * routine's top marks in the current dimension; the swap goes through {@link PropTracker}.
 * Phases 1–2 only, once per day.
 */
public final class WornGroundEvent extends HorrorEvent {

    public static final String ID = "worn_ground";
    public static final int MIN_SECONDS = 60; // seconds stood on a mark before it counts
    /** Ranked marks to consider: the top of the record, not every touch. */
    private static final int TOP_MARKS = 16;
    /** Nobody may be within this distance of the spot. */
    private static final double NOBODY_WITHIN = 8.0;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 1; }
    @Override public int cooldownSeconds() { return 0; } // once per day via usedToday in canRun
    /** Only weighted in phases 1–2. */
    @Override public float phaseCurve(int phase) { return phase >= 1 && phase <= 2 ? 1f : 0f; }
    @Override public float tensionDelta() { return 2.0f; }
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        // Forcing skips the phase, confirmation and daily limits, but a qualifying mark is still
        // required.
        if (!ctx.forced()) {
            // Phase 1–2 only, before confirmation, once per day.
            if (ctx.phaseId() > 2 || ctx.confirmationDone()
                || ctx.usedToday(ID)) return false;
        }
        // Looks at all marks, while run only looks at the top 16, so run can still find nothing
        // after this passes.
        return ctx.ledger().routine().marks().stream().anyMatch(m ->
            m.seconds() >= MIN_SECONDS && m.pos().dimension().equals(ctx.level().dimension()));
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerLevel level = ctx.level();
        for (Ledger.Mark m : ctx.ledger().routine().topMarks(TOP_MARKS)) {
            if (m.seconds() < MIN_SECONDS || !m.pos().dimension().equals(level.dimension())) continue;
            // The mark records where the feet were, so the block worn is the one below.
            BlockPos feet = m.pos().pos();           // saved feet position
            BlockPos ground = feet.below();
            if (!level.isLoaded(ground)) continue;
            // Never player-placed blocks or props.
            if (PlacedBlocks.isPlaced(level, ground) || PropTracker.isProp(level, ground)) continue;
            // The block at the feet is passed so that covered grass becomes coarse dirt instead of
            // a path.
            BlockState worn = worn(level.getBlockState(ground), level.getBlockState(feet));
            if (worn == null) continue;              // not a ground block that wears
            // Forcing skips only the nobody-near check; mayEdit still applies.
            if (!ctx.forced() && !ChangeKit.nobodyNear(level, feet, NOBODY_WITHIN)) continue;
            if (!ChangeKit.mayEdit(ctx, ground, true)) continue;
            if (!PropTracker.swap(level, ground, worn, ctx.player().getUUID(),
                    BlockEditBudget.Channel.TAMPERING)) {
                // A failed swap ends the run instead of trying the next mark.
                return false;
            }
            ctx.tryRealEdit();
            ctx.logReal(TamperLog.Kind.WORN_GROUND, ground,
                BuiltInRegistries.BLOCK.getKey(worn.getBlock()).getPath());
            return true;
        }
        return false;
    }

    /** Worn variant of a ground block: grass to path (coarse dirt if covered), dirt, podzol and mycelium to coarse dirt. */
    @Nullable
    static BlockState worn(BlockState ground, BlockState above) {
        if (ground.is(Blocks.GRASS_BLOCK))
            return above.isAir() ? Blocks.DIRT_PATH.defaultBlockState()
                                 : Blocks.COARSE_DIRT.defaultBlockState();
        if (ground.is(Blocks.DIRT) || ground.is(Blocks.PODZOL) || ground.is(Blocks.MYCELIUM))
            return Blocks.COARSE_DIRT.defaultBlockState();
        return null;
    }
}
