package com.miralia.somethingfeelsoffremasteredmod.world.passage;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.GhostTrackRecorder;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Finds a passage: a corridor the player has already dug, ahead of them, on a straight line.
 * <p>
 * Detection is probabilistic. Each trip down a corridor gets <em>one</em> roll; if the roll fails,
 * that corridor is not re-rolled until the player starts a new trip.
 */
public final class PassageDetector {
    private PassageDetector() {}

    /** Ticks between probes. */
    public static final int PROBE_TICKS = 10;

    /** Ticks between heading samples. */
    public static final int HEADING_TICKS = 10;

    /** How far along the heading we read. */
    public static final int PROBE_LENGTH = 48;

    /** Shortest loop worth the name, in blocks. */
    public static final int MIN_L = 5;

    /** Loops shorter than this are penalised when choosing a segment. */
    public static final int GOOD_L = 12;

    /** Longest loop L will grant, no matter how far the player has dug. */
    public static final int MAX_L = 16;

    /** Earliest slice, counted from the player's feet, at which a loop may begin. */
    public static final int LEAD_IN = 2;

    /** Most slices of non-tunnel floor accepted in front of the tunnel when probing with an approach. */
    public static final int APPROACH_MAX = 3;

    /** Shortest corridor worth considering. */
    public static final int MIN_CORRIDOR = 12;

    /** How much of the probed span must be dug before we trust it. */
    public static final float MIN_DUG_FRACTION = 0.6f;

    /** Largest difference between any two heading samples that still counts as walking straight. */
    public static final float MAX_HEADING_SPREAD = 20f;

    /** How many heading samples we keep per player. */
    public static final int HEADING_SAMPLES = 2;

    /** Base cooldown between one player's loops, scaled by descent length and loops so far. */
    public static final long COOLDOWN_TICKS = 54000;

    /** Gap after which seeing an eligible corridor again counts as a new trip. */
    public static final long TRIP_GAP_TICKS = 600;

    /** Per-trip chance weight. */
    public static final float TRIP_WEIGHT = 10f;

    /** No other player may be within this radius unless hauntings are shared. */
    public static final double ALONE_RADIUS = 48.0;

    /** A hostile inside this radius vetoes a loop. */
    public static final double DANGER_RADIUS = 8.0;

    /** Blocks below sea level that count as underground regardless of the terrain above. */
    public static final int UNDERGROUND_BELOW_SEA = 8;

    /** Widest a slice may be, in columns, before we are looking at a room. */
    public static final int MAX_WIDTH = 3;

    /**
     * Geometry of a surveyed tunnel.
     *
     * @param base        the block at the player's feet where the survey started
     * @param axis        the horizontal direction the player was walking
     * @param length      surveyed slices
     * @param lo          leftmost clear column per slice, relative to the centreline (negative)
     * @param hi          rightmost clear column per slice
     * @param height      headroom per slice
     * @param dugFraction share of the surveyed air cells found in the dug log
     * @param start       first slice that is real tunnel rather than approach
     */
    public record Corridor(BlockPos base, Direction axis, int length, int[] lo, int[] hi, int[] height,
                           float dugFraction, int start) {

        /** Clockwise of the axis; positive lateral offsets go this way. */
        public Direction lateral() {
            return axis.getClockWise();
        }

        public BlockPos at(int i, int lat, int dy) {
            // i steps along the axis, lat steps toward lateral(), and dy steps up.
            BlockPos p = base.offset(axis.getStepX() * i, dy, axis.getStepZ() * i);
            Direction side = lateral();
            return p.offset(side.getStepX() * lat, 0, side.getStepZ() * lat);
        }

        /** First slice a loop's A may begin at. */
        public int minA() {
            // A never falls before slice 2 or inside the approach.
            return Math.max(LEAD_IN, start);
        }

        /** Slices of actual tunnel, excluding the approach. */
        public int tunnelLength() {
            return length - start;
        }

        /** The longest loop this tunnel will grant — see {@link #MAX_L}. Zero if there is no room for one. */
        public int maxLoopLength() {
            // Both halves of 2L must fit past minA. Example: length 40, minA 2 gives min(16, 19) =
            // 16. Length 11 gives 4, which is below MIN_L, so 0.
            int max = Math.min(MAX_L, (length - minA()) / 2);
            return max >= MIN_L ? max : 0;
        }

        /** Distance along the corridor from the base to world (x, z). */
        public double along(double x, double z) {
            // The +0.5 puts the base block's centre at 0.5, so slice i spans [i, i+1).
            return (x - (base.getX() + 0.5)) * axis.getStepX()
                    + (z - (base.getZ() + 0.5)) * axis.getStepZ() + 0.5;
        }

        /** Signed offset from the corridor's centreline (+ = toward {@link #lateral}). */
        public double across(double x, double z) {
            Direction l = lateral();
            // The centreline reads 0, so column lat spans lat - 0.5 to lat + 0.5.
            return (x - (base.getX() + 0.5)) * l.getStepX()
                    + (z - (base.getZ() + 0.5)) * l.getStepZ();
        }
    }

