package com.miralia.somethingfeelsoffremasteredmod.world.decay;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.PassageScarLog;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropData;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Nether passage scars spreading out from their mouths, and the scratched
 * stones placed at players' death sites.
 *
 * @see DecayRules#netherFor(net.minecraft.world.level.block.state.BlockState,
 *     net.minecraft.util.RandomSource)
 * @see Sightlines#isUnobserved(ServerLevel, BlockPos)
 */
public final class PassageScars {

    /** Scar placement attempts per tick, also bounded by the passage-scar edit budget. */
    public static final int SPREAD_ATTEMPTS_PER_TICK = 48;

    /** Outer radius cap for a scar's spread around its mouth. */
    public static final double MAX_SCAR_RADIUS = 14.0;

    /** Distance within which an earlier death site counts as the same place. */
    public static final double SAME_SITE = 4.0;

    /** Empty candidate searches before a death site gives up on its stone. */
    public static final int MAX_STONE_TRIES = 48;

    /** Ticks a death site waits for a nearby player before searching for ground anyway. */
    public static final int STONE_PATIENCE = 240;

    /** Distance band around a death site in which a non-spectator player ends the wait early. */
    public static final double LISTEN_MIN = 5.0;
    public static final double LISTEN_MAX = 14.0;

    /** Volume of the scratch sound when a stone is placed. */
    public static final float STONE_VOLUME = 0.7F;

    private PassageScars() {
    }

    /**
     * {@code [total scars, still spreading]}.
     */
    public static int[] scarCounts(net.minecraft.server.MinecraftServer server) {
        WitheringSavedData data = WitheringSavedData.get(server);
        int total = 0;
        int spreading = 0;
        for (PassageScarLog.Scar scar : PassageScarLog.get(server).scars()) {
            total++;
            // A scar counts as still spreading while its placed count is below its size.
            if (data.scarSpread(WitheringSavedData.scarKey(scar.dimension(),
                    scar.mouth(), scar.owner(), scar.day())) < scar.size()) {
                spreading++;
            }
        }
        return new int[]{total, spreading};
    }

    // ---- source proximity index ----
    //
    // Scar mouths and death sites per dimension, bucketed by XZ cell. Rebuilt
    // when the server, the saved data's revision or the number of scars changes.

    private static final Map<ResourceKey<Level>, SourceIndex> CACHE = new HashMap<>();
    /**
     * Integer.MIN_VALUE marks no revision seen, forcing a rebuild once revision() reports any
     * other value.
     */
    private static int cacheRevision = Integer.MIN_VALUE;
    /**
     * -1 never equals a list size, so the first query always builds the index.
     */
    private static int cacheScars = -1;
    private static MinecraftServer cacheServer;

    /** Forces the index to be rebuilt on the next query. */
    public static void invalidate() {
        cacheRevision = Integer.MIN_VALUE;
    }

    /** Drops the index and everything it was keyed on. */
    public static void reset() {
        CACHE.clear();
        cacheServer = null;
        cacheRevision = Integer.MIN_VALUE;
        cacheScars = -1;
    }

    /**
     * The corruption sources of this level's dimension (scar mouths and death
     * sites) as proximity queries.
     */
    public static DecayRules.Sources sources(ServerLevel level) {
        MinecraftServer server = level.getServer();
        WitheringSavedData data = WitheringSavedData.get(server);
        List<PassageScarLog.Scar> scars = PassageScarLog.get(server).scars();
        // The scar count is compared alongside the revision because scars are kept in
        // PassageScarLog, not in this saved data.
        if (cacheServer != server
                || cacheRevision != data.revision()
                || cacheScars != scars.size()) {
            CACHE.clear();
            cacheServer = server;
            cacheRevision = data.revision();
            cacheScars = scars.size();
            for (PassageScarLog.Scar scar : scars) {
                CACHE.computeIfAbsent(scar.dimension(),
                        key -> new SourceIndex()).add(scar.mouth());
            }
            for (WitheringSavedData.Site site : data.sites()) {
                CACHE.computeIfAbsent(site.dimension(),
                        key -> new SourceIndex()).add(site.pos());
            }
        }
        SourceIndex index = CACHE.get(level.dimension());
        // A dimension without any scar mouth or death site gets NONE instead of an empty index.
        return index == null ? DecayRules.Sources.NONE : index;
    }

