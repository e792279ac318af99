package com.miralia.somethingfeelsoffremasteredmod.world.set;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BuildJob;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyPose;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Raises the Set some distance from a survivor's hearth, copied from one of their hearth snapshots.
 * <p>
 * The job picks a site away from players, other Sets and other hearths, tries another site
 * when one turns out unsuitable, places nothing while a survivor could see it, and settles a
 * half-finished footprint if it is stopped mid-build.
 */
public final class TheSetBuilder extends BuildJob {

    /**
     * Followed by the survivor's UUID to name the job.
     */
    public static final String JOB_PREFIX = "set.build:";

    /** Closest a site's centre is picked to the hearth.. */
    public static final int MIN_DISTANCE = 150;
    /** ..and furthest. */
    public static final int MAX_DISTANCE = 300;
    /** Sites tried per in-game day. */
    public static final int ATTEMPTS_PER_DAY = 8;

    /** Any survivor within this horizontal range of the site counts as watching it. */
    public static final double WITNESS_RANGE = 96.0;

    /** Length of the line checked from the house toward the hearth. */
    public static final int VIEW_DISTANCE = 24;

    /**
     * Random sites tried per pickSite call.
     */
    private static final int PICK_TRIES = 32;
    /** A hearth snapshot within this of the hearth is tried first. see {@link #snapshotOrder}. */
    private static final int SNAPSHOT_NEAR_HEARTH = 48;
    /**
     * Half-angle in degrees for survivors beyond WITNESS_RANGE but within view distance.
     */
    private static final double FAR_VIEW_HALF_ANGLE = 70.0;
    /** About two minutes. past this the build fails. */
    private static final int MAX_WATCHED_TICKS = 2400;
    /** How many of the survivor's most-built blocks are considered for the effigy. */
    private static final int EFFIGY_PALETTE_DEPTH = 8;

    /** Marks every entity the Set puts into the world. */
    public static final String TAG_SET = "sfo_set";
    /** Followed by the owner's UUID. */
    public static final String OWNER_TAG_PREFIX = "sfo_set_owner:";

    /** Snapshot keys in preference order. */
    public static final List<String> SNAPSHOTS = List.of("hearth_25", "hearth_50", "hearth_first");

    /**
     * key() adds the "set." prefix, so NO_SITE gives "set.no_site".
     */
    public enum Outcome {
        STARTED("started"),
        NO_HEARTH("no_hearth"),
        WRONG_DIMENSION("wrong_dimension"),
        NO_SNAPSHOT("no_snapshot"),
        NO_HOUSE("no_house"),
        ALREADY_BUILT("already_built"),
        BUSY("busy"),
        NO_SITE("no_site");

        private final String key;

        Outcome(String key) {
            this.key = key;
        }

        public String key() {
            return "set." + key;
        }
    }

    /**
     * Where it goes, and how it is approached.
     *
     * @param centreX  block the rotated footprint is centred on
     * @param originX  minimum corner of the rotated footprint
     * @param towardHome direction from the site to the hearth.
     */
    private record Site(int centreX, int centreZ, Rotation rotation, int originX, int originZ, Direction towardHome, List<ChunkPos> chunks) {
    }

    /** One running job per survivor. */
    static final Map<UUID, BuildJob> RUNNING = new ConcurrentHashMap<>();
    /** The in-game day of the last automatic build that could not start, per survivor. */
    static final Map<UUID, Long> FAILED_DAY = new ConcurrentHashMap<>();


    private final UUID owner;
    private final String ownerName;
    private final GlobalPos hearth;
    private final SetBlueprint blueprint;
    private final String snapshotKey;
    /**
     * Created once, so every retried site drops the same page.
     */
    private final ItemStack page;
    @Nullable private final ResourceLocation effigyBlock;
    private final boolean forced;
    @Nullable private final CommandSourceStack source;
    private final RandomSource random;

    /**
     * Replaced each time a site is given up.
     */
    private Site site;
    private int attempts;
    /**
     * Null until a site passes checkSite.
     */
    @Nullable private SetPlan plan;
    private boolean firstBlockPlaced;
    private int watchedTicks;

