package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * torch_shift — a torch the player placed moves one block over from where they left it.
 * Two block edits (place at the new spot, remove the old one), both budget-capped and
 * recorded for revert. Runs once per player.
 *
 * Candidates are the player's remembered torches plus a live scan of player-placed
 * torches around them; torches away from home come first, home torches only once home
 * tampering has started.
 */
public final class TorchShiftEvent extends HorrorEvent {

    /**
     * Event ID, returned by id() and used as the log tag, with " (relaxed)" appended when the
     * relaxed rule applied.
     */
    public static final String ID = "torch_shift";

    /** Active from here to {@link #EXTENDED_END}. */
    public static final double WINDOW_START = 0.035, WINDOW_END = 0.18, EXTENDED_END = 0.22;
    /** From here on, a spot only has to be out of direct view instead of unobserved. */
    public static final double RELAX_FROM = 0.12;

    /** Chunk radius of the placed-torch scan around the player. */
    static final int SCAN_CHUNK_RADIUS = 2;
    /**
     * Vertical scan radius in sections around the player's section: 2 covers 5 sections, 80
     * blocks, across 5x5 chunks.
     */
    static final int SCAN_SECTION_RADIUS = 2;
    /**
     * MAX_TRIES caps candidates examined per run, including ones with no valid target. RETRY_TICKS
     * is 200 server ticks, 10 s at 20 ticks per second.
     */
    private static final int MAX_TRIES = 16, RETRY_TICKS = 200;
    /**
     * Per player, the earliest server tick of the next attempt. Held in memory only, so it starts
     * empty after a restart.
     */
    private static final Map<UUID, Long> NEXT_TRY = new HashMap<>();

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.SPECIAL; }
    @Override public int minPhase() { return 0; }
    @Override public int cooldownSeconds() { return 0; } // one-shot per player via torchShiftDone
    @Override public float tensionDelta() { return 2.0f; }
    @Override public boolean personal(EventContext ctx) { return true; }

    /**
     * Half-open range [WINDOW_START, EXTENDED_END); WINDOW_END plays no part in this check.
     */
    public static boolean inWindow(double progress) {
        return progress >= WINDOW_START && progress < EXTENDED_END;
    }

    public static boolean relaxed(double progress) {
        return progress >= RELAX_FROM;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        if (!ServerConfig.tamperingEnabled()) return false;
        ChangeData.PlayerChange st = ChangeData.player(ctx.server(), ctx.player().getUUID());
        // Forcing skips the done flag, the window and the retry wait, but not the tampering switch
        // above.
        if (ctx.forced()) return true;
        return !st.torchShiftDone
            && inWindow(ctx.progress())
            && !ChangeKit.waiting(NEXT_TRY, ctx.player().getUUID(),
                ctx.server().getTickCount(), RETRY_TICKS);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerLevel level = ctx.level();
        ChangeData data = ChangeData.get(ctx.server());
        ChangeData.PlayerChange st = data.of(ctx.server(), ctx.player().getUUID());
        // Set before any check so that a run failing for any reason still waits RETRY_TICKS before
        // the next try.
        NEXT_TRY.put(ctx.player().getUUID(), (long) ctx.server().getTickCount() + RETRY_TICKS);

        boolean relaxed = ctx.forced() || relaxed(ctx.progress());
        // One seeded stream drives both shuffles and the direction picks in target.
        Random r = new Random(ctx.random().nextLong());
        List<BlockPos> cands = candidates(ctx, st, data);
        List<BlockPos> away = new ArrayList<>(), home = new ArrayList<>();
        // Each group is shuffled on its own, so every away torch comes before any home torch.
        for (BlockPos p : cands) (ChangeKit.inHearth(ctx, p) ? home : away).add(p);
        Collections.shuffle(away, r);
        Collections.shuffle(home, r);
        // Away first; home torches only once home tampering has started, or when forced.
        List<BlockPos> order = new ArrayList<>(away);
        if (ctx.forced() || ctx.homeTamperingStarted()) order.addAll(home);

        int tries = 0;
        for (BlockPos from : order) {
            // Counts every candidate looked at, so at most 16 are examined even when most have no
            // target.
            if (tries++ >= MAX_TRIES) break;
            // The state at the old spot is placed as-is, so a wall torch keeps its facing.
            BlockState torch = level.getBlockState(from);
            BlockPos to = target(level, from, torch, ctx, relaxed, r);
            if (to == null) continue;
            // Two edits: require budget for both up front.
            if (BlockEditBudget.remaining(BlockEditBudget.Channel.TAMPERING) < 2) return false;
            // Place before remove: if placing fails, nothing has changed yet.
            if (!BlockEditBudget.placeAmbient(level, to, torch, BlockEditBudget.Channel.TAMPERING)) return false;
            if (!BlockEditBudget.placeAmbient(level, from, Blocks.AIR.defaultBlockState(),
                    BlockEditBudget.Channel.TAMPERING)) {
                // Couldn't remove the original: undo the placement.
                level.setBlock(to, Blocks.AIR.defaultBlockState(), BlockEditBudget.FLAGS);
                return false;
            }
            // The placed mark moves with the torch, so the scan still finds it at its new spot.
            PlacedBlocks.clear(level, from);
            PlacedBlocks.mark(level, to);
            ctx.tryRealEdit();
            // The remembered torch follows the move; record the revert entry.
            st.torches.remove(GlobalPos.of(level.dimension(), from));
            st.remember(st.torches, GlobalPos.of(level.dimension(), to), ChangeData.MAX_TORCHES);
            st.addRevert(new ChangeData.Revert(ChangeData.RevertKind.MOVE,
                level.dimension(), from, to, Block.getId(torch), 0, 0, ctx.dayIndex()));
            // Set only after both edits succeed; a failed run is retried after RETRY_TICKS.
            st.torchShiftDone = true;
            data.setDirty();
            ctx.logReal(TamperLog.Kind.MOVED_TORCH, to, relaxed ? id() + " (relaxed)" : id());
            return true;
        }
        return false;
    }

    /**
     * Torches that may be moved: the player's remembered torches in this dimension that
     * are loaded and still torches, plus placed torches found by a live scan around the
     * player that no other player remembers. Remembered torches that are gone are forgotten.
     */
    static List<BlockPos> candidates(EventContext ctx, ChangeData.PlayerChange st, ChangeData data) {
        ServerLevel level = ctx.level();
        // Keeps remembered torches first and drops a torch found both in memory and by the scan.
        Set<BlockPos> seen = new LinkedHashSet<>();
        // Iterates a copy because the loop removes entries from st.torches.
        for (GlobalPos g : new ArrayList<>(st.torches)) {
            if (!g.dimension().equals(level.dimension())) continue; // other dimension
            // Unloaded torches are neither offered nor forgotten; they are kept for later.
            if (!level.isLoaded(g.pos())) continue;                 // not loaded
            if (ChangeKit.isTorch(level.getBlockState(g.pos()))) {
                seen.add(g.pos());
            } else {                                                // torch gone: forget it
                st.torches.remove(g);
                data.setDirty();
            }
        }
        // Torches remembered by other players are left out of the scan results.
        Set<GlobalPos> theirs = new HashSet<>();
        for (Map.Entry<UUID, ChangeData.PlayerChange> e : data.all().entrySet())
            if (!e.getKey().equals(ctx.player().getUUID())) theirs.addAll(e.getValue().torches);
        for (BlockPos p : scanPlacedTorches(level, ctx.player()))
            if (!theirs.contains(GlobalPos.of(level.dimension(), p))) seen.add(p);
        return new ArrayList<>(seen);
    }

    /** Player-placed torches within the scan radii around the player, in loaded chunks only. */
    static List<BlockPos> scanPlacedTorches(ServerLevel level, ServerPlayer player) {
        List<BlockPos> out = new ArrayList<>();
        // Chunk and section coordinates are block >> 4, e.g. block x = -1 gives chunk -1.
        int pcx = SectionPos.blockToSectionCoord(player.getBlockX());
        int pcz = SectionPos.blockToSectionCoord(player.getBlockZ());
        int psy = SectionPos.blockToSectionCoord(player.getBlockY());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int cx = pcx - SCAN_CHUNK_RADIUS; cx <= pcx + SCAN_CHUNK_RADIUS; cx++)
            for (int cz = pcz - SCAN_CHUNK_RADIUS; cz <= pcz + SCAN_CHUNK_RADIUS; cz++) {
                // getChunkNow only returns chunks already loaded and never loads one; others are
                // skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                PlacedBlocks.Data placed = chunk.getExistingDataOrNull(ModAttachments.PLACED_BLOCKS);
                if (placed == null || placed.isEmpty()) continue; // the common case: free rejection
                LevelChunkSection[] sections = chunk.getSections();
                for (int sy = psy - SCAN_SECTION_RADIUS; sy <= psy + SCAN_SECTION_RADIUS; sy++) {
                    // Sections above or below the world's height range have no index and are
                    // skipped.
                    int index = chunk.getSectionIndexFromSectionY(sy);
                    if (index < 0 || index >= sections.length) continue;
                    LevelChunkSection section = sections[index];
                    // maybeHas checks the section palette, ruling out sections with no torch
                    // before the 4096-block loop.
                    if (section == null || section.hasOnlyAir()
                            || !section.maybeHas(ChangeKit::isTorch)) continue;
                    for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                        if (!ChangeKit.isTorch(section.getBlockState(x, y, z))) continue;
                        // World coordinate is chunk * 16 plus local, e.g. cx = -2, x = 5 gives
                        // -27.
                        cursor.set((cx << 4) + x, (sy << 4) + y, (cz << 4) + z);
                        // The cursor is reused every step, so an immutable copy is stored.
                        if (placed.get(cursor)) out.add(cursor.immutable());
                    }
                }
            }
        return out;
    }

    /**
     * Where the torch moves to: a loaded, empty horizontal neighbour where the torch can
     * survive and that passes {@link #mayShift}. Wall torches only slide along their wall.
     */
    @Nullable
    private static BlockPos target(ServerLevel level, BlockPos from, BlockState torch,
                                   EventContext ctx, boolean relaxed, Random r) {
        // The source is checked first, so an observed torch is dropped before any neighbour is
        // examined.
        if (!mayShift(ctx, from, relaxed)) return null;
        List<Direction> dirs = new ArrayList<>();
        if (ChangeKit.isWallTorch(torch)) {
            // Slide along the wall: perpendicular to the torch's facing.
            Direction facing = torch.getValue(WallTorchBlock.FACING);
            // Sideways moves keep the torch on the same wall face; canSurvive below still needs a
            // wall behind it.
            dirs.add(facing.getClockWise());
            dirs.add(facing.getCounterClockWise());
        } else {
            for (Direction d : Direction.Plane.HORIZONTAL) dirs.add(d);
        }
        Collections.shuffle(dirs, r);
        for (Direction d : dirs) {
            BlockPos to = from.relative(d);
            // Only air is taken, so the move never replaces a block.
            if (!level.isLoaded(to) || !level.getBlockState(to).isAir()) continue;
            if (!torch.canSurvive(level, to)) continue; // torches pop off unsupported spots
            if (mayShift(ctx, to, relaxed)) return to;
        }
        return null;
    }

    /**
     * Whether a position may take part in the shift: tampering enabled, loaded, edits left,
     * not protected by ghost light, allowed by the home policy and not seen.
     */
    static boolean mayShift(EventContext ctx, BlockPos pos, boolean relaxed) {
        ServerLevel level = ctx.level();
        if (!ServerConfig.tamperingEnabled() || !level.isLoaded(pos)
            || ctx.realEditsLeft() <= 0) return false;
        // Forcing skips ghost light, home policy and sightlines, but not the tampering switch,
        // loading or the edit count.
        if (ctx.forced()) return true; // admin override
        if (ctx.ghostLightProtects(pos)) return false;
        if (!ChangeKit.homeAllows(ctx, pos, true)) return false;
        // Relaxed: only direct view blocks the shift; otherwise the spot must be unobserved.
        return relaxed ? !inDirectView(level, Vec3.atCenterOf(pos))
                       : Sightlines.isUnobserved(level, pos);
    }

    /** Whether any player stands at the point or can see it directly. */
    static boolean inDirectView(ServerLevel level, Vec3 point) {
        for (ServerPlayer p : level.players()) {
            // Squared distance under 1.0: the point is within one block of a player's eye.
            if (p.getEyePosition().distanceToSqr(point) < 1.0) return true;
            if (Sightlines.canSee(p, point, Sightlines.CONE_HALF_ANGLE, Sightlines.WATCH_RANGE)) return true;
        }
        return false;
    }
}