    /** The sources of one dimension, cells of fixed size: both queries walk only the cells a radius can reach. */
    static final class SourceIndex implements DecayRules.Sources {
        /** 1 << 5 = 32 blocks in X and Z per cell. */
        private static final int CELL_SHIFT = 5;

        private final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<List<BlockPos>> cells =
                new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();

        void add(BlockPos pos) {
            // ChunkPos.asLong only packs the two cell coordinates into one key; these cells are 32
            // blocks wide, not chunks.
            cells.computeIfAbsent(ChunkPos.asLong(pos.getX() >> CELL_SHIFT, pos.getZ() >> CELL_SHIFT),
                    key -> new ArrayList<>()).add(pos);
        }

        @Override
        public boolean within(BlockPos pos, double radius) {
            double r2 = radius * radius;
            // Cells to scan on each side of the query cell: radius 14 gives 1, a 3x3 block of
            // cells, and any source within the radius falls in one of them.
            int reach = (int) Math.ceil(radius / (1 << CELL_SHIFT));
            int cx = pos.getX() >> CELL_SHIFT;
            int cz = pos.getZ() >> CELL_SHIFT;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    List<BlockPos> list = cells.get(
                            ChunkPos.asLong(cx + dx, cz + dz));
                    if (list == null) {
                        continue;
                    }
                    for (BlockPos p : list) {
                        // Unlike pick, this test includes the Y difference.
                        if (p.distSqr(pos) <= r2) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public java.util.Optional<BlockPos> pick(BlockPos pos, double radius, RandomSource random) {
            double r2 = radius * radius;
            int reach = (int) Math.ceil(radius / (1 << CELL_SHIFT));
            int cx = pos.getX() >> CELL_SHIFT;
            int cz = pos.getZ() >> CELL_SHIFT;
            // Collects every match, then picks one uniformly; nextInt runs only on a non-empty
            // list.
            List<BlockPos> found = new ArrayList<>();
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    List<BlockPos> list = cells.get(
                            ChunkPos.asLong(cx + dx, cz + dz));
                    if (list == null) {
                        continue;
                    }
                    for (BlockPos p : list) {
                        double ddx = p.getX() - pos.getX();
                        double ddz = p.getZ() - pos.getZ();
                        // horizontal distance only
                        if (ddx * ddx + ddz * ddz <= r2) {
                            found.add(p);
                        }
                    }
                }
            }
            return found.isEmpty()
                    ? java.util.Optional.empty()
                    : java.util.Optional.of(found.get(random.nextInt(found.size())));
        }
    }

    // ---- death sites ----