    /** B's absolute slice in the tunnel = {@link #aOffset} + {@link #loopLength}. */
    public record Candidate(Corridor corridor, int loopLength, int aOffset) {}

    private record Heading(float yaw, long tick) {}

    private static final class Trip {
        /**
         * Long.MIN_VALUE means no eligible probe yet, which newTrip treats as a new trip.
         */
        long lastEligible = Long.MIN_VALUE;
        boolean rolled;
    }

    /**
     * Entries stay until forget or clearAll removes them.
     */
    private static final Map<UUID, ArrayDeque<Heading>> HEADINGS = new HashMap<>();
    private static final Map<UUID, Trip> TRIPS = new HashMap<>();

    public static final double COOLDOWN_GROWTH_PER_LOOP = 0.5;
    public static final double MAX_COOLDOWN_GROWTH = 3.0;

    public static final double CHANCE_PER_LOOP = 0.7;
    public static final double MIN_CHANCE_SHARE = 0.25;
    public static final int MAX_SHAPE_MISMATCH = 1;

    /** Records which way the player is moving horizontally. */
    static void sampleHeading(ServerPlayer player) {
        // A spectator's history is dropped, so after returning they need a full set of fresh
        // samples.
        if (player.isSpectator()) {
            HEADINGS.remove(player.getUUID());
            return;
        }
        // Motion rather than look: looking around must not read as a turn. Below walking pace the
        // direction is not meaningful, and it is undefined at zero. NaN here means "no reliable
        // heading this sample".
        Vec3 motion = GhostTrackRecorder.motion(player);
        // Horizontal speed of at least 0.5, compared squared to avoid a square root.
        boolean fast = motion.x * motion.x + motion.z * motion.z >= 0.25;
        // Minecraft yaw convention: 0 faces +z (south) and 90 faces -x (west), which is the input
        // Direction.fromYRot expects.
        float yaw = fast ? (float) (Mth.atan2(-motion.x, motion.z) * Mth.RAD_TO_DEG) : Float.NaN;
        var ring = HEADINGS.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
        ring.addLast(new Heading(yaw, player.server.getTickCount()));
        while (ring.size() > HEADING_SAMPLES) ring.pollFirst();
    }

    /**
     * Whether the player is walking straight: a full set of samples, every one a real and recent
     * read, and every pair within {@link #MAX_HEADING_SPREAD} of each other.
     */
    public static boolean walkingStraight(ServerPlayer player) {
        var ring = HEADINGS.get(player.getUUID());
        if (ring == null || ring.size() < HEADING_SAMPLES) return false;
        long now = player.server.getTickCount();
        for (Heading h : ring) {
            // NaN is tested before the spread check because degreesDifferenceAbs on NaN is NaN,
            // and NaN > 20 is false, so it would pass. Samples older than 30 ticks (three heading
            // periods) count as stale.
            if (Float.isNaN(h.yaw()) || now - h.tick() > HEADING_TICKS * 3) return false;
        }
        for (Heading a : ring) {
            for (Heading b : ring) {
                // Every pair, including wrap-around: 355 and 5 differ by 10. A sample compared
                // with itself gives 0.
                if (Mth.degreesDifferenceAbs(a.yaw(), b.yaw()) > MAX_HEADING_SPREAD) return false;
            }
        }
        return true;
    }

    /** The horizontal axis the player has been walking, if they have been walking straight. */
    public static Optional<Direction> headingAxis(ServerPlayer player) {
        var ring = HEADINGS.get(player.getUUID());
        if (ring == null || ring.isEmpty() || !walkingStraight(player)) return Optional.empty();
        // The newest sample, snapped to the nearest of the four horizontal directions.
        return Optional.of(Direction.fromYRot(ring.peekLast().yaw()));
    }

    static void forget(UUID uuid) { HEADINGS.remove(uuid); TRIPS.remove(uuid); }
    static void clearAll() { HEADINGS.clear(); TRIPS.clear(); }

