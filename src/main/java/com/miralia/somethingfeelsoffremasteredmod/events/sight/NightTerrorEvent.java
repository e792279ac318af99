package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamManager;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Night Terror: shortly after the player lies down in bed, the camera leaves
 * the body for a few seconds and looks on from a nearby spot that has a clear
 * line back to the sleeping player's head. The player is shielded meanwhile.
 */
public final class NightTerrorEvent extends HorrorEvent {

    public static final String ID = "night_terror";
    /**
     * 60 ticks is 3 seconds.
     */
    public static final int DURATION_TICKS = 60;
    /** Sleep-timer window in which the event may run. */
    public static final int MIN_SLEEP_TIMER = 20;
    /**
     * Both bounds are inclusive: a timer of 20 or 40 passes.
     */
    public static final int MAX_SLEEP_TIMER = 40;
    public static final int NIGHTS_BETWEEN = 3;
    public static final double CHANCE = 0.4;
    /** Range around the bed in which ledger marks are considered. */
    public static final double MARK_RANGE = 8.0;
    /** Corner search half-size around the bed. */
    public static final int CORNER_RANGE = 5;

    private static final String NIGHT_PREFIX = "sight.night_terror.";
    /** Cap raycasts per scan so a huge mark set or flat room stays cheap. */
    private static final int MAX_CORNER_RAYCASTS = 16;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SIGHT; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 3; }
    @Override public int cooldownSeconds() { return 0; } // gated by the night limit, not wall time
    @Override public float tensionDelta() { return 10f; }
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer p = ctx.player();
        if (!p.isSleeping() || p.getSleepingPos().isEmpty()) return false;
        if (ModDimensions.isWings(p.level())) return false;
        if (ShieldManager.isShielded(p)) return false;
        if (dreamTonight(p)) return false;   // no night terror on a dream night
        // Forced runs still need a sleeping player with a bed, outside the Wings, unshielded and
        // on a night without a dream.
        if (ctx.forced()) return true;       // forced runs skip timing and night gates
        int timer = p.getSleepTimer();
        if (timer < MIN_SLEEP_TIMER || timer > MAX_SLEEP_TIMER) return false; // "on entering sleep"
        // At most once every NIGHTS_BETWEEN in-game days.
        return SightUtil.remembered(ctx.director(), NIGHT_PREFIX)
                .map(day -> DayClock.dayIndex() - day >= NIGHTS_BETWEEN)
                .orElse(true);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer p = ctx.player();
        java.util.Optional<Vec3> anchor = anchor(p, ctx.ledger());
        if (anchor.isEmpty()) return false; // no vantage point found
        // Recorded only once an anchor is found, so a failed search doesn't use up the night
        // limit.
        SightUtil.remember(ctx.director(), NIGHT_PREFIX, DayClock.dayIndex());
        leaveBody(p, anchor.get());
        return true;
    }

    /** Plays the out-of-body camera effect at {@code anchor} for {@link #DURATION_TICKS}, shielded throughout. */
    public static void leaveBody(ServerPlayer p, Vec3 anchor) {
        // The shield id goes to both the payload and the delayed end, so only this shield is
        // ended.
        int id = ShieldManager.start(p, ShieldReason.OUT_OF_BODY, DURATION_TICKS);
        PayloadSender.send(p, new CameraEffectPayload(CameraEffectPayload.Kind.OUT_OF_BODY,
                DURATION_TICKS, 1f, Optional.of(anchor), id));
        // End the shield a little after the effect finishes.
        ServerScheduler.later(DURATION_TICKS + 10, () -> ShieldManager.end(p, id));
    }

    /**
     * The point to look on from: a ledger mark in the hearth area near the
     * bed, else a standable cell around the bed, corners preferred. Either
     * way it has a clear line to the sleeping player's head.
     */
    public static java.util.Optional<Vec3> anchor(ServerPlayer p, Ledger ledger) {
        java.util.Optional<BlockPos> bedOpt = p.getSleepingPos();
        if (bedOpt.isEmpty()) return java.util.Optional.empty();
        ServerLevel level = p.serverLevel();
        BlockPos bed = bedOpt.get();
        Vec3 head = p.getEyePosition();
        // The corner search runs only when no mark gives a clear line.
        return markAnchor(p, ledger, level, bed, head)
                .or(() -> cornerAnchor(p, level, bed, head));
    }

    /** Eye point above a hearth-area ledger mark within {@link #MARK_RANGE} of the bed but not right next to it. */
    private static java.util.Optional<Vec3> markAnchor(ServerPlayer p, Ledger ledger, ServerLevel level,
                                                        BlockPos bed, Vec3 head) {
        java.util.Optional<GlobalPos> hearth = DirectorHooks.hearth(p);
        // With no hearth, or a hearth in another dimension, only the corner search can supply an
        // anchor.
        if (hearth.isEmpty() || hearth.get().dimension() != level.dimension()) return java.util.Optional.empty();
        List<Ledger.Mark> marks = new ArrayList<>();
        for (Ledger.Mark mark : ledger.marks()) {
            BlockPos pos = mark.pos().pos();
            if (mark.pos().dimension() != level.dimension()) continue;
            if (!DirectorHooks.isInHearthArea(hearth.get(), true, pos)) continue;
            if (pos.distSqr(bed) > MARK_RANGE * MARK_RANGE) continue;
            // Squared distance, so this drops every block within one step of the bed, diagonals
            // included. An offset of (1,1,0) gives 2 and is dropped, (1,1,1) gives 3 and is kept.
            if (pos.distSqr(bed) <= 2) continue;                        // too close to the bed
            if (!level.isLoaded(pos)) continue;
            marks.add(mark);
        }
        // Marks with the most seconds first.
        marks.sort(Comparator.comparingInt(Ledger.Mark::seconds).reversed());
        int raycasts = 0;
        for (Ledger.Mark mark : marks) {
            // The counter grows before the free check, so at most 16 marks are examined, even ones
            // rejected as not free.
            if (raycasts++ >= MAX_CORNER_RAYCASTS) break;
            // 1.62 blocks up matches a standing player's eye height above the block.
            Vec3 eye = Vec3.atBottomCenterOf(mark.pos().pos()).add(0, SightUtil.EYE, 0);
            if (!SightUtil.free(level, BlockPos.containing(eye))) continue;
            if (Sightlines.clearLine(level, eye, head, p)) return java.util.Optional.of(eye);
        }
        return java.util.Optional.empty();
    }

    /** Standable cells in a ring around the bed within {@link #CORNER_RANGE}, corners first, farthest first. */
    private static java.util.Optional<Vec3> cornerAnchor(ServerPlayer p, ServerLevel level,
                                                          BlockPos bed, Vec3 head) {
        record Cell(BlockPos pos, double d2, boolean corner) {}
        List<Cell> cells = new ArrayList<>();
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -CORNER_RANGE; dx <= CORNER_RANGE; dx++)
                for (int dz = -CORNER_RANGE; dz <= CORNER_RANGE; dz++) {
                    // Horizontal distance only. 4 to 25 keeps a ring: (2,0) gives 4 and is kept,
                    // (1,1) gives 2 and is skipped. 11 × 11 × 3 = 363 cells are tried.
                    int d2 = dx * dx + dz * dz;
                    if (d2 < 4 || d2 > CORNER_RANGE * CORNER_RANGE) continue; // ring around the bed
                    mut.set(bed.getX() + dx, bed.getY() + dy, bed.getZ() + dz);
                    if (!SightUtil.standable(level, mut)) continue;
                    // The sort key adds the vertical offset, so among equal rings a cell one level
                    // off ranks farther.
                    cells.add(new Cell(mut.immutable(), d2 + dy * dy, SightUtil.isCorner(level, mut)));
                }
        // Corners first, then farthest from the bed.
        cells.sort(Comparator.comparing((Cell c) -> !c.corner())
                .thenComparing(Comparator.comparingDouble(Cell::d2).reversed()));
        int raycasts = 0;
        for (Cell cell : cells) {
            if (raycasts++ >= MAX_CORNER_RAYCASTS) break;
            Vec3 eye = Vec3.atBottomCenterOf(cell.pos()).add(0, SightUtil.EYE, 0);
            if (Sightlines.clearLine(level, eye, head, p)) return java.util.Optional.of(eye);
        }
        return java.util.Optional.empty();
    }

    /** Schedules an attempt shortly after the player lies down. Re-checked at fire time. */
    static void onLieDown(ServerPlayer player) {
        // A delay of 22 to 37 ticks. The sleep timer grows by one a tick, so the re-check normally
        // falls inside the 20 to 40 window.
        int delay = 22 + player.getRandom().nextInt(16);
        ServerScheduler.later(delay, () -> tryDuringSleep(player));
    }

    private static void tryDuringSleep(ServerPlayer p) {
        // By fire time the player may have left, woken or been halted.
        if (p.isRemoved() || !p.isSleeping() || StageManager.isHalted(p)) return;
        PlayerDirectorState director = p.getData(ModAttachments.DIRECTOR);
        Ledger ledger = p.getData(ModAttachments.LEDGER);
        StageManager.PhaseBudget b = StageManager.budget(DescentManager.phase(p.server));
        if (b.alwaysHush() || b.soundOnly()) return;
        if (DescentManager.isFalseDawn(p.server)) return;
        // No attempt while the director's breathing pause is still running.
        if (director.breatheUntil() > ledger.activeTicks()) return;
        // Higher familiarity raises the odds; scaled by descent intensity.
        double chance = CHANCE * (0.7 + 0.3 * director.familiarity() / 100.0) * DescentManager.intensity();
        if (p.getRandom().nextDouble() >= chance) return;
        // Not forced, so canRun applies again, including the sleep-timer window and the night
        // limit.
        StageManager.trigger(p, ID, false); // the gates apply again
    }

    /** The dream already happened tonight — don't stack dream and night terror. */
    private static boolean dreamTonight(ServerPlayer p) {
        return DreamManager.dreamTonight(p) || ShieldManager.has(p, ShieldReason.DREAM);
    }

    /** Whether a night terror was recorded for the current day. */
    public static boolean happenedTonight(ServerPlayer p) {
        PlayerDirectorState d = p.getData(ModAttachments.DIRECTOR);
        // Exact day match, unlike canRun, which checks a gap of at least NIGHTS_BETWEEN days.
        return SightUtil.remembered(d, NIGHT_PREFIX)
                .map(day -> day == DayClock.dayIndex())
                .orElse(false);
    }
}
