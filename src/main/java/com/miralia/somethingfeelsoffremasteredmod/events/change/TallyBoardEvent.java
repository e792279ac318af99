package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropKind;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;

/**
 * A board of wall signs near the player's hearth, listing facts about the
 * player. Every number comes straight out of Ledger, and the facts rotate
 * on each update. If the board is taken down it comes back, up to
 * {@link #MAX_RETURNS} times, then retires for good.
 */
public final class TallyBoardEvent extends HorrorEvent {

    public static final String ID = "tally_board";
    public static final String KEY = "miralia.hearth.tally.";
    /**
     * Also the stride of the fact rotation: each update moves every sign forward by this many
     * facts.
     */
    public static final int SIGNS = 3;
    /** Takedowns this player is owed before the board stays down forever. */
    public static final int MAX_RETURNS = 3;
    private static final int SEARCH_RADIUS = 5;
    private static final int RETRY_TICKS = 200;
    /**
     * Per-player earliest tick for the next attempt. It lives only in memory, not in ChangeData,
     * so it starts empty when the class loads.
     */
    private static final Map<UUID, Long> NEXT_TRY = new HashMap<>();

    /** The fact rotation. Values are read from Ledger at write time. */
    public enum Fact {
        NIGHTS_SLEPT, LOOKED_BEHIND, DOOR_LEFT_OPEN, DIED, AS_WRITTEN,
        RAN, LOOKED_FOR_IT;