    private TheSetBuilder(ServerPlayer player, GlobalPos hearth, SetBlueprint blueprint, String snapshotKey, Site site, boolean forced, @Nullable CommandSourceStack source,
                          RandomSource random) {
        super(JOB_PREFIX + player.getUUID(), hearth.dimension(), site.chunks(), BlockEditBudget.Channel.THE_SET);
        this.owner = player.getUUID();
        this.ownerName = player.getGameProfile().getName();
        this.hearth = hearth;
        this.blueprint = blueprint;
        this.snapshotKey = snapshotKey;
        this.site = site;
        this.forced = forced;
        this.source = source;
        this.random = random;
        // the page depends on whether the blueprint has a spot for the effigy.
        this.page = SetScriptPage.create(player, blueprint.effigy() != null, random);
        // Chosen once at construction; null leaves the effigy with no block.
        this.effigyBlock = effigyBlock(player);
    }

    /**
     * The block the effigy is made of: the first of the survivor's most-built blocks that
     * renders as a model, has full collision, no block entity, and is neither glass nor leaves.
     *
     * @return null when nothing they build qualifies.
     */
    @Nullable
    static ResourceLocation effigyBlock(ServerPlayer player) {
        for (ResourceLocation id : player.getData(ModAttachments.LEDGER).works().topBuilding(EFFIGY_PALETTE_DEPTH)) {
            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
            if (block.isEmpty()) {
                continue;
            }
            BlockState state = block.get().defaultBlockState();
            if (state.getRenderShape() == RenderShape.MODEL
                    && SetProcessor.fullCollision(state)
                    && !state.hasBlockEntity()
                    && !state.is(Tags.Blocks.GLASS_BLOCKS)
                    && !state.is(BlockTags.LEAVES)) {
                return id;
            }
        }
        return null;
    }


    public static boolean busy(UUID owner) {
        return RUNNING.containsKey(owner);
    }


    /** Whether this survivor's automatic build could not start on the given day. */
    public static boolean failedToday(UUID owner, long day) {
        Long failed = FAILED_DAY.get(owner);
        // Unboxed, so this compares values.
        return failed != null && failed == day;
    }

    /** The key the house was taken from, while it is being raised. empty otherwise. */
    public static Optional<String> buildingFrom(UUID owner) {
        // Only a running TheSetBuilder yields a key.
        return RUNNING.get(owner) instanceof TheSetBuilder job ? Optional.of(job.snapshotKey) : Optional.empty();
    }

    /** The first snapshot key this survivor has, in {@link #SNAPSHOTS} order. */
    public static Optional<String> snapshotKey(MinecraftServer server, UUID owner) {
        HearthSnapshots snapshots = HearthSnapshots.get(server, owner);
        for (String key : SNAPSHOTS) {
            if (snapshots.has(key)) {
                return Optional.of(key);
            }
        }
        return Optional.empty();
    }


    /** Queues a build for this survivor. */
    public static Outcome start(ServerPlayer player, boolean forced, @Nullable CommandSourceStack source) {
        return start(player, forced, source, null);
    }

    /** Queues a forced build centred on the given position. */
    public static Outcome startAt(ServerPlayer player, BlockPos centre, @Nullable CommandSourceStack source) {
        // A fixed centre is always forced.
        return start(player, true, source, centre);
    }