    /**
     * Records each online player's hearth, and adds one death site per new
     * overworld ending in their ledger; earlier sites of the same player
     * nearby raise its mark count, up to 5.
     */
    public static void refresh(MinecraftServer server) {
        WitheringSavedData data = WitheringSavedData.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            java.util.Optional<net.minecraft.core.GlobalPos> hearth = DirectorHooks.hearth(player);
            if (hearth.isPresent()) {
                data.putHearth(player.getUUID(), hearth.get());
            } else {
                data.removeHearth(player.getUUID());
            }
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            for (Ledger.Ending ending : ledger.endings()) {
                net.minecraft.core.GlobalPos where = ending.pos();
                if (where.dimension() != Level.OVERWORLD) {
                    continue; // only overworld endings become sites
                }
                long key = deathKey(player.getUUID(), ending);
                if (data.seen(key)) {
                    continue;
                }
                // This death is the first mark; each earlier site of the same owner within 4
                // blocks (SAME_SITE, measured in 3D) adds one, and the stored count
                // is capped at 5.
                int marks = 1;
                for (WitheringSavedData.Site site : data.sites()) {
                    if (site.owner().equals(player.getUUID())
                            && site.dimension() == where.dimension()
                            && site.pos().distSqr(where.pos()) <= SAME_SITE * SAME_SITE) {
                        marks++;
                    }
                }
                data.addSite(key, new WitheringSavedData.Site(where.dimension(), where.pos(),
                        player.getUUID(), ending.day(), Math.min(5, marks), false, 0));
                // A new site is a new corruption source, so the proximity index has to be rebuilt.
                invalidate();
            }
        }
    }

    /** A stable key per ending: owner + position + dimension + day + message key + origin. */
    private static long deathKey(UUID owner, Ledger.Ending ending) {
        // Long overflow wraps silently, so the same ending always yields the same key.
        long h = owner.getMostSignificantBits() * 31L + owner.getLeastSignificantBits();
        h = h * 31L + ending.pos().pos().asLong();
        h = h * 31L + ending.pos().dimension().location().hashCode();
        h = h * 31L + ending.day();
        h = h * 31L + ending.messageKey().hashCode();
        // X and Z carry different weights so swapping the origin coordinates changes the key
        // whenever their hashes differ.
        h = h * 31L + Double.hashCode(ending.originX()) + 7L * Double.hashCode(ending.originZ());
        return h;
    }

    /** Places scratched stones at death sites, unobserved and under the withering edit budget. */
    public static void tickMarks(MinecraftServer server) {
        DescentPhase phase = DescentManager.phase(server);
        // && binds tighter than ||: this stops when withering is inactive, or during HOLDOVER only
        // while healing.
        if (!WitheringEngine.active(server)
                || phase == DescentPhase.HOLDOVER && WitheringEngine.healing(server)) {
            return;
        }
        WitheringSavedData data = WitheringSavedData.get(server);
        RandomSource random = server.overworld().getRandom();
        // Stones begin only from the WRONG_HOUSE phase onward.
        if (phase.id() < DescentPhase.WRONG_HOUSE.id()) {
            return;
        }
        for (WitheringSavedData.Site site : data.sites()) {
            if (site.stone()) {
                continue;
            }
            // An exhausted budget ends the whole pass, not just this site; the rest wait for a
            // later tick.
            if (BlockEditBudget.remaining(BlockEditBudget.Channel.WITHERING) <= 0) {
                return;
            }
            ServerLevel level = server.getLevel(site.dimension());
            if (level == null || !level.isLoaded(site.pos())) {
                continue;
            }
            // an online owner must be confirmed first
            ServerPlayer owner = server.getPlayerList().getPlayer(site.owner());
            // A null owner, one who is offline, lets the site proceed.
            if (owner != null && !WitheringEngine.confirmed(owner)) {
                continue;
            }
            // wait for a player within the listening band, at most STONE_PATIENCE ticks
            if (site.waited() < STONE_PATIENCE && !listenerNear(level, site.pos())) {
                site.addWait();
                data.setDirty();
                continue;
            }
            List<BlockPos> ground = deathStoneCandidates(level, site.pos(), random);
            if (ground.isEmpty()) {
                // Only empty searches count toward MAX_STONE_TRIES; when ground is found but every
                // candidate is observed or refused, the site just retries on a later tick.
                site.addTry();
                if (site.tries() >= MAX_STONE_TRIES) {
                    site.setStone(); // the ground never qualified: stop asking
                }
                data.setDirty();
                continue;
            }
            // Candidates are tried in sampling order; the first unobserved one that places
            // successfully finishes the site.
            for (BlockPos pos : ground) {
                if (Sightlines.isUnobserved(level, pos)
                        && placeStone(level, pos, site.marks(), site.owner(), data)) {
                    site.setStone();
                    data.setDirty();
                    break;
                }
            }
        }
    }

    /** Whether a non-spectator player is between LISTEN_MIN and LISTEN_MAX blocks from the position. */
    private static boolean listenerNear(ServerLevel level, BlockPos pos) {
        double min2 = LISTEN_MIN * LISTEN_MIN;
        double max2 = LISTEN_MAX * LISTEN_MAX;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            // Measured to the block centre; the squared bounds 25 and 196 avoid a square root, and
            // the lower bound keeps a player standing on the site from ending the wait.
            double d2 = player.distanceToSqr(Vec3.atCenterOf(pos));
            if (d2 >= min2 && d2 <= max2) {
                return true;
            }
        }
        return false;
    }

    private static List<BlockPos> deathStoneCandidates(ServerLevel level, BlockPos death, RandomSource random) {
        List<BlockPos> out = new ArrayList<>();
        // At most 12 random samples, stopping once 4 distinct candidates are found; the list may
        // come back empty.
        for (int attempt = 0; attempt < 12 && out.size() < 4; attempt++) {
            // X and Z vary by -2..2 and Y by -3..0, so candidates lie at or below the death
            // position.
            BlockPos pos = death.offset(random.nextInt(5) - 2, -random.nextInt(4), random.nextInt(5) - 2);
            // null means this block or the one above is not loaded, which rejects the candidate.
            BlockState state = NaturalTerrain.stateIfLoaded(level, pos);
            BlockState above = NaturalTerrain.stateIfLoaded(level, pos.above());
            if (state != null && above != null
                    && DecayRules.isGround(state) && NaturalTerrain.isSolid(state)
                    && NaturalTerrain.isOpen(above)
                    && !NaturalTerrain.isProtected(level, pos)
                    && NaturalTerrain.qualifies(level, pos)
                    && !out.contains(pos)) {
                out.add(pos);
            }
        }
        return out;
    }

    private static boolean placeStone(ServerLevel level, BlockPos pos, int marks, UUID owner,
                                      WitheringSavedData data) {
        net.minecraft.world.level.block.state.BlockState stone =
                ModBlocks.SCRATCHED_STONE.get().withMarks(marks);
        if (!PropTracker.placeAmbient(level, pos, stone, owner, BlockEditBudget.Channel.WITHERING)) {
            return false;
        }
        // The stone is recorded only after placement succeeded, so only placed stones are recorded
        // here.
        data.addStone(GlobalPos.of(level.dimension(), pos.immutable()));
        level.playSound(null, pos, ModSounds.STONE_SCRATCH.get(), SoundSource.BLOCKS,
                STONE_VOLUME, 0.9F + level.getRandom().nextFloat() * 0.2F);
        CueSender.witnessReal(level, pos);
        return true;
    }

    // ---- scar spread ----

    /**
     * Spreads nether blocks outward from loaded scar mouths that have not yet
     * reached their size. The reach grows with the blocks already placed and
     * is capped at {@value #MAX_SCAR_RADIUS}. Returns the number of blocks placed.
     */
    public static int tickSpread(MinecraftServer server, RandomSource random) {
        WitheringSavedData data = WitheringSavedData.get(server);
        List<PassageScarLog.Scar> active = new ArrayList<>();
        // Parallel to active: keys.get(i) is the scarKey of active.get(i).
        List<Long> keys = new ArrayList<>();
        for (PassageScarLog.Scar scar : PassageScarLog.get(server).scars()) {
            long key = WitheringSavedData.scarKey(scar.dimension(), scar.mouth(), scar.owner(), scar.day());
            if (data.scarSpread(key) >= scar.size()) {
                continue; // fully spread
            }
            ServerLevel level = server.getLevel(scar.dimension());
            if (level == null || !level.isLoaded(scar.mouth())) {
                continue;
            }
            active.add(scar);
            keys.add(key);
        }
        if (active.isEmpty()) {
            return 0;
        }

        int edits = 0;
        for (int attempt = 0; attempt < SPREAD_ATTEMPTS_PER_TICK; attempt++) {
            if (BlockEditBudget.remaining(BlockEditBudget.Channel.PASSAGE_SCARS) <= 0) {
                break;
            }
            // Uniform over active scars, so each gets about the same share of attempts whatever
            // its size.
            int pick = random.nextInt(active.size());
            PassageScarLog.Scar scar = active.get(pick);
            long key = keys.get(pick);
            int placed = data.scarSpread(key);
            if (placed >= scar.size()) {
                // A scar is picked again on every attempt, so it can reach its size partway
                // through this loop.
                continue; // finished earlier this tick
            }
            ServerLevel level = server.getLevel(scar.dimension());
            if (level == null) {
                continue;
            }
            // Reach grows with the square root of blocks already placed: 0 placed gives 2.5 (r =
            // 3), 25 gives 9.0, and from 79 placed it passes 14 and is held at MAX_SCAR_RADIUS.
            double reach = Math.min(MAX_SCAR_RADIUS, 2.5 + Math.sqrt(placed) * 1.3);
            int r = (int) Math.ceil(reach);
            // X and Z span a cube side of 2r+1; Y uses integer r / 2, so r = 3 spans -1..2 and r =
            // 14 spans -7..7, leaning one block upward when r is odd.
            BlockPos pos = scar.mouth().offset(random.nextInt(2 * r + 1) - r,
                    random.nextInt(r + 1) - r / 2, random.nextInt(2 * r + 1) - r);
            // Rejects the cube's corners so the spread stays inside a sphere of radius reach;
            // distSqr is the full 3D distance.
            if (pos.distSqr(scar.mouth()) > reach * reach) {
                continue;
            }
            BlockState state = NaturalTerrain.stateIfLoaded(level, pos);
            if (state == null || DecayRules.isNetherGround(state)) {
                continue; // unloaded, or already nether
            }
            var to = DecayRules.netherFor(state, random);
            // Only loaded neighbours count as open; a face against an unloaded chunk does not
            // expose the block.
            if (to.isEmpty() || !exposedFace(level, pos)) {
                continue; // no nether counterpart, or no open face
            }
            // beyond 2.5 blocks from the mouth the scar must touch nether ground
            if (pos.distSqr(scar.mouth()) > 6.25 && !DecayRules.touchesNether(level, pos)) {
                continue;
            }
            // The budgeted placement is the last test, so budget is spent only once every other
            // check passed; the old state is recorded only after the block was really placed.
            if (!NaturalTerrain.isProtected(level, pos)
                    && NaturalTerrain.qualifies(level, pos)
                    && !WitheringEngine.watched(level, pos)
                    && BlockEditBudget.placeAmbient(level, pos, to.get(),
                    BlockEditBudget.Channel.PASSAGE_SCARS)) {
                WitheringEngine.record(level, pos, state);
                data.addScarSpread(key);
                edits++;
            }
        }
        return edits;
    }

    private static boolean exposedFace(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockState n = NaturalTerrain.stateIfLoaded(level, pos.relative(d));
            if (n != null && NaturalTerrain.isOpen(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reverts the death-stones of this level in loaded chunks accepted by the
     * filter, restoring their original blocks; returns how many were reverted.
     * Entries that are no longer a tracked scratched stone are only forgotten.
     * A budgeted run stops at the first revert that fails.
     */
    public static int revertStones(ServerLevel level, Predicate<ChunkPos> chunkFilter, boolean budgeted) {
        WitheringSavedData data = WitheringSavedData.get(level.getServer());
        int removed = 0;
        // Iterates a copy because removeStone changes data.stones() during the loop.
        for (GlobalPos stone : List.copyOf(data.stones())) {
            if (stone.dimension() != level.dimension() || !chunkFilter.test(new ChunkPos(stone.pos()))
                    || !level.isLoaded(stone.pos())) {
                continue;
            }
            Optional<PropData.Entry> entry = PropTracker.get(level, stone.pos());
            // When the tracking entry is gone or the block is no longer a scratched stone, the
            // world is left untouched.
            if (entry.isEmpty() || !level.getBlockState(stone.pos()).is(ModBlocks.SCRATCHED_STONE.get())) {
                data.removeStone(stone); // no longer a tracked stone: just forget it
                continue;
            }
            boolean done;
            if (budgeted) {
                done = PropTracker.revert(level, stone.pos(), BlockEditBudget.Channel.WITHERING);
            } else {
                // Flags 2 | 16 | 32: sync to clients, skip neighbour shape updates and drop
                // nothing; neighbours get no block update.
                level.setBlock(stone.pos(), entry.get().originalState(), 50);
                PropTracker.forget(level, stone.pos());
                done = true;
            }
            if (done) {
                data.removeStone(stone);
                removed++;
            } else if (budgeted) {
                // Stops at the first failed budgeted revert; the remaining stones stay recorded
                // for a later call.
                break;
            }
        }
        return removed;
    }
}
