/*
 * Decides, without setting any block, which decay rule applies to a block and what that rule would
 * change, returning a Plan of Edit records that pair the current state with the intended one.
 * planColumn finds the loaded chunk for a column, walks down from the surface heightmap and passes
 * each non-air block to planAt. planAt checks the rules in a fixed order: plants, leaves and vines
 * first, then exposed ground with nether creep at stage 4, withering, rotting and paling at stage
 * 3, and grass fading below that. The first rule that matches decides the result. The predicates
 * at the end classify ground, nether ground and rule products, and the two-argument isProduct
 * checks whether a current block could have come from a given old one.
 */
package com.miralia.somethingfeelsoffremasteredmod.world.decay;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The terrain reducer: eight rules that turn surface blocks into decayed
 * ones. Functions over a {@link ServerLevel}'s loaded state plus injected
 * randomness and source positions; they only plan edits and never apply them.
 */
public final class DecayRules {
    /** Stone pales only above this height. */
    public static final int PALE_STONE_MIN_Y = 50;
    /** Nether creep spreads only within this distance of a source. */
    public static final double SOURCE_RADIUS = 24.0;
    /**
     * Within this distance of a source, creep can start on ground with no nether neighbour; beyond
     * it and up to SOURCE_RADIUS, it needs an adjacent nether block.
     */
    public static final double SEED_RADIUS = 3.0;
    /** How many blocks below the surface a column scan reaches. */
    public static final int SURFACE_DEPTH = 3;

    private DecayRules() {}

    /** The eight rules; each belongs to a stage. */
    public enum Rule {
        /**
         * These stage numbers match the stage checks that planAt writes out as literals, so
         * changing a number here does not move the gate there.
         */
        GRASS_FADES(1),
        PLANT_WILTS(1),
        LEAVES_THIN(2),
        VINES_FALL(2),
        GRASS_WITHERS(3),
        DIRT_ROTS(3),
        STONE_PALES(3),
        NETHER_CREEPS(4);

        private final int stage;

        Rule(int stage) {
            this.stage = stage;
        }

        public int stage() {
            return stage;
        }
    }

    /** One block transition. */
    public record Edit(BlockPos pos, BlockState from, BlockState to) {}

    public record Plan(Rule rule, List<Edit> edits) {}

    /** Where creep can happen: whether a source lies within a range, optionally picking one. */
    public interface Sources {
        /**
         * planAt calls this twice for creep, once with SOURCE_RADIUS and once with SEED_RADIUS.
         */
        boolean within(BlockPos pos, double radius);

        default Optional<BlockPos> pick(BlockPos pos, double radius, RandomSource random) {
            return Optional.empty();
        }

        /**
         * A source set whose within is always false, so nether creep can never qualify.
         */
        Sources NONE = (pos, radius) -> false;
    }

    /** The stage a phase earns: none for HOUSE_LIGHTS, otherwise the phase id capped at 4. */
    public static int stageFor(DescentPhase phase) {
        // A phase with id 2 maps to stage 2, and one with id 6 is capped at 4; stage 0 makes both
        // planColumn and planAt return empty at once.
        return switch (phase) {
            case HOUSE_LIGHTS -> 0;
            default -> Math.min(4, phase.id());
        };
    }

    /**
     * Plans the reduction of the column at {@code (x, z)}, scanning top-down
     * from the surface at most {@link #SURFACE_DEPTH} blocks deep: the first
     * block with a plan wins, and reaching ground stops the scan.
     */
    public static Optional<Plan> planColumn(ServerLevel level, int x, int z, int stage, RandomSource random, Sources sources) {
        return planColumn(level, x, z, stage, random, sources, true);
    }