    /**
     * @param fixed where the centre of the footprint belongs, null to search as usual.
     */
    private static Outcome start(ServerPlayer player, boolean forced, @Nullable CommandSourceStack source, @Nullable BlockPos fixed) {
        MinecraftServer server = player.server;
        UUID owner = player.getUUID();
        if (busy(owner)) {
            return Outcome.BUSY;
        }

        SetSavedData data = SetSavedData.get(server);
        SetSavedData.Record record = data.record(owner);
        if (record.standing()) {
            return Outcome.ALREADY_BUILT;
        }

        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (hearth.isEmpty()) {
            return Outcome.NO_HEARTH;
        }
        ServerLevel level = server.getLevel(hearth.get().dimension());
        // Dimensions with a ceiling are refused.
        if (level == null || ModDimensions.isWings(level) || level.dimensionType().hasCeiling()) {
            return Outcome.WRONG_DIMENSION;
        }


        // unforced builds stop once the day's attempts are used up.
        if (!forced && record.attemptsOn(DayClock.dayIndex()) >= ATTEMPTS_PER_DAY) {
            return Outcome.NO_SITE;
        }

        // One seeded source shared by blueprint processing, siting and the page.
        RandomSource random = RandomSource.create(player.getRandom().nextLong());

        HearthSnapshots snapshots = HearthSnapshots.get(server, owner);
        String key = null;
        SetBlueprint blueprint = null;
        boolean anySnapshot = false;
        for (String candidate : snapshotOrder(snapshots, hearth.get())) {
            Optional<HearthSnapshots.Snapshot> snapshot = snapshots.snapshot(candidate);
            if (snapshot.isEmpty()) {
                continue;
            }
            anySnapshot = true;
            Optional<SetBlueprint> processed = SetProcessor.process(snapshot.get().template(), random).get();
            if (processed.isPresent()) {
                key = candidate;
                blueprint = processed.get();
                break;
            }
        }
        // A snapshot that exists but yields no blueprint gives NO_HOUSE, not NO_SNAPSHOT.
        if (!anySnapshot) {
            return Outcome.NO_SNAPSHOT;
        }
        if (blueprint == null) {
            return Outcome.NO_HOUSE;
        }

        // A fixed centre skips the player and other-place distance checks. The border check here
        // and checkSite still apply.
        Optional<Site> site = fixed == null
                ? pickSite(level, owner, hearth.get().pos(), blueprint, random)
                : siteAt(hearth.get().pos(), blueprint, fixed.getX(), fixed.getZ(), level);
        if (site.isEmpty()) {
            return Outcome.NO_SITE;
        }

        TheSetBuilder job = new TheSetBuilder(player, hearth.get(), blueprint, key, site.get(), forced, source, random);
        // Registered before queueing, so busy() already sees this survivor while the job waits.
        RUNNING.put(owner, job);
        FAILED_DAY.remove(owner);
        ServerScheduler.queue(job);
        MiraLia.LOGGER.debug("[SFO] the Set of {} is being built from {} ({} blocks)", job.ownerName, key, blueprint.structure());
        return Outcome.STARTED;
    }

    /**
     * An automatic build's entry point: {@link #start} with the day written down when it
     * could not start.
     */
    static Outcome startAutomatic(ServerPlayer player, boolean forced) {
        Outcome outcome = start(player, forced, null);
        // BUSY and ALREADY_BUILT are not failures to start, so they leave no mark on the day.
        if (outcome != Outcome.STARTED && outcome != Outcome.BUSY && outcome != Outcome.ALREADY_BUILT) {
            FAILED_DAY.put(player.getUUID(), DayClock.dayIndex());
        }
        return outcome;
    }

    /**
     * Snapshots taken at the hearth come first, then the rest, each group in
     * {@link #SNAPSHOTS} order.
     */
    private static List<String> snapshotOrder(HearthSnapshots snapshots, GlobalPos hearth) {
        List<String> near = new ArrayList<>();
        List<String> far = new ArrayList<>();
        for (String key : SNAPSHOTS) {
            Optional<HearthSnapshots.Snapshot> snapshot = snapshots.snapshot(key);
            if (snapshot.isEmpty()) {
                continue;
            }
            HearthSnapshots.Snapshot s = snapshot.get();
            // The snapshot's centre: origin plus half the hearth size, rounded down.
            int cx = s.origin().getX() + HearthSnapshots.HEARTH_SIZE.getX() / 2;
            int cz = s.origin().getZ() + HearthSnapshots.HEARTH_SIZE.getZ() / 2;
            // Near means within 48 blocks on each axis of the snapshot's centre, in the same
            // dimension.
            boolean here = s.dimension() == hearth.dimension()
                    && Math.abs(cx - hearth.pos().getX()) <= SNAPSHOT_NEAR_HEARTH
                    && Math.abs(cz - hearth.pos().getZ()) <= SNAPSHOT_NEAR_HEARTH;
            (here ? near : far).add(key);
        }
        near.addAll(far);
        return near;
    }


    // -- siting --------------------------------------------------------------------------