    static void probe(ServerPlayer player) {
        if (!ServerConfig.passageEnabled() || PassageManager.isLooping(player)) return;
        Optional<Direction> axis = headingAxis(player);
        if (axis.isEmpty()) return;

        ServerLevel level = player.serverLevel();
        BlockPos feet = player.blockPosition();
        // Open sky here and a few blocks ahead: not a tunnel.
        if (level.canSeeSky(feet.above()) && level.canSeeSky(feet.relative(axis.get(), 3).above())) {
            return;
        }
        // Cheap checks before the survey.
        if (!mayLoopNow(player)) return;
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Optional<Candidate> found = eligible(level, feet, axis.get(), dugSet(ledger, level), player.getRandom());
        if (found.isEmpty()) return;

        // One roll per trip down a corridor.
        long now = player.server.getTickCount();
        Trip trip = TRIPS.computeIfAbsent(player.getUUID(), id -> new Trip());
        // The gap is measured before lastEligible moves. Every eligible probe refreshes it, so
        // walking on down the same corridor keeps one trip, and one roll, alive.
        if (newTrip(trip.lastEligible, now)) trip.rolled = false;
        trip.lastEligible = now;
        if (trip.rolled) return;
        // Marked as rolled before the roll, so a miss also uses up the trip.
        trip.rolled = true;

        Candidate c = found.get();
        float chance = chance(player);
        // nextFloat is in [0, 1), so a chance of 0 never hits and a chance of 1 always does.
        boolean hit = player.getRandom().nextFloat() < chance;
        MiraLia.LOGGER.debug(
                "[SFO] {} passage trip: {} blocks of tunnel ahead ({}% dug, L {}), chance {}: {}",
                player.getGameProfile().getName(), c.corridor().tunnelLength(),
                Math.round(c.corridor().dugFraction() * 100f), c.loopLength(),
                String.format(Locale.ROOT, "%.3f", chance), hit ? "loops" : "not this time");
        if (hit) PassageManager.start(player, c.corridor(), false);
    }

    public static boolean newTrip(long lastEligible, long now) {
        // Long.MIN_VALUE means never seen and is tested first, since subtracting it from now would
        // overflow. A clock that went backwards also starts a new trip. Otherwise, a gap of more
        // than 600 ticks since the last eligible probe does.
        return lastEligible == Long.MIN_VALUE || now < lastEligible || now - lastEligible > TRIP_GAP_TICKS;
    }

    /**
     * Surveys the tunnel ahead and picks a loop segment, if the corridor has room for a loop, is
     * mostly dug, and starts underground.
     */
    public static Optional<Candidate> eligible(ServerLevel level, BlockPos feet, Direction axis,
                                               LongPredicate dug, RandomSource random) {
        Optional<Corridor> probed = probe(level, feet, axis, dug, PROBE_LENGTH, true);
        if (probed.isEmpty()) return Optional.empty();
        Corridor c = probed.get();
        // Underground is judged at the first tunnel slice, not at the feet, which may stand in the
        // approach.
        if (c.maxLoopLength() == 0 || c.dugFraction() < MIN_DUG_FRACTION || !underground(level, c.at(c.start(), 0, 0))) {
            return Optional.empty();
        }
        int[] segment = chooseSegment(level, c, random, true);
        return segment == null
                ? Optional.empty()
                : Optional.of(new Candidate(c, segment[0], segment[1]));
    }

    public static int seaLevel(ServerLevel level) {
        return level.getChunkSource().getGenerator().getSeaLevel();
    }

    public static boolean underground(ServerPlayer player) {
        return underground(player.serverLevel(), player.blockPosition());
    }

    /** True below ground: roofed, and either well under sea level or under terrain. */
    public static boolean underground(ServerLevel level, BlockPos feet) {
        if (level.canSeeSky(feet.above())) return false;
        if (feet.getY() < seaLevel(level) - UNDERGROUND_BELOW_SEA) return true;
        // Terrain must top out more than three blocks above the feet.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.getX(), feet.getZ())
                > feet.getY() + 3;
    }

    /** Per-phase weight on the loop chance; zero means no loops in that phase. */
    public static float phaseCurve(DescentPhase phase) {
        return switch (phase) {
            case OBSERVED -> 0.6f;
            case REHEARSAL -> 1.0f;
            case WRONG_HOUSE -> 1.2f;
            case UNDERSTUDY -> 1.4f;
            case HOLDOVER -> 0.5f;
            default -> 0f;
        };
    }