    /**
     * When modBlocks is false, the rules avoid mod blocks: grass withers only to coarse dirt, and
     * stone never pales.
     */
    public static Optional<Plan> planColumn(
            ServerLevel level, int x, int z, int stage, RandomSource random, Sources sources,
            boolean modBlocks) {
        if (stage <= 0) {
            return Optional.empty();
        }
        // getChunkNow gives null for a chunk that is not loaded, so planning never loads or
        // generates chunks; x >> 4 turns a block coordinate into a chunk coordinate.
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) {
            return Optional.empty();
        }
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        if (top <= level.getMinBuildHeight()) {
            return Optional.empty();
        }
        boolean exposed = true;
        // With top at 70, the scan visits y 70 down to 67 (four blocks), and it always stays above
        // the minimum build height.
        for (int y = top; y >= top - SURFACE_DEPTH && y > level.getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = chunk.getBlockState(pos);
            if (!state.isAir()) {
                Optional<Plan> plan = planAt(level, pos, state, stage, random, sources, exposed, modBlocks);
                if (plan.isPresent()) {
                    return plan;
                }
                // Once a ground block has been tried and has no plan, nothing below it is
                // considered.
                if (isGround(state)) {
                    break;
                }
            }
            // exposed is updated after planAt, so each block is judged by the blocks above it;
            // after the first non-open block it stays false, and buried ground gets no ground
            // rule.
            exposed = exposed && NaturalTerrain.isOpen(state);
        }
        return Optional.empty();
    }

    /** The first qualifying rule for one block, or empty: the single-block core all paths share. */
    public static Optional<Plan> planAt(
            ServerLevel level, BlockPos pos, BlockState state, int stage,
            RandomSource random, Sources sources, boolean exposed) {
        return planAt(level, pos, state, stage, random, sources, exposed, true);
    }

    public static Optional<Plan> planAt(
            ServerLevel level, BlockPos pos, BlockState state, int stage,
            RandomSource random, Sources sources, boolean exposed, boolean modBlocks) {
        // Protected positions are rejected before any rule is tried.
        if (stage <= 0 || state.isAir() || NaturalTerrain.isProtected(level, pos)) {
            return Optional.empty();
        }
        // Plant, leaf and vine matches return their own result even when it is empty, so such
        // blocks never fall through to the ground rules.
        if (isFadingPlant(state)) {
            return planPlant(level, pos, state, random);
        }
        if (stage >= 2 && isNaturalLeaves(state)) {
            return planLeaves(level, pos, state);
        }
        if (stage >= 2 && state.is(Blocks.VINE)) {
            return NaturalTerrain.noBlockEntityNear(level, pos, NaturalTerrain.BLOCK_ENTITY_RADIUS)
                    ? single(Rule.VINES_FALL, pos, state, Blocks.AIR.defaultBlockState())
                    : Optional.empty();
        }
        // The ground rules need an exposed ground block on a qualifying position.
        if (!exposed || !isGround(state) || !NaturalTerrain.qualifies(level, pos)) {
            return Optional.empty();
        }
        // Creep needs a replacement state, a source within SOURCE_RADIUS, and either a source
        // within SEED_RADIUS or a touching nether block, so it starts near sources and then
        // spreads by adjacency. netherFor draws randomness even when creep is then rejected.
        if (stage >= 4) {
            Optional<BlockState> nether = netherFor(state, random);
            if (nether.isPresent()
                    && sources.within(pos, SOURCE_RADIUS)
                    && (sources.within(pos, SEED_RADIUS) || touchesNether(level, pos))) {
                return single(Rule.NETHER_CREEPS, pos, state, nether.get());
            }
        }
        if (stage >= 3) {
            if (state.is(Blocks.GRASS_BLOCK)) {
                // When modBlocks is false the random draw is skipped and grass always becomes
                // coarse dirt; otherwise it becomes withered grass 70% of the time.
                BlockState to = modBlocks && random.nextFloat() < 0.7F
                        ? ModBlocks.WITHERED_GRASS_BLOCK.get().defaultBlockState()
                        : Blocks.COARSE_DIRT.defaultBlockState();
                return single(Rule.GRASS_WITHERS, pos, state, to);
            }
            if (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)) {
                // Dirt becomes mycelium 40% of the time and podzol otherwise, keeping the old
                // snowy value when both states have it.
                BlockState to = random.nextFloat() < 0.4F
                        ? Blocks.MYCELIUM.defaultBlockState()
                        : Blocks.PODZOL.defaultBlockState();
                return single(Rule.DIRT_ROTS, pos, state, copySnowy(state, to));
            }
            // The check is strictly above PALE_STONE_MIN_Y, so stone at y 50 stays as it is;
            // calcite, deepslate and pale stone are left unchanged.
            if (modBlocks && isPaleable(state) && pos.getY() > PALE_STONE_MIN_Y) {
                return single(Rule.STONE_PALES, pos, state, ModBlocks.PALE_STONE.get().defaultBlockState());
            }
        }
        // At stage 3 and above, grass has already returned GRASS_WITHERS, so grass fades only at
        // stages 1 and 2; other ground gets no plan at those stages.
        if (state.is(Blocks.GRASS_BLOCK)) {
            BlockState to = random.nextFloat() < 0.6F
                    ? Blocks.COARSE_DIRT.defaultBlockState()
                    : Blocks.DIRT.defaultBlockState();
            return single(Rule.GRASS_FADES, pos, state, to);
        }
        return Optional.empty();
    }

    /** Rule targets: the plants that wilt. */
    public static boolean isFadingPlant(BlockState state) {
        return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN)
                || state.is(Blocks.TALL_GRASS) || state.is(Blocks.LARGE_FERN)
                || state.is(BlockTags.SMALL_FLOWERS) || state.is(BlockTags.TALL_FLOWERS)
                || state.is(Blocks.PINK_PETALS);
    }

    private static Optional<Plan> planPlant(
            ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        BlockState air = Blocks.AIR.defaultBlockState();
        if (state.getBlock() instanceof DoublePlantBlock && state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            // Works out the lower half whichever half was sampled, so both halves of the pair are
            // always planned together.
            BlockPos lower = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                    ? pos : pos.below();
            BlockPos upper = lower.above();
            BlockState lowerState = NaturalTerrain.stateIfLoaded(level, lower);
            BlockState upperState = NaturalTerrain.stateIfLoaded(level, upper);
            // Both halves must be loaded, be this same block and be unprotected, and the block
            // under the lower half must qualify; otherwise nothing is planned.
            if (lowerState == null || upperState == null
                    || !lowerState.is(state.getBlock()) || !upperState.is(state.getBlock())
                    || NaturalTerrain.isProtected(level, lower) || NaturalTerrain.isProtected(level, upper)
                    || !NaturalTerrain.qualifies(level, lower.below())) {
                return Optional.empty();
            }
            // Both halves go into one plan, with the upper half listed first.
            return Optional.of(new Plan(Rule.PLANT_WILTS, List.of(
                    new Edit(upper, upperState, air),
                    new Edit(lower, lowerState, air))));
        }
        BlockPos below = pos.below();
        BlockState ground = NaturalTerrain.stateIfLoaded(level, below);
        if (ground == null || !NaturalTerrain.qualifies(level, below)) {
            return Optional.empty();
        }
        BlockState to = air;
        // Only short grass and fern can leave a dead bush, at 50% odds and only on ground that
        // accepts one; the random draw happens only for these two.
        if ((state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN))
                && random.nextBoolean()
                && ground.is(BlockTags.DEAD_BUSH_MAY_PLACE_ON)) {
            to = Blocks.DEAD_BUSH.defaultBlockState();
        }
        return single(Rule.PLANT_WILTS, pos, state, to);
    }

    /** Non-persistent (naturally grown) leaves. */
    public static boolean isNaturalLeaves(BlockState state) {
        return state.getBlock() instanceof LeavesBlock
                && state.hasProperty(LeavesBlock.PERSISTENT)
                && !state.getValue(LeavesBlock.PERSISTENT);
    }

    private static Optional<Plan> planLeaves(ServerLevel level, BlockPos pos, BlockState state) {
        int leafNeighbours = 0;
        // Every one of the six neighbours must be loaded, so leaves at the edge of the loaded area
        // are never thinned.
        for (Direction d : Direction.values()) {
            BlockState n = NaturalTerrain.stateIfLoaded(level, pos.relative(d));
            if (n == null) {
                return Optional.empty();
            }
            if (n.is(BlockTags.LEAVES)) {
                leafNeighbours++;
            }
        }
        // At least three leaf neighbours are needed, so only leaves inside a canopy thin out,
        // never isolated ones.
        if (leafNeighbours >= 3 && NaturalTerrain.noBlockEntityNear(level, pos, NaturalTerrain.BLOCK_ENTITY_RADIUS)) {
            // Waterlogged leaves become water rather than air.
            boolean wet = state.hasProperty(BlockStateProperties.WATERLOGGED)
                    && state.getValue(BlockStateProperties.WATERLOGGED);
            return single(Rule.LEAVES_THIN, pos, state,
                    wet ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
        return Optional.empty();
    }

    /** Ground material the rules can reduce. */
    public static boolean isGround(BlockState state) {
        return isDirtLike(state) || isStoneLike(state) || isSandLike(state);
    }

    public static boolean isDirtLike(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)
                || state.is(ModBlocks.WITHERED_GRASS_BLOCK.get());
    }

    public static boolean isStoneLike(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.GRANITE) || state.is(Blocks.DIORITE)
                || state.is(Blocks.ANDESITE) || state.is(Blocks.TUFF) || state.is(Blocks.CALCITE)
                || state.is(Blocks.DEEPSLATE) || state.is(ModBlocks.PALE_STONE.get());
    }

    public static boolean isSandLike(BlockState state) {
        return state.is(Blocks.SAND) || state.is(Blocks.RED_SAND);
    }

    /** Stone the pale-stone rule may convert. */
    public static boolean isPaleable(BlockState state) {
        // Narrower than isStoneLike: calcite, deepslate and pale stone are excluded.
        return state.is(Blocks.STONE) || state.is(Blocks.GRANITE) || state.is(Blocks.DIORITE)
                || state.is(Blocks.ANDESITE) || state.is(Blocks.TUFF);
    }

    /** Ground the nether creep produces. */
    public static boolean isNetherGround(BlockState state) {
        return state.is(Blocks.NETHERRACK) || state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL);
    }

    /** The nether-creep replacement for a ground block, or empty if it has none. */
    public static Optional<BlockState> netherFor(BlockState state, RandomSource random) {
        // Stone is checked first, then sand, then dirt; for dirt, r = 0.5 falls in the 0.4 to 0.8
        // band and gives soul soil.
        if (isStoneLike(state)) {
            return Optional.of(Blocks.NETHERRACK.defaultBlockState());
        }
        if (isSandLike(state)) {
            return Optional.of(random.nextFloat() < 0.6F
                    ? Blocks.SOUL_SAND.defaultBlockState()
                    : Blocks.SOUL_SOIL.defaultBlockState());
        }
        if (isDirtLike(state)) {
            float r = random.nextFloat();
            return Optional.of(
                    r < 0.4F ? Blocks.NETHERRACK.defaultBlockState()
                            : r < 0.8F ? Blocks.SOUL_SOIL.defaultBlockState()
                            : Blocks.SOUL_SAND.defaultBlockState());
        }
        return Optional.empty();
    }

    /** Whether any of the 26 loaded neighbours is already nether ground. */
    public static boolean touchesNether(ServerLevel level, BlockPos pos) {
        var m = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    // The mutable position is reused for each of the 26 offsets, and a null state
                    // from an unloaded neighbour counts as not nether.
                    BlockState s = NaturalTerrain.stateIfLoaded(level, m.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz));
                    if (s != null && isNetherGround(s)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether a state is one a rule can leave behind. */
    public static boolean isProduct(BlockState state) {
        return isOpenProduct(state) || isGroundProduct(state);
    }

    /** Whether {@code current} could plausibly have been produced from {@code old} by a rule. */
    public static boolean isProduct(BlockState old, BlockState current) {
        // An open result (air, dead bush, water) must come from a plant, leaves of any kind, or a
        // vine; a ground result must come from ground or nether ground. So grass to coarse dirt
        // passes, but stone to air fails.
        return isOpenProduct(current)
                ? !isGround(old) && !old.isAir()
                && (isFadingPlant(old) || old.getBlock() instanceof LeavesBlock || old.is(Blocks.VINE))
                : isGroundProduct(current) && (isGround(old) || isNetherGround(old));
    }

    private static boolean isOpenProduct(BlockState state) {
        return state.isAir() || state.is(Blocks.DEAD_BUSH) || state.is(Blocks.WATER);
    }

    private static boolean isGroundProduct(BlockState state) {
        // Plain dirt counts as a product because grass fades to it.
        return state.is(Blocks.COARSE_DIRT) || state.is(Blocks.DIRT) || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.PODZOL) || state.is(ModBlocks.WITHERED_GRASS_BLOCK.get())
                || state.is(ModBlocks.PALE_STONE.get())
                || isNetherGround(state);
    }

    private static BlockState copySnowy(BlockState from, BlockState to) {
        if (from.hasProperty(BlockStateProperties.SNOWY) && to.hasProperty(BlockStateProperties.SNOWY)) {
            return to.setValue(BlockStateProperties.SNOWY, from.getValue(BlockStateProperties.SNOWY));
        }
        return to;
    }

    private static Optional<Plan> single(Rule rule, BlockPos pos, BlockState from, BlockState to) {
        // BlockState instances are shared per property combination, so a reference check catches a
        // no-op edit, such as dirt rotting to a snowy-matched copy of itself.
        if (from == to) {
            return Optional.empty();
        }
        // The position is made immutable so a mutable position from the caller cannot change the
        // stored edit later.
        return Optional.of(new Plan(rule, List.of(new Edit(pos.immutable(), from, to))));
    }
}