    private static Optional<Site> pickSite(ServerLevel level, UUID owner, BlockPos home, SetBlueprint bp, RandomSource random) {
        MinecraftServer server = level.getServer();
        SetSavedData data = SetSavedData.get(server);
        for (int t = 0; t < PICK_TRIES; t++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            int cx = home.getX() + Mth.floor(Math.cos(angle) * distance);
            int cz = home.getZ() + Mth.floor(Math.sin(angle) * distance);

            // keep clear of players and of other survivors' places.
            if (nearAnyone(level, cx, cz, 128.0) || nearOtherPlace(server, data, owner, level, cx, cz)) {
                continue;
            }

            Optional<Site> site = siteAt(home, bp, cx, cz, level);
            if (site.isPresent()) {
                return site;
            }
        }
        return Optional.empty();
    }

    private static Optional<Site> siteAt(BlockPos home, SetBlueprint bp, int cx, int cz, ServerLevel level) {
        Direction towardHome = Direction.getNearest(home.getX() - cx, 0, home.getZ() - cz);
        Rotation rotation = bp.rotationFacing(towardHome);
        int rx = bp.rotatedX(rotation);
        int rz = bp.rotatedZ(rotation);
        // Centres the footprint, rounding low. A width of 9 gives ox = cx - 4, covering cx - 4 to
        // cx + 4; a width of 10 covers cx - 5 to cx + 4.
        int ox = cx - rx / 2;
        int oz = cz - rz / 2;

        // the footprint, with a margin, must lie inside the world border.
        if (!level.getWorldBorder().isWithinBounds(ox - 2, oz - 2) || !level.getWorldBorder().isWithinBounds(ox + rx + 2, oz + rz + 2)) {
            return Optional.empty();
        }

        // At least 1, so a centre placed on the hearth itself does not divide by zero.
        double len = Math.max(1.0, Math.sqrt((double) (home.getX() - cx) * (home.getX() - cx) + (double) (home.getZ() - cz) * (home.getZ() - cz)));
        double vx = (home.getX() - cx) / len;
        double vz = (home.getZ() - cz) / len;
        // Matches the end of the road check in checkSite, start + VIEW_DISTANCE. For example a 12
        // by 8 footprint gives 6 + 24 + 1 = 31 blocks.
        double reach = Math.max(rx, rz) / 2.0 + VIEW_DISTANCE + 1;

        // only x/z matter for the chunks. the view is a line from the centre toward the hearth.
        AABB house = new AABB(ox - 1, 0, oz - 1, ox + rx, 0, oz + rz);
        AABB view = new AABB(cx, 0, cz, cx + vx * reach, 0, cz + vz * reach);
        List<ChunkPos> chunks = new ArrayList<>(chunksOf(house));
        for (ChunkPos c : chunksOf(view)) {
            if (!chunks.contains(c)) {
                chunks.add(c);
            }
        }
        return Optional.of(new Site(cx, cz, rotation, ox, oz, towardHome, chunks));
    }