    /** Makes loops likelier in descents shorter than twenty hours, up to 2.5 times. */
    public static double pace(double totalHours) {
        // Example: 10 hours gives 2.0, 5 hours clamps to 2.5, 40 hours clamps to 1.0. Totals under
        // one hour count as one.
        return Mth.clamp(20.0 / Math.max(1.0, totalHours), 1.0, 2.5);
    }

    /** The cooldown shortens with shorter descents, floored at 0.4 of the base. */
    public static long cooldownTicks(double totalHours) {
        return cooldownTicks(totalHours, 0);
    }

    /** Grows with each loop this descent, up to {@link #MAX_COOLDOWN_GROWTH} times. */
    public static long cooldownTicks(double totalHours, int loops) {
        double growth = Math.min(MAX_COOLDOWN_GROWTH, 1.0 + COOLDOWN_GROWTH_PER_LOOP * Math.max(0, loops));
        // Example: base 54000, 10 hours gives 0.5, and 2 loops give growth 2.0, so 54000. Four
        // hours clamps to 0.4, giving 21600 with no loops. Growth reaches its 3.0 cap at 4 loops.
        return Math.round(COOLDOWN_TICKS * Mth.clamp(totalHours / 20.0, 0.4, 1.0) * growth);
    }

    public static double rarity(int loops) {
        // 0.7^loops floored at 0.25: 1, 0.7, 0.49, 0.343, then 0.25 from the fourth loop on.
        return Math.max(MIN_CHANCE_SHARE, Math.pow(CHANCE_PER_LOOP, Math.max(0, loops)));
    }

    /**
     * Per-trip chance: the configured knob, scaled by the descent phase, how much of a burrower this
     * player is, the current intensity, how long the descent is meant to run, and how many loops this
     * descent has already had.
     */
    public static float chance(ServerPlayer player) {
        DescentPhase phase = DescentManager.phase(player.server);
        ArchetypeModel.Blend blend = ArchetypeModel.blend(player);
        return tripChance(ServerConfig.passageChance(), phase, blend.affinity(1f, Archetype.BURROWER),
                DescentManager.intensity(), DescentManager.totalHours(player.server), PassageManager.loopsThisDescent(player));
    }

    public static float tripChance(double baseChance, DescentPhase phase, float affinity, double intensity, double totalHours) {
        return tripChance(baseChance, phase, affinity, intensity, totalHours, 0);
    }

    public static float tripChance(double baseChance, DescentPhase phase, float affinity, double intensity,
                                   double totalHours, int loops) {
        // Example: 0.01 x 10 x 1.0 x 1 x 1 x 1 x 1 gives 0.1. The product is clamped to [0, 1].
        double chance = baseChance * TRIP_WEIGHT * phaseCurve(phase)
                * affinity * intensity * pace(totalHours) * rarity(loops);
        return (float) Mth.clamp(chance, 0, 1);
    }

    /**
     * Whether this player may be given a loop right now: alive and playing, in a phase that allows
     * loops, not breathing, off cooldown, steady, out of danger, and alone unless hauntings are shared.
     */
    public static boolean mayLoopNow(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || StageManager.isHalted(player)) return false;
        DescentPhase phase = DescentManager.phase(player.server);
        // Uses the same zero test as phaseCurve, so a phase weighted zero can never pass here.
        if (phaseCurve(phase) <= 0f || DescentManager.isFalseDawn(player.server)) return false;

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        long now = ledger.activeTicks();
        if (director.breatheUntil() > now) return false;