        public String key(int line) {
            // NIGHTS_SLEPT, line 1 gives
            // "miralia.hearth.tally.nights_slept.1".
            return KEY + name().toLowerCase(Locale.ROOT) + "." + line;
        }
    }

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.SPECIAL; }
    @Override public int minPhase() { return 3; }
    @Override public int cooldownSeconds() { return 0; }
    @Override public float tensionDelta() { return 2f; }
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        var s = ChangeData.player(ctx.server(), ctx.player().getUUID());
        // Retired boards never come back.
        if (s.tallyRetired) return false;
        if (!ctx.forced() && ctx.usedToday(ID)) return false;
        // At most one board write per in-game day, unless forced.
        if (!ctx.forced() && s.tallyDay == ctx.dayIndex()) return false;
        if (!ctx.forced()) {
            if (ctx.phase() == DescentPhase.INTERMISSION) return false;
            if (ChangeKit.waiting(NEXT_TRY, ctx.player().getUUID(), ctx.server().getTickCount(), RETRY_TICKS)) return false;
        }
        var anchor = ChangeKit.hearthHere(ctx);
        return anchor.isPresent() && ctx.level().isLoaded(anchor.get().blockPos());
    }

    @Override
    public boolean run(EventContext ctx) {
        // Park the retry first, so every failed attempt below waits RETRY_TICKS.
        NEXT_TRY.put(ctx.player().getUUID(), ctx.server().getTickCount() + (long) RETRY_TICKS);
        ServerLevel level = ctx.level();
        HearthAnchor anchor = ChangeKit.hearthHere(ctx).orElse(null);
        if (anchor == null) return false;
        var data = ChangeData.get(ctx.server());
        var s = data.of(ctx.server(), ctx.player().getUUID());

        // UPDATE — rotate the facts on the existing board.
        if (!s.tallySigns.isEmpty() && level.dimension().equals(s.tallyDimension)) {
            boolean anyLoaded = s.tallySigns.stream().anyMatch(level::isLoaded);
            // Only loaded spots are judged, so an unloaded sign is never counted as missing.
            boolean missing = s.tallySigns.stream().anyMatch(p -> level.isLoaded(p) && !isBoardSign(level, p));
            if (!anyLoaded) return false;                          // not here — retry later
            if (missing || s.tallyTakenDown) {
                // Losing ANY sign counts as the board being taken down.
                for (BlockPos p : s.tallySigns) {
                    // Wait while any surviving sign is observed, so the player never sees the rest
                    // of the board vanish.
                    if (level.isLoaded(p) && isBoardSign(level, p) && !ctx.unobserved(p)) return false;
                }
                // takenDown sets the flag, so this only bumps the tally once per takedown.
                if (!s.tallyTakenDown) takenDown(ctx.player(), s.tallySigns.get(0));
                // Revert the remaining signs the event still owns.
                for (BlockPos p : s.tallySigns) {
                    // Only spots PropTracker still records as our PROP are reverted; any other
                    // wall sign there is left alone.
                    if (level.isLoaded(p)
                            && PropTracker.get(level, p).filter(e -> e.kind() == PropKind.PROP).isPresent())
                        PropTracker.revert(level, p, BlockEditBudget.Channel.TAMPERING);
                }
                s.tallySigns.clear();
                s.tallyTakenDown = false;
                // The count rises before the check: takedowns 1 to 3 rebuild the board and the 4th
                // retires it.
                s.tallyReturns += 1;
                data.setDirty();
                // Past MAX_RETURNS the board retires for good.
                if (s.tallyReturns > MAX_RETURNS) {
                    s.tallyRetired = true;
                    return false;
                }
                // Otherwise fall through and place a fresh board, avoiding
                // the facing of the old wall (s.tallyWall).
            } else {
                // Every sign must be unobserved and, unless forced, not covered by a ghost light,
                // or the update is skipped.
                for (BlockPos p : s.tallySigns) if (ctx.unobserved(p) && (ctx.forced() || !ctx.ghostLightProtects(p))) continue;
                    else return false;
                // Advance before writing, so an update never repeats the facts the board last
                // showed.
                s.tallyRotation += 1;
                writeFacts(ctx.player(), level, anchor, s.tallySigns, s.tallyRotation);
                s.tallyDay = ctx.dayIndex();
                data.setDirty();
                ctx.logReal(TamperLog.Kind.TALLY_BOARD, s.tallySigns.get(0), "update");
                return true;
            }
        }

        // CREATE — place a new board.
        Row row = findWall(ctx, level, anchor, s.tallyWall);
        if (row == null) return false;
        Direction facing = row.facing();
        List<BlockPos> placed = new ArrayList<>();
        for (BlockPos p : row.cells()) {
            var state = ChangeKit.wallSign(level, p, facing);
            // Spots that refuse a sign are skipped, so placed may be shorter than the row.
            if (state != null && ChangeKit.placeSign(level, p, state, ctx.player().getUUID())) placed.add(p);
        }
        if (placed.isEmpty()) return false;
        ctx.tryRealEdit();
        s.tallyDimension = level.dimension();
        s.tallySigns.clear();
        s.tallySigns.addAll(placed);
        // Stored so a rebuild after a takedown avoids this facing.
        s.tallyWall = facing.get3DDataValue();
        s.tallyDay = ctx.dayIndex();
        // The rotation is not advanced, so a rebuilt board shows the facts that were up when it
        // came down.
        writeFacts(ctx.player(), level, anchor, placed, s.tallyRotation);
        data.setDirty();
        ctx.logReal(TamperLog.Kind.TALLY_BOARD, placed.get(0), placed.size() + " signs");
        return true;
    }

    // ── truths ─────────────────────────────────────────────

    /** Writes the facts of the given rotation onto the signs, one fact per sign. */
    private static void writeFacts(ServerPlayer player, ServerLevel level, HearthAnchor anchor,
                                   List<BlockPos> signs, int rotation) {
        var facts = Fact.values();
        for (int i = 0; i < signs.size(); i++) {
            // With 7 facts and 3 signs: rotation 0 shows facts 0,1,2; rotation 1 shows 3,4,5;
            // rotation 2 shows 6,0,1. floorMod keeps the index in range even for a negative
            // rotation.
            Fact fact = facts[Math.floorMod(rotation * SIGNS + i, facts.length)];
            ChangeKit.writeSign(level, signs.get(i),
                    Component.translatable(fact.key(1)),
                    Component.translatable(fact.key(2)),
                    Component.literal(Integer.toString(value(player, anchor, fact))),
                    Component.empty());
        }
    }

    /** The real number behind a fact. */
    public static int value(ServerPlayer player, HearthAnchor anchor, Fact fact) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        return switch (fact) {
            // Each fact shows the larger of its two counters.
            case NIGHTS_SLEPT ->
                    // Anchors without a real bed fall back to the "nights slept here" tally.
                    Math.max(anchor.kind().realBed()
                            ? ledger.home().bed(anchor.pos())
                            .map(Ledger.BedRecord::sleeps).orElse(0) : 0,
                            ledger.tally("nights_slept_here"));
            case LOOKED_BEHIND -> Math.max(ledger.tally("looked_behind"), ledger.habits().lookBehindCount());
            case DOOR_LEFT_OPEN -> Math.max(ledger.tally("door_left_open"), ledger.habits().doorsLeftOpen());
            case DIED -> Math.max(ledger.deathCount(), ledger.tally("died"));
            case AS_WRITTEN -> ledger.tally("as_written");
            case RAN -> Math.max(ledger.tally("ran"), ledger.reactions().total(Ledger.Reaction.RAN));
            case LOOKED_FOR_IT -> Math.max(ledger.tally("looked_for_it"), ledger.reactions().total(Ledger.Reaction.LOOKED_FOR_IT));
        };
    }

    private record Row(List<BlockPos> cells, Direction facing) {}

    /**
     * Finds a row of up to {@link #SIGNS} wall-sign spots near the anchor.
     * {@code avoid} is a Direction 3D-data value the row must not face.
     */
    private static Row findWall(EventContext ctx, ServerLevel level, HearthAnchor anchor, int avoid) {
        var centre = anchor.blockPos();
        List<Row> rows = new ArrayList<>();
        // y = 1 rows are collected first; List.sort is stable, so they win ties against y = 0.
        for (int y = 1; y >= 0; y--) {
            for (int x = -SEARCH_RADIUS; x <= SEARCH_RADIUS; x++)
                for (int z = -SEARCH_RADIUS; z <= SEARCH_RADIUS; z++) {
                    BlockPos start = centre.offset(x, y, z);
                    // A row must start in air.
                    if (!level.isLoaded(start) || !level.getBlockState(start).isAir()) continue;
                    for (Direction facing : Direction.Plane.HORIZONTAL) {
                        if (facing.get3DDataValue() == avoid) continue;
                        List<BlockPos> rest = new ArrayList<>();
                        // Grow clockwise from start and stop at the first spot that cannot hold a
                        // wall sign or that the home rules refuse.
                        for (BlockPos p = start; rest.size() < SIGNS
                                && ChangeKit.wallSign(level, p, facing) != null
                                && ChangeKit.homeAllows(ctx, p, false);
                             p = p.relative(facing.getClockWise())) rest.add(p);
                        if (!rest.isEmpty()) rows.add(new Row(rest, facing));
                    }
                }
        }
        // Full rows first, then the ones nearest the anchor.
        rows.sort(Comparator.comparingDouble(
                r -> (SIGNS - r.cells().size()) * 100.0
                        + r.cells().get(0).distSqr(centre)));
        // Keep the leading cells of a row that may really be edited.
        for (int i = 0; i < Math.min(12, rows.size()); i++) {
            Row row = rows.get(i);
            List<BlockPos> ok = new ArrayList<>();
            for (BlockPos p : row.cells()) {
                // Cut the row at the first refused cell. The first of the 12 best rows with any
                // cell left wins, even if it is shorter.
                if (!ctx.mayEditReal(p)) break;
                ok.add(p);
            }
            if (!ok.isEmpty()) return new Row(ok, row.facing());
        }
        return null;
    }

    /** Any wall sign counts as part of the board. */
    private static boolean isBoardSign(ServerLevel level, BlockPos pos) {
        // Another wall sign swapped into a spot does not count as removal.
        return level.getBlockState(pos).is(BlockTags.WALL_SIGNS);
    }

    static void takenDown(ServerPlayer player, BlockPos pos) {
        var data = ChangeData.get(player.server);
        var s = data.of(player.server, player.getUUID());
        // Repeated calls before the next run do nothing.
        if (s.tallyTakenDown) return;
        s.tallyTakenDown = true;
        data.setDirty();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        ledger.bumpTally("board_taken_down");
        TamperLog.get(player.server).log(player.getUUID(), TamperLog.Kind.BOARD_TAKEN_DOWN,
                s.tallyDimension != null ? s.tallyDimension : player.level().dimension(), pos, "");
    }

    /** Is this position one of the player's board signs? */
    static boolean isBoard(ChangeData.PlayerChange s, GlobalPos pos) {
        // False whenever no board has been placed yet (no dimension stored).
        return s.tallyDimension != null && s.tallyDimension.equals(pos.dimension())
                && s.tallySigns.contains(pos.pos());
    }
}