    /**
     * Horizontal only, strictly inside range, spectators ignored.
     */
    private static boolean nearAnyone(ServerLevel level, double x, double z, double range) {
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) {
                continue;
            }
            double dx = p.getX() - x;
            double dz = p.getZ() - z;
            if (dx * dx + dz * dz < range * range) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any survivor is close to the site, or within view distance and looking toward it.
     */
    private boolean watched(ServerLevel level) {
        BoundingBox box = plan.box();
        // Box maxima are inclusive, hence the +1. A box from x 10 to 19 has its centre at 15.0.
        // Height is taken halfway down the house from just above the box.
        Vec3 centre = new Vec3((box.minX() + box.maxX() + 1) / 2.0, box.maxY() + 1 - blueprint.sizeY() / 2.0, (box.minZ() + box.maxZ() + 1) / 2.0);
        // The server's view distance in chunks, plus one, in blocks. A view distance of 10 gives
        // 176.
        double far = (level.getServer().getPlayerList().getViewDistance() + 1) * 16.0;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) {
                continue;
            }
            double dx = p.getX() - centre.x;
            double dz = p.getZ() - centre.z;
            double d2 = dx * dx + dz * dz;
            // Anyone this close counts, whichever way they face.
            if (d2 < WITNESS_RANGE * WITNESS_RANGE) {
                return true;
            }
            if (d2 < far * far && Sightlines.inViewCone(p, centre, FAR_VIEW_HALF_ANGLE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Too close to a standing Set in this dimension, or to another online survivor's hearth.
     */
    private static boolean nearOtherPlace(MinecraftServer server, SetSavedData data, UUID owner, ServerLevel level, int x, int z) {
        for (Map.Entry<UUID, SetSavedData.Record> e : data.all()) {
            SetSavedData.Record r = e.getValue();
            if (r.standing() && r.dimension().filter(d -> d == level.dimension()).isPresent()) {
                // A standing record with no box is measured from 0, 0.
                BlockPos c = r.box().map(BoundingBox::getCenter).orElse(BlockPos.ZERO);
                // A square 64 blocks out on each axis, not a circle.
                if (Math.abs(c.getX() - x) < 64 && Math.abs(c.getZ() - z) < 64) {
                    return true;
                }
            }
        }
        // other survivors' hearths
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getUUID().equals(owner)) {
                continue;
            }
            Optional<GlobalPos> other = DirectorHooks.hearth(p);
            if (other.isPresent() && other.get().dimension() == level.dimension()
                    && Math.abs(other.get().pos().getX() - x) < 64
                    && Math.abs(other.get().pos().getZ() - z) < 64) {
                return true;
            }
        }
        return false;
    }


    // -- placement -----------------------------------------------------------------------


    @Override
    protected int maxWaitTicks() {
        // 1200 ticks, a minute at 20 ticks per second.
        return 1200;
    }

    /**
     * Checks the site now that its chunks are loaded and plans the build on it, or moves on
     * to another site.
     */
    @Override
    protected void onReady(ServerLevel level) {
        MinecraftServer server = level.getServer();
        SetSavedData data = SetSavedData.get(server);
        SetSavedData.Record record = data.record(owner);

        // Every ready site counts against the day, including one that succeeds, and the count is
        // saved at once.
        attempts++;
        record.countAttempt(DayClock.dayIndex());
        data.setDirty();

        Optional<Integer> floor = checkSite(level);
        if (floor.isPresent()) {
            BlockPos origin = new BlockPos(site.originX(), floor.get(), site.originZ());
            plan = SetPlan.create(blueprint, site.rotation(), origin, level);
            return;
        }

        // Forced builds ignore the daily limit but still stop after ATTEMPTS_PER_DAY sites within
        // this job.
        boolean todaySpent = !forced && record.attemptsOn(DayClock.dayIndex()) >= ATTEMPTS_PER_DAY;
        if (attempts >= ATTEMPTS_PER_DAY || todaySpent) {
            fail("no_site");
            return;
        }

        Optional<Site> next = pickSite(level, owner, hearth.pos(), blueprint, random);
        if (next.isEmpty()) {
            fail("no_site");
            return;
        }
        site = next.get();
        // The job now waits on the new site's chunks.
        retarget(server, site.chunks());
    }

    /**
     * The level floor, or empty when this spot will not do.
     */
    private Optional<Integer> checkSite(ServerLevel level) {
        int rx = blueprint.rotatedX(site.rotation());
        int rz = blueprint.rotatedZ(site.rotation());
        int ox = site.originX();
        int oz = site.originZ();

        // Rechecked now the chunks are loaded, with the narrower witness range.
        if (nearAnyone(level, site.centreX(), site.centreZ(), WITNESS_RANGE)) {
            return Optional.empty();
        }

        // the floor is the median surface height. the surface may vary by at most 3.
        int[] heights = new int[rx * rz];
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int n = 0;
        for (int x = ox; x < ox + rx; x++) {
            for (int z = oz; z < oz + rz; z++) {
                // The heightmap gives the first free y above a column, so one less is its top
                // block.
                int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                BlockPos surface = new BlockPos(x, h, z);
                BlockState s = level.getBlockState(surface);
                // Fluid on the top block or just above it rules the site out.
                if (!s.getFluidState().isEmpty() || !level.getBlockState(surface.above()).getFluidState().isEmpty()) {
                    return Optional.empty();
                }
                // no trees under the footprint.
                if (s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)) {
                    return Optional.empty();
                }
                // A top block at the minimum build height means a column with no ground.
                if (h <= level.getMinBuildHeight()) {
                    return Optional.empty();
                }
                heights[n++] = h;
                min = Math.min(min, h);
                max = Math.max(max, h);
                // Checked after every column, so an uneven site fails without scanning the rest.
                if (max - min > 3) {
                    return Optional.empty();
                }
            }
        }
        Arrays.sort(heights, 0, n);
        // The upper median. Heights {64, 64, 65, 66} give index 2, a floor of 65.
        int floor = heights[n / 2];
        // The full house height must fit below the build limit.
        if (floor + blueprint.sizeY() >= level.getMaxBuildHeight()) {
            return Optional.empty();
        }