        Optional<Ledger.Flag> last = ledger.flag("PASSAGE_LAST_LOOP");
        long lastTick = last.map(Ledger.Flag::value).orElse(Long.MIN_VALUE);
        // The sentinel is excluded first because now - Long.MIN_VALUE would overflow. A lastTick
        // in the future gives a negative difference, which is always under the cooldown, hence the
        // inner check.
        if (lastTick != Long.MIN_VALUE
                && now - lastTick < cooldownTicks(DescentManager.totalHours(player.server), PassageManager.loopsThisDescent(player))) {
            // A last loop recorded in the future does not hold the cooldown.
            if (now >= lastTick) return false;
        }
        if (!steady(player) || inDanger(player)) return false;
        return ServerConfig.multiplayerSharedHauntings() || alone(player, ALONE_RADIUS);
    }

    /** Standing on the ground, not riding, gliding, swimming or sleeping. */
    public static boolean steady(ServerPlayer player) {
        return player.onGround()
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.isInWater()
                && !player.isInLava()
                && !player.isSleeping();
    }

    /** Low health, or a hostile close by. */
    public static boolean inDanger(ServerPlayer player) {
        // At or below half of max health.
        return player.getHealth() <= player.getMaxHealth() * 0.5f
                || hostileWithin(player, DANGER_RADIUS);
    }

    public static boolean hostileWithin(ServerPlayer player, double radius) {
        AABB box = player.getBoundingBox().inflate(radius);
        return !player.level().getEntitiesOfClass(Mob.class, box,
                mob -> mob instanceof Enemy && mob.isAlive() && mob.distanceToSqr(player) <= radius * radius).isEmpty();
    }

    /** No other non-spectator player within the radius. */
    public static boolean alone(ServerPlayer player, double radius) {
        for (ServerPlayer other : player.serverLevel().players()) {
            if (other != player && !other.isSpectator() && other.distanceToSqr(player) <= radius * radius) {
                return false;
            }
        }
        return true;
    }

    // ---- Geometry ----

    /**
     * Builds a membership test for the ledger's dug log in this dimension. The hash set is only
     * built on first use.
     */
    public static LongPredicate dugSet(Ledger ledger, ServerLevel level) {
        Ledger.LongRing ring = ledger.works().dugLog().get(level.dimension());
        // An empty log matches nothing, so dugFraction becomes 0 and eligible rejects the
        // corridor.
        if (ring == null || ring.size() == 0) return pos -> false;
        return new LongPredicate() {
            private LongOpenHashSet set;
            @Override
            public boolean test(long pos) {
                // The set is built on the first test and then reused for every later test on this
                // predicate.
                if (set == null) set = new LongOpenHashSet(ring.toArray());
                return set.contains(pos);
            }
        };
    }

    /** No fluid, no collision. */
    public static boolean passable(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Fluids fail this test but have no collision, so a fluid cell is neither passable nor
        // solid.
        return state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty();
    }

    public static boolean solid(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /** Surveys without the approach allowance. */
    public static Optional<Corridor> probe(BlockGetter level, BlockPos feet, Direction axis,
                                           LongPredicate dug, int maxLength) {
        return probe(level, feet, axis, dug, maxLength, false);
    }

    /**
     * @param approach  accept up to {@link #APPROACH_MAX} slices of walkable floor that are not yet
     *                  tunnel before the tunnel starts
     */
    public static Optional<Corridor> probe(BlockGetter level, BlockPos feet, Direction axis,
                                           LongPredicate dug, int maxLength, boolean approach) {
        // Only horizontal axes and a positive length can be surveyed.
        if (!axis.getAxis().isHorizontal() || maxLength <= 0) return Optional.empty();
        Direction side = axis.getClockWise();
        final int EMPTY = -1;
        int[] lo = new int[maxLength], hi = new int[maxLength], height = new int[maxLength];
        int length = 0;
        int start = EMPTY;
        int airCells = 0;
        int dugCells = 0;
        for (int i = 0; i < maxLength; i++) {
            BlockPos c = feet.relative(axis, i);
            // Solid floor and two blocks of clear headroom, or the survey ends.
            if (!solid(level, c.below()) || !passable(level, c) || !passable(level, c.above())) break;
            int h = sliceHeight(level, c);
            int left = 0, right = 0;
            if (h > 0) {
                while (left < MAX_WIDTH && clearColumn(level, c.relative(side, -(left + 1)))) left++;
                while (right < MAX_WIDTH && clearColumn(level, c.relative(side, right + 1))) right++;
            }
            // Approach: a few slices that are not tunnel yet, before the tunnel has started, count as
            // one column two blocks high.
            if ((h == 0 || left + right + 1 > MAX_WIDTH) && approach && start == EMPTY && i < APPROACH_MAX) {
                lo[i] = 0;
                hi[i] = 0;
                height[i] = 2;
                length = i + 1;
                continue;
            }
            // Once the tunnel has started, a roomy or unroofed slice ends it.
            if (h == 0 || left + right + 1 > MAX_WIDTH) break;
            if (start == EMPTY) start = i;
            lo[i] = -left;
            hi[i] = right;
            height[i] = h;
            for (int lat = -left; lat <= right; lat++) {
                for (int dy = 0; dy < height[i]; dy++) {
                    BlockPos cell = c.relative(side, lat).above(dy);
                    // The two standing cells always count; higher cells only if they are clear.
                    if (dy >= 2 && !passable(level, cell)) continue;
                    airCells++;
                    if (dug.test(cell.asLong())) dugCells++;
                }
            }
            length = i + 1;
        }
        // No tunnel slice at all.
        if (start == EMPTY) return Optional.empty();
        float fraction = airCells == 0 ? 0f : (float) dugCells / airCells;
        // Slice 0 is the feet. The arrays include the approach slices, and start marks where the
        // tunnel begins.
        return Optional.of(new Corridor(feet.immutable(), axis, length,
                Arrays.copyOf(lo, length),
                Arrays.copyOf(hi, length),
                Arrays.copyOf(height, length),
                fraction, start));
    }

    /** Headroom of a slice: 2 under a roof at {@code c+2}, 3 under a roof at {@code c+3}, otherwise 0. */
    private static int sliceHeight(BlockGetter level, BlockPos c) {
        // A cell at c+2 that is neither solid nor passable (such as fluid), or a roof higher than
        // c+3, gives 0.
        if (solid(level, c.above(2))) return 2;
        if (passable(level, c.above(2)) && solid(level, c.above(3))) return 3;
        return 0;
    }

    private static boolean clearColumn(BlockGetter level, BlockPos pos) {
        // A side column also needs its own solid floor.
        return passable(level, pos) && passable(level, pos.above()) && solid(level, pos.below());
    }

    /**
     * Finds the best non-overlapping {@code [A, A+L)} / {@code [A+L, A+2L)} pair.
     * <p>
     * Slices that differ in cross-section cost most, differing decorations cost less, and loops
     * shorter than {@link #GOOD_L} cost a little per missing block. In strict mode more than
     * {@link #MAX_SHAPE_MISMATCH} mismatched slices rule a pair out. Ties are broken at random.
     *
     * @return {@code {L, A}}, or null if nothing fits
     */
    @Nullable
    public static int[] chooseSegment(BlockGetter level, Corridor c, RandomSource random,
                                      boolean strict) {
        int maxL = c.maxLoopLength();
        if (maxL == 0) return null;
        int bestScore = Integer.MAX_VALUE;
        List<int[]> best = new ArrayList<>();
        for (int l = MIN_L; l <= maxL; l++) {
            int minA = c.minA();
            // Both halves must fit: a + 2l <= length, and a takes at most four values.
            // maxLoopLength keeps this range non-empty. Example: length 40, minA 2, l 16 gives
            // maxA = min(5, 8) = 5.
            int maxA = Math.min(minA + 3, c.length() - 2 * l);
            for (int a = minA; a <= maxA; a++) {
                int shape = 0;
                int decorations = 0;
                for (int k = 0; k < l; k++) {
                    int ia = a + k;
                    int ib = a + l + k;
                    boolean slice = c.lo()[ia] == c.lo()[ib] && c.hi()[ia] == c.hi()[ib]
                            && c.height()[ia] == c.height()[ib];
                    // A slice with a different cross-section is not compared block by block.
                    if (!slice) { shape++; continue; }
                    for (int lat = c.lo()[ia]; lat <= c.hi()[ia]; lat++) {
                        for (int dy = 0; dy < c.height()[ia]; dy++) {
                            BlockState sa = level.getBlockState(c.at(ia, lat, dy));
                            BlockState sb = level.getBlockState(c.at(ib, lat, dy));
                            // BlockStates are shared instances, so != compares state values. Only
                            // differences involving a decoration count.
                            if (sa != sb && (decoration(level, c.at(ia, lat, dy), sa)
                                    || decoration(level, c.at(ib, lat, dy), sb))) {
                                decorations++;
                            }
                        }
                    }
                }
                if (strict && shape > MAX_SHAPE_MISMATCH) continue;
                // Example: 1 shape mismatch, 2 decorations, L 10 give 6 + 4 + 6 = 16. L of 12 or
                // more adds no length penalty.
                int score = shape * 6 + decorations * 2 + Math.max(0, GOOD_L - l) * 3;
                // A new best clears the ties, and the next line then adds it.
                if (score < bestScore) { bestScore = score; best.clear(); }
                if (score == bestScore) best.add(new int[]{l, a});
            }
        }
        return best.isEmpty() ? null : best.get(random.nextInt(best.size()));
    }

    /** Non-air, fluid-free blocks without collision — torches, flowers and the like. */
    private static boolean decoration(BlockGetter level, BlockPos pos, BlockState state) {
        return !state.isAir() && state.getFluidState().isEmpty()
                && state.getCollisionShape(level, pos).isEmpty();
    }
}
