package com.miralia.somethingfeelsoffremasteredmod.world.decay;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.RegionVisitData;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.PassageScarLog;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Withers blocks around players, gated per Descent phase, and heals them back
 * during the Holdover.
 *
 * <p>Budgeted writes go through {@link BlockEditBudget#placeAmbient} on the
 * {@link BlockEditBudget.Channel#WITHERING} channel; once the budget is spent
 * the engine stops for the tick.
 *
 * <p>All attempts apply the {@link #watched silent-camera rule} when their
 * options ask for it — nothing withers where a player is looking.
 */
@EventBusSubscriber(modid = "miralia")
public final class WitheringEngine {
    private WitheringEngine() {}

    /** The {@link ServerScheduler} job id the engine ticks under. */
    public static final String JOB = "withering.engine";

    /** Chunks checked for passive healing per tick during the Holdover. */
    public static final int HEAL_CHUNKS_PER_TICK = 4;

    /** Radius around a ghost light in which nothing withers. */
    public static final double GHOST_LIGHT_RADIUS = 8.0;

    /** Chance that an attempt is aimed near a source instead of a random column. */
    public static final float AIM_AT_SOURCE = 0.35F;

    // ════════════════════════════════════════════════════════════════════
    //  Per-tick diagnostics
    // ════════════════════════════════════════════════════════════════════

    private static long statTick = Long.MIN_VALUE;
    private static int editsThisTick;
    private static int peakTickEdits;
    private static long totalEdits;

    /** Block edits the withering paths issued during {@code server}'s current tick. */
    public static int editsThisTick(MinecraftServer server) {
        // When statTick belongs to an earlier tick, the stored count is stale, so 0 is reported
        // instead.
        return statTick == server.getTickCount() ? editsThisTick : 0;
    }

    /** Highest per-tick edit count observed since the server started. */
    public static int peakTickEdits() {
        return peakTickEdits;
    }

    /** Withering edits applied since the server started. */
    public static long totalEdits() {
        return totalEdits;
    }

    /** Every random roll in the engine's own tick goes through this one stream. */
    private static final RandomSource RANDOM = RandomSource.create();

    private static boolean bootstrapped;
    private static int roundRobin;

    /**
     * Everything one attempt needs. The engine builds it from the live phase
     * ({@link #engine}) with every gate on; commands build their own
     * ({@link #command}) with the gates off.
     */
    public record Options(
            /// Descent phase id, read by the caps, ghost-light and neglect gates.
            int phaseId,
            /// Withering stage passed to the rules.
            int stage,
            /// Gate attempts by {@link WitheringEngine#neglect}.
            boolean neglect,
            /// Respect {@link DecayChunkData#atCap} and the per-phase chunk ceiling.
            boolean caps,
            /// Never wither inside a watched window ({@link WitheringEngine#watched}).
            boolean watchers,
            /// Never wither near a ghost light ({@link GhostLightIndex}).
            boolean ghostLights,
            /// Spend the shared edit budget; attempts stop when it runs out.
            boolean budgeted,
            /// Let rules substitute mod blocks into their product tables.
            boolean modBlocks) {

        /** Same as the full constructor, with mod blocks allowed. */
        public Options(int phaseId, int stage, boolean neglect, boolean caps, boolean watchers, boolean ghostLights,
                boolean budgeted) {
            this(phaseId, stage, neglect, caps, watchers, ghostLights, budgeted, true);
        }

        /** The engine's options: the phase decides the stage, every gate is on. */
        public static Options engine(DescentPhase phase) {
            return new Options(phase.id(), DecayRules.stageFor(phase), true, true, true, true, true, true);
        }

        /**
         * A deliberate command: the caller names the stage, and every gate and
         * the budget are off. Edits are still recorded for revert.
         */
        public static Options command(int stage) {
            // Every gate that reads phaseId is off here, so the Holdover id only fills the field.
            return new Options(DescentPhase.HOLDOVER.id(), stage, false, false, false, false, false, true);
        }

        /** Return a copy with mod-block substitution switched on or off. */
        public Options withModBlocks(boolean allow) {
            // When the flag already matches, the same instance is returned.
            return allow == modBlocks ? this
                    : new Options(phaseId, stage, neglect, caps, watchers, ghostLights, budgeted, allow);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Lifecycle
    // ════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        bootstrap();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PassageScars.reset();
        // The diagnostics are static, so they are reset here to keep one server's counts from
        // carrying into the next.
        statTick = Long.MIN_VALUE;
        editsThisTick = 0;
        peakTickEdits = 0;
        totalEdits = 0;
    }

    /** Idempotent: schedule the engine's jobs. */
    public static synchronized void bootstrap() {
        // Repeat calls do nothing. The flag is never reset, not even on server stop, so the jobs
        // are scheduled only once per process.
        if (bootstrapped) { return; }
        bootstrapped = true;
        ServerScheduler.every(1, JOB, WitheringEngine::tick);
        ServerScheduler.every(100, "withering.marks", PassageScars::tickMarks);
        ServerScheduler.every(200, "withering.sources", PassageScars::refresh);
        // Any change to the scar log invalidates the cached passage scars.
        PassageScarLog.addListener(scar -> PassageScars.invalidate());
    }

    // ════════════════════════════════════════════════════════════════════
    //  The engine
    // ════════════════════════════════════════════════════════════════════

    /** Whether withering runs: enabled in config and not in a false dawn. */
    public static boolean active(MinecraftServer server) {
        return ServerConfig.decayEnabled() && !DescentManager.isFalseDawn(server);
    }

    /** During the Holdover, if configured, the engine heals instead of withering. */
    public static boolean healing(MinecraftServer server) {
        return DescentManager.phase(server) == DescentPhase.HOLDOVER && ServerConfig.decayHealAfterFinale();
    }

    private static void tick(MinecraftServer server) {
        if (!ServerConfig.decayEnabled()) { return; }
        ServerLevel level = server.overworld();
        DescentPhase phase = DescentManager.phase(server);

        // Spectators are left out of both the withering rotation and the healing targets.
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator()) { players.add(p); }
        }

        // Healing is checked before the false-dawn check, so a Holdover heals even while a false
        // dawn holds. With no players present nothing heals, but withering is skipped all the
        // same.
        if (healing(server)) {
            if (!players.isEmpty()) {
                heal(level, players);
            }
            return;
        }
        if (DescentManager.isFalseDawn(server)) { return; } // fully inert
        Options options = Options.engine(phase);
        if (options.stage() <= 0) { return; }
        if (!players.isEmpty()) {
            // Sources only contribute from stage 4 on; reuse the passage's
            // refreshed snapshot.
            DecayRules.Sources sources = options.stage() >= 4
                    ? PassageScars.sources(level) : DecayRules.Sources.NONE;
            // Players without confirmation only ever see decay in vanilla blocks.
            Options vanillaOnly = options.withModBlocks(false);
            int radius = ServerConfig.decayRadiusChunks();
            int budget = ServerConfig.decayBlocksPerTick();
            // An attempt that edits nothing still uses up one of the configured iterations. The
            // shared budget is checked before every attempt.
            for (int i = 0; i < budget && BlockEditBudget.remaining(BlockEditBudget.Channel.WITHERING) > 0; i++) {
                // floorMod keeps the index in range even after roundRobin overflows past
                // Integer.MAX_VALUE and turns negative. The counter is shared with heal(), so both
                // paths rotate through the same sequence.
                ServerPlayer player = players.get(Math.floorMod(roundRobin++, players.size()));
                // Unconfirmed players get the same options with mod-block substitution turned off.
                attemptNear(level, player.blockPosition(), radius,
                        confirmed(player) ? options : vanillaOnly, sources, RANDOM);
            }
        }

        // The bent-stone layer rides the engine's clock.
        if (options.stage() >= 4) {
            PassageScars.tickSpread(server, RANDOM);
        }
    }

    /** Whether the player's ledger carries the confirmation flag. */
    public static boolean confirmed(ServerPlayer player) {
        return player.getData(ModAttachments.LEDGER).hasFlag("CONFIRMATION_DONE");
    }

    // ════════════════════════════════════════════════════════════════════
    //  Attempts
    // ════════════════════════════════════════════════════════════════════

    /**
     * One withering attempt around a point: pick a random loaded chunk within
     * {@code radiusChunks} of {@code center} and a random column in it, then
     * {@link #attemptColumn}. From stage 4 on the column may instead be aimed
     * near a source.
     */
    public static int attemptNear(ServerLevel level, BlockPos center, int radiusChunks,
                                   Options options, DecayRules.Sources sources, RandomSource random) {
        // The chunk is picked uniformly from a square of side 2 * radiusChunks + 1 around the
        // centre's chunk. For example, radius 2 gives offsets -2..2, which is 25 chunks. Radius 0
        // always gives the centre's own chunk. A negative radius makes nextInt throw.
        int cx = (center.getX() >> 4) + random.nextInt(2 * radiusChunks + 1) - radiusChunks;
        int cz = (center.getZ() >> 4) + random.nextInt(2 * radiusChunks + 1) - radiusChunks;
        // getChunkNow never loads a chunk. An unloaded pick simply ends the attempt with 0 edits.
        if (level.getChunkSource().getChunkNow(cx, cz) == null) { return 0; }
        int x = (cx << 4) + random.nextInt(16);
        int z = (cz << 4) + random.nextInt(16);
        if (options.stage() >= 4 && random.nextFloat() < AIM_AT_SOURCE) {
            BlockPos chunkCentre = new BlockPos((cx << 4) + 8, center.getY(), (cz << 4) + 8);
            Optional<BlockPos> source = sources.pick(chunkCentre, 36.0, random);
            if (source.isPresent()) {
                // Aim at a random point within 24 blocks of the source; take it
                // only if it is loaded and its surface is within 24 blocks of
                // the source's height.
                double angle = random.nextDouble() * Math.PI * 2.0;
                // The square root of a uniform draw spreads aim points evenly over the disc's
                // area. Without it, half of all aims would fall within 12 blocks of the source
                // rather than a quarter.
                double dist = Math.sqrt(random.nextDouble()) * 24.0;
                int ax = source.get().getX() + (int) Math.round(Math.cos(angle) * dist);
                int az = source.get().getZ() + (int) Math.round(Math.sin(angle) * dist);
                LevelChunk aimed = level.getChunkSource().getChunkNow(ax >> 4, az >> 4);
                // Masking with & 15 gives the local coordinate for negative world coordinates too.
                // For example, -1 & 15 is 15, which is the last column of chunk -1.
                if (aimed != null && Math.abs(aimed.getHeight(Heightmap.Types.WORLD_SURFACE,
                        ax & 15, az & 15) - source.get().getY()) <= 24) {
                    x = ax;
                    z = az;
                }
            }
        }
        return attemptColumn(level, x, z, options, sources, random);
    }

    /**
     * ONE withering attempt at a column. The budget and cap gates return
     * before any random is drawn.
     *
     * @return block edits actually applied
     */
    public static int attemptColumn(ServerLevel level, int x, int z, Options options,
                                     DecayRules.Sources sources, RandomSource random) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        // Public callers reach this directly, so the stage is checked again here.
        if (chunk == null || options.stage() <= 0) { return 0; }
        // Deterministic gates first, on no randomness at all.
        if (options.budgeted()
                && BlockEditBudget.remaining(BlockEditBudget.Channel.WITHERING) <= 0) { return 0; }
        if (options.caps()) {
            // getExistingDataOrNull does not attach data, so a chunk that has never withered
            // counts as under its cap. record() is what first creates the attachment.
            DecayChunkData data = chunk.getExistingDataOrNull(ModAttachments.DECAY);
            if (data != null && data.atCap(options.phaseId())) { return 0; }
            // Per-phase ceiling: a phase without one never withers.
            if (DecayChunkData.phaseCap(options.phaseId()) <= 0) { return 0; }
        }
        int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        BlockPos column = new BlockPos(x, surfaceY, z);

        // Neglect roll.
        if (options.neglect()
                && random.nextFloat() >= neglect(level, column, options.phaseId())) { return 0; }
        // Ghost lights hold the dark back in their radius.
        if (options.ghostLights() && options.phaseId() >= 1 && options.phaseId() <= 3
                && GhostLightIndex.get(level).anyWithin(column, GHOST_LIGHT_RADIUS)) {
            return 0;
        }
        // Silent-camera rule: never inside a watched window.
        if (options.watchers() && watched(level, column)) { return 0; }

        Optional<DecayRules.Plan> plan =
                DecayRules.planColumn(level, x, z, options.stage(), random, sources, options.modBlocks());
        if (plan.isEmpty()) { return 0; }
        // A plan may edit cells beyond the column: check each of them too.
        if (options.watchers()) {
            for (DecayRules.Edit edit : plan.get().edits()) {
                if (!edit.pos().equals(column) && watched(level, edit.pos())) { return 0; }
            }
        }
        return apply(level, plan.get(), options.budgeted());
    }

    /** Apply a plan through the budget (or directly, when un-budgeted), recording each edit. */
    public static int apply(ServerLevel level, DecayRules.Plan plan, boolean budgeted) {
        // All-or-nothing under the budget: a plan is skipped unless every
        // edit in it fits.
        if (budgeted && BlockEditBudget.remaining(BlockEditBudget.Channel.WITHERING) < plan.edits().size()) {
            return 0;
        }
        int applied = 0;
        for (DecayRules.Edit edit : plan.edits()) {
            boolean placed;
            if (budgeted) {
                placed = BlockEditBudget.placeAmbient(level, edit.pos(), edit.to(), BlockEditBudget.Channel.WITHERING);
            } else {
                // Unloaded cells are skipped, and so are cells already holding the target state,
                // so only real changes are recorded and counted.
                placed = level.isLoaded(edit.pos())
                        && level.getBlockState(edit.pos()) != edit.to()
                        && level.setBlock(edit.pos(), edit.to(), 50);
            }
            if (placed) {
                // The recorded old state is the plan's from state, not whatever the cell held just
                // before the write.
                record(level, edit.pos(), edit.from());
                applied++;
            }
        }
        count(level.getServer(), applied);
        return applied;
    }

    /** Record one edit in its chunk's decay data. */
    public static void record(ServerLevel level, BlockPos pos, BlockState oldState) {
        // An unloaded chunk drops the record silently. getData creates the attachment when it is
        // missing, and setUnsaved makes sure the log is saved with the chunk.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) { return; }
        chunk.getData(ModAttachments.DECAY).recordChange(
                pos, oldState, ServerConfig.decayRecordForRevert());
        chunk.setUnsaved(true);
    }

    private static void count(MinecraftServer server, int edits) {
        long now = server.getTickCount();
        // The first count in a new tick resets the per-tick total. Because of this,
        // editsThisTick(server) reads 0 on any tick that has not counted yet.
        if (statTick != now) {
            statTick = now; // auto-rolls the window: no stale high can ever show
            editsThisTick = 0;
        }
        editsThisTick += edits;
        totalEdits += edits;
        peakTickEdits = Math.max(peakTickEdits, editsThisTick);
    }

    /**
     * The silent-camera rule: a position is watched while any player within
     * 96 blocks of it either stands within 2 blocks of it or has it inside
     * their view cone.
     */
    public static boolean watched(ServerLevel level, BlockPos pos) {
        Vec3 centre = Vec3.atCenterOf(pos);
        // This is the square of 96 blocks, compared against squared distances so no square root is
        // needed. Likewise, 4.0 below is 2 blocks squared.
        double gate2 = 9216.0;
        // Every player in the level is a watcher, spectators included, even though tick() leaves
        // spectators out of the attempt rotation.
        for (ServerPlayer player : level.players()) {
            double d2 = player.getEyePosition().distanceToSqr(centre);
            if (d2 > gate2) {
                continue;
            }
            if (d2 < 4.0 || Sightlines.inViewCone(player, centre, 70.0)) {
                return true;
            }
        }
        return false;
    }

    // ════════════════════════════════════════════════════════════════════
    //  Neglect
    // ════════════════════════════════════════════════════════════════════

    /**
     * Decay weight for a column. Near a hearth (within 12 blocks, or in the
     * hearth's region) it is 0.0 before WRONG_HOUSE, 0.3 before UNDERSTUDY
     * and 1.0 after; elsewhere it is the region's visit neglect.
     */
    public static float neglect(ServerLevel level, BlockPos pos, int phaseId) {
        MinecraftServer server = level.getServer();
        long region = Ledger.regionKey(pos);
        for (GlobalPos hearth : WitheringSavedData.get(server).hearths().values()) {
            if (hearth.dimension() != level.dimension()) { continue; }
            // Doorway proximity, OR the whole region the hearth is in, counts.
            boolean neardoor = Math.abs(pos.getX() - hearth.pos().getX()) <= 12
                    && Math.abs(pos.getZ() - hearth.pos().getZ()) <= 12;
            if (neardoor || Ledger.regionKey(hearth.pos()) == region) {
                // The weight depends only on the phase, so whichever matching hearth is found
                // first gives the same answer.
                return phaseId < DescentPhase.WRONG_HOUSE.id() ? 0.0f
                        : phaseId < DescentPhase.UNDERSTUDY.id() ? 0.3f : 1.0f;
            }
        }
        return RegionVisitData.get(server).neglect(level.dimension(), pos,
                DescentManager.worldActiveTicks(server));
    }

    // ════════════════════════════════════════════════════════════════════
    //  Revert
    // ════════════════════════════════════════════════════════════════════

    /** What a revert pass restored. */
    public record RevertResult(int blocks, int chunks, int stones) {}

    /**
     * Heal one loaded chunk toward its recorded pre-wither state. A cell is
     * only reset while it still holds a {@link DecayRules#isProduct product}
     * and is neither player-placed nor a prop; otherwise its record is
     * dropped. Once a pass has run through and no revertible entries remain,
     * the log clears.
     *
     * @param budgeted spend one {@link BlockEditBudget} slot per restored block —
     *                 the passive Holdover path does; other callers do not.
     * @return blocks restored
     */
    public static int revertChunk(ServerLevel level, LevelChunk chunk, boolean budgeted) {
        DecayChunkData data = chunk.getExistingDataOrNull(ModAttachments.DECAY);
        if (data == null || data.isEmpty()) { return 0; }
        int restored = 0;
        boolean spent = false;
        for (DecayChunkData.Change change : data.revertEntries(chunk.getPos())) {
            BlockPos pos = change.pos();
            BlockState current = chunk.getBlockState(pos);
            // Block states are shared canonical instances, so identity comparison works as
            // equality here.
            if (current == change.oldState()) {
                data.forget(pos); // already pre-wither
                continue;
            }
            if (!DecayRules.isProduct(change.oldState(), current)
                    || PlacedBlocks.isPlaced(level, pos)
                    || PropTracker.isProp(level, pos)) {
                // Something else now sits on this cell: drop the record.
                data.forget(pos);
                continue;
            }
            boolean placed;
            if (budgeted) {
                // The budget is checked per block here, so a budgeted revert can restore only part
                // of a chunk. This differs from apply(), which is all-or-nothing. Entries left
                // after the break stay logged for a later pass.
                if (BlockEditBudget.remaining(BlockEditBudget.Channel.WITHERING) <= 0) {
                    spent = true;
                    break; // budget spent: the log waits
                }
                placed = BlockEditBudget.placeAmbient(level, pos, change.oldState(),
                        BlockEditBudget.Channel.WITHERING);
            } else {
                placed = level.setBlock(pos, change.oldState(), 50);
            }
            // Drop the entry whether or not the place landed.
            data.forget(pos);
            if (placed) {
                restored++;
            }
        }
        // Clear the log once a pass ran to the end and nothing revertible is left.
        if (!spent && data.revertEntries(chunk.getPos()).isEmpty()) {
            data.clear();
        }
        chunk.setUnsaved(true);
        count(level.getServer(), restored);
        return restored;
    }

    /**
     * Revert every loaded chunk within {@code radiusChunks} of the chunk
     * containing {@code center}, plus the bent stones inside the same square
     * in {@code level} ({@link PassageScars#revertStones}).
     */
    public static RevertResult revertAround(ServerLevel level, BlockPos center, int radiusChunks) {
        int ccx = center.getX() >> 4;
        int ccz = center.getZ() >> 4;
        int blocks = 0;
        int chunks = 0;
        for (int cx = ccx - radiusChunks; cx <= ccx + radiusChunks; cx++) {
            for (int cz = ccz - radiusChunks; cz <= ccz + radiusChunks; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk != null) {
                    chunks++;
                    blocks += revertChunk(level, chunk, false);
                }
            }
        }
        // The predicate receives a chunk position and selects the same square used for the blocks
        // above.
        int stones = PassageScars.revertStones(level, c ->
                Math.abs(c.x - ccx) <= radiusChunks && Math.abs(c.z - ccz) <= radiusChunks, false);
        return new RevertResult(blocks, chunks, stones);
    }

    // ════════════════════════════════════════════════════════════════════
    //  Passive Holdover healing
    // ════════════════════════════════════════════════════════════════════

    private static void heal(ServerLevel level, List<ServerPlayer> players) {
        int radius = ServerConfig.decayRadiusChunks();
        // A fixed number of chunk-revert attempts per tick around players,
        // stopping once the shared budget is spent.
        for (int i = 0; i < HEAL_CHUNKS_PER_TICK
                && BlockEditBudget.remaining(BlockEditBudget.Channel.WITHERING) > 0; i++) {
            ServerPlayer player = players.get(Math.floorMod(roundRobin++, players.size()));
            // A pick that lands on an unloaded chunk wastes that slot for this tick.
            int cx = (player.getBlockX() >> 4) + RANDOM.nextInt(2 * radius + 1) - radius;
            int cz = (player.getBlockZ() >> 4) + RANDOM.nextInt(2 * radius + 1) - radius;
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk != null) {
                revertChunk(level, chunk, true);
            }
        }
        // Bent stones heal in a sparser pass: once every 20 ticks, in every level.
        if (level.getServer().getTickCount() % 20 == 0) {
            for (ServerLevel any : level.getServer().getAllLevels()) {
                PassageScars.revertStones(any, c -> true, true);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Direct box access
    // ════════════════════════════════════════════════════════════════════

    /**
     * Spread the withering over a box: up to {@code attempts} column attempts
     * with the given options, through the same gates and write path as the
     * engine. A budgeted pass stops once the budget is spent.
     *
     * @return block edits actually applied
     */
    public static int decayBox(ServerLevel level, BoundingBox box, Options options,
                                DecayRules.Sources sources, int attempts, RandomSource random) {
        int applied = 0;
        // Unbudgeted passes always run every attempt. Budgeted passes stop at the first check that
        // finds the budget spent.
        for (int i = 0; i < attempts && (!options.budgeted()
                || BlockEditBudget.remaining(BlockEditBudget.Channel.WITHERING) > 0); i++) {
            // This draws uniformly over the box's inclusive X and Z ranges. The Y range is
            // ignored, because attemptColumn works from the surface.
            int x = box.minX() + random.nextInt(box.getXSpan());
            int z = box.minZ() + random.nextInt(box.getZSpan());
            applied += attemptColumn(level, x, z, options, sources, random);
        }
        return applied;
    }

    // ════════════════════════════════════════════════════════════════════
    //  Lab inspection
    // ════════════════════════════════════════════════════════════════════

    /** {recorded changes, revertible entries} for the chunk containing {@code pos}. */
    public static int[] chunkInfo(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) { return new int[]{0, 0}; }
        DecayChunkData data = chunk.getExistingDataOrNull(ModAttachments.DECAY);
        // Both an unloaded chunk and a chunk without decay data report zero for both values.
        return data == null ? new int[]{0, 0} : new int[]{data.changes(), data.revertEntries(chunk.getPos()).size()};
    }
}