        // One block around the footprint, four below the floor and one above the roof.
        BoundingBox box = new BoundingBox(ox - 1, floor - 4, oz - 1, ox + rx, floor + blueprint.sizeY() + 1, oz + rz);

        // nothing in the box: no block entities, props or placed blocks.
        for (ChunkPos c : chunksOf(new AABB(box.minX(), 0, box.minZ(), box.maxX(), 0, box.maxZ()))) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(c.x, c.z);
            // Every chunk under the box must already be loaded, or the site is refused.
            if (chunk == null) {
                return Optional.empty();
            }

            for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                if (box.isInside(pos)) {
                    return Optional.empty();
                }
            }

            Optional<PropData> props = chunk.getExistingData(ModAttachments.PROPS);
            if (props.isPresent() && !props.get().isEmpty()) {
                boolean[] hit = {false};
                // A one-element array, because the lambda cannot assign a local.
                props.get().forEach(c, (pos, entry) -> hit[0] |= box.isInside(pos));
                if (hit[0]) {
                    return Optional.empty();
                }
            }

            // what was put there stays, so you cannot just bury it under a house.
            if (chunk.getExistingData(ModAttachments.PLACED_BLOCKS).filter(d -> !d.isEmpty()).isPresent()) {
                // Clips the box to this chunk's columns.
                int x0 = Math.max(box.minX(), c.getMinBlockX());
                int x1 = Math.min(box.maxX(), c.getMaxBlockX());
                int z0 = Math.max(box.minZ(), c.getMinBlockZ());
                int z1 = Math.min(box.maxZ(), c.getMaxBlockZ());
                BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                for (int x = x0; x <= x1; x++) {
                    for (int z = z0; z <= z1; z++) {
                        for (int y = box.minY(); y <= box.maxY(); y++) {
                            if (PlacedBlocks.isPlaced(level, m.set(x, y, z))) {
                                return Optional.empty();
                            }
                        }
                    }
                }
            }
        }

        // the road has to reach it
        double dx = hearth.pos().getX() - site.centreX();
        double dz = hearth.pos().getZ() - site.centreZ();
        double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        dx /= len;
        dz /= len;
        double start = Math.max(rx, rz) / 2.0 + 1.0;
        int leaves = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Samples 25 points, from start to start + VIEW_DISTANCE inclusive, along the line toward
        // the hearth.
        for (double d = start; d <= start + VIEW_DISTANCE; d++) {
            int x = Mth.floor(site.centreX() + 0.5 + dx * d);
            int z = Mth.floor(site.centreZ() + 0.5 + dz * d);
            // Columns whose chunk is not loaded are skipped rather than failing the site.
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                continue;
            }
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockState top = level.getBlockState(m.set(x, ground, z));

            // a tree standing on the line of the road is a tree in the way, not a wall.
            if (top.is(BlockTags.LOGS)) {
                // A trunk counts 3 against the limit of 6, so two trunks on the line pass and a
                // third fails the site.
                leaves += 3;
                continue;
            }
            // Ground more than 3 above the floor is a rise the road cannot cross.
            if (ground > floor + 3) {
                return Optional.empty();
            }
            // Checks the three blocks above whichever is higher, the ground or the floor, so a dip
            // below the floor is checked at floor height.
            int base = Math.max(ground, floor);
            for (int y = base + 1; y <= base + 3; y++) {
                BlockState s = level.getBlockState(m.set(x, y, z));
                // canopy over the line counts toward the leaf limit instead of blocking.
                if (s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)) {
                    leaves++;
                    continue;
                }
                // Anything with collision in the three blocks above blocks the road.
                if (!s.getCollisionShape(level, m).isEmpty()) {
                    return Optional.empty();
                }
            }
        }
        // Both leaves and logs count toward this limit.
        if (leaves > 6) {
            return Optional.empty();
        }

        return Optional.of(floor);
    }

    /**
     * True once the house is finished.
     */
    @Override
    protected boolean place(ServerLevel level) {
        // Reached only when onReady set no plan.
        if (plan == null) {
            fail("no_plan");
            return false;
        }

        // Being watched only holds back the first block. Once building starts, it continues
        // whether watched or not.
        if (!firstBlockPlaced) {
            if (watched(level)) {
                // the first block waits until nobody is watching.
                watchedTicks++;
                // Counted only while the first block waits, so the job fails after 2400 such
                // calls.
                if (watchedTicks > MAX_WATCHED_TICKS) {
                    fail("watched");
                }
                return false;
            }
            // Set before the claim, so a failure or cancel from here on settles the record as
            // interrupted.
            firstBlockPlaced = true;
            claim(level);
        }

        // Returns false until the plan reports the house finished.
        if (!plan.place(level, owner)) {
            return false;
        }
        finish(level);
        return true;
    }

    /** Marks the site taken before the first block goes in. */
    private void claim(ServerLevel level) {
        MinecraftServer server = level.getServer();
        SetSavedData data = SetSavedData.get(server);
        SetSavedData.Record record = data.record(owner);
        // BUILDING is the status settleInterrupted looks for. The effigy and page of any earlier
        // Set are cleared.
        record.status = SetSavedData.Status.BUILDING;
        record.descentId = DescentManager.descentId(server);
        record.dimension = level.dimension();
        record.box = plan.box();
        record.hearth = hearth.pos();
        record.snapshotKey = snapshotKey;
        record.discovered = false;
        record.interrupted = false;
        record.effigy = null;
        record.page = null;
        data.setDirty();
    }


    /**
     * Spawns the effigy and drops the script page on the bed, or at the effigy's spot when
     * there is no bed.
     */
    private void finish(ServerLevel level) {
        SetSavedData data = SetSavedData.get(level.getServer());
        SetSavedData.Record record = data.record(owner);

        Vec3 home = Vec3.atBottomCenterOf(hearth.pos());

        Vec3 at = plan.effigy();
        if (at != null) {
            EffigyEntity effigy = ModEntities.EFFIGY.get().create(level);
            // When creation returns null, no effigy is spawned and the record keeps no effigy.
            if (effigy != null) {
                // an effigy facing the front looks toward the hearth, otherwise it keeps its own facing.
                float yaw = blueprint.effigyFacing() == blueprint.front()
                        ? yawToward(at, home)
                        : plan.rotation().rotate(blueprint.effigyFacing()).toYRot();
                effigy.moveTo(at.x, at.y, at.z, yaw, 0.0F);
                effigy.setOwner(owner);
                effigy.setBlockId(effigyBlock);
                effigy.setEffigyPose(EffigyPose.STAND);
                tag(effigy, owner);
                record.effigy = effigy.getUUID();
                data.setDirty();
                level.addFreshEntity(effigy);
            }
        }

        BlockPos mark = plan.bed();
        // 0.1 above the bed block's base. Without a bed the page goes to the effigy spot, and with
        // neither no page is dropped.
        Vec3 pageAt = mark != null ? Vec3.atBottomCenterOf(mark).add(0, 0.1, 0) : at;
        if (pageAt != null && !page.isEmpty()) {
            // The world gets a copy; the job's own stack is never placed.
            ItemEntity item = new ItemEntity(level, pageAt.x, pageAt.y, pageAt.z, page.copy(), 0, 0, 0);
            // the page never despawns.
            item.setUnlimitedLifetime();
            item.setPickUpDelay(0);
            tag(item, owner);
            record.page = item.getUUID();
            data.setDirty();
            level.addFreshEntity(item);
        }
    }

    /** Marks an entity as part of this survivor's Set. */
    static void tag(Entity entity, UUID owner) {
        entity.addTag(TAG_SET);
        entity.addTag(OWNER_TAG_PREFIX + owner);
    }

    /** The yaw that turns an entity at {@code from} toward {@code to}. */
    static float yawToward(Vec3 from, Vec3 to) {
        // Minecraft yaw 0 faces +Z, while atan2 measures from +X, hence the 90 degrees. A target
        // due +Z gives atan2 = 90, so yaw 0.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * Mth.RAD_TO_DEG) - 90.0F;
    }


    // -- outcomes ------------------------------------------------------------------------


    @Override
    protected void onComplete(ServerLevel level) {
        // Removes the entry only while it still maps to this job, so a newer job for the same
        // survivor stays registered.
        RUNNING.remove(owner, this);

        MinecraftServer server = level.getServer();
        SetSavedData data = SetSavedData.get(server);
        SetSavedData.Record record = data.record(owner);
        record.status = SetSavedData.Status.BUILT;
        record.dayBuilt = DayClock.dayIndex();
        record.blocks = plan == null ? 0 : plan.placed();
        record.interrupted = false;
        data.setDirty();

        // Falls back to the hearth when the record has no box.
        BlockPos centre = record.box().map(BoundingBox::getCenter).orElse(hearth.pos());
        TamperLog.get(server).log(owner, TamperLog.Kind.SET_BUILT, level.dimension(), centre, snapshotKey);

        MiraLia.LOGGER.debug("[SFO] the Set of {} stands at {} ({} blocks)", ownerName, centre.toShortString(), record.blocks);

        tell(Component.translatable(
                        "miralia.command.set.built",
                        ownerName, centre.toShortString(), record.blocks),
                true);

        // only builds not started from a command are handed to the stage manager.
        if (source == null) {
            // Command builds are never handed on.
            StageManager.deliveredLater(server, owner, ownerName, "set");
        }
    }

    @Override
    protected void onFailed(ServerLevel level, String reason) {
        RUNNING.remove(owner, this);
        // Records a half-built footprint.
        settleInterrupted(level.getServer());

        MiraLia.LOGGER.debug("[SFO] the Set of {} was not built: {}", ownerName, reason);
        tell(Component.translatable("miralia.command.set.failed", ownerName, Component.translatable("miralia.command.set.reason." + reasonKey(reason))),
                false);
    }

    @Override
    public void cancel(MinecraftServer server) {
        super.cancel(server);
        RUNNING.remove(owner, this);
        // A cancel during shutdown leaves the record as BUILDING.
        if (server.isRunning()) {
            settleInterrupted(server);
        }
    }


    /**
     * Records a build that placed its first block but did not finish as built and interrupted.
     */
    private void settleInterrupted(MinecraftServer server) {
        if (!firstBlockPlaced) {
            return;
        }
        SetSavedData data = SetSavedData.get(server);
        SetSavedData.Record record = data.record(owner);
        // Only a record still in BUILDING is settled, so one that has since moved on is left as it
        // is.
        if (record.status == SetSavedData.Status.BUILDING) {
            record.status = SetSavedData.Status.BUILT;
            record.dayBuilt = DayClock.dayIndex();
            record.blocks = plan == null ? 0 : plan.placed();
            record.interrupted = true;
            data.setDirty();
        }
    }

    private static String reasonKey(String reason) {
        // Reasons starting with this text carry extra detail after it, so they are matched by
        // prefix.
        if (reason.startsWith("footprint did not load")) {
            return "chunks";
        }
        return switch (reason) {
            // These have their own translation keys; anything else reads as other.
            case "no_site", "no_plan", "cancelled", "watched" -> reason;
            default -> "other";
        };
    }

    private void tell(Component message, boolean success) {
        if (source == null) {
            return;
        }
        try {
            if (success) {
                // Also broadcast to operators.
                source.sendSuccess(() -> message, true);
            } else {
                source.sendFailure(message);
            }
        } catch (RuntimeException ignored) {
            // the command source may no longer be able to receive messages.
        }
    }
}
