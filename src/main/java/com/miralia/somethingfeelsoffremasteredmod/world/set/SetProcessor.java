package com.miralia.somethingfeelsoffremasteredmod.world.set;

import com.miralia.somethingfeelsoffremasteredmod.block.SpikeMarkBlock;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.common.Tags;

/**
 * Turns a raw structure template into a {@link SetBlueprint}: terrain and trees are stripped,
 * the body of built blocks nearest the template's centre is picked as the house, and its
 * blocks are mapped onto the house's main material.
 *
 * <p>This is all geometry: a template goes in, a blueprint comes out, and nothing here
 * touches a level.
 */
public final class SetProcessor {
    private SetProcessor() {}

    public enum Failure {
        /** The template is malformed or holds no blocks. */
        EMPTY,
        /** No body of built blocks is large enough to be a house. */
        NO_HOUSE
    }

    /** Blocks that are carried into the blueprint as they are rather than replaced by the main block. */
    public static final TagKey<Block> PROP_SAFE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("miralia", "prop_safe"));

    /** Blocks counted as natural terrain, on top of the vanilla ground tags. */
    public static final TagKey<Block> NATURAL_TERRAIN = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("miralia", "natural_terrain"));

    /** Below this a body of built blocks is not a house. */
    public static final int MIN_HOUSE = 12;

    /** Smallest size of another body kept beside the house. */
    private static final int COMPANION_MIN = 12;

    /** How far outside the house's footprint another body may reach and still be kept. */
    private static final int COMPANION_REACH = 2;

    /** How many steps terrain above the ground may lie from built blocks and still be kept. */
    private static final int TERRAIN_REACH = 3;

    /**
     * IGNORE is 0, so a new kind array starts with every cell ignored.
     */
    private static final byte IGNORE = 0, GROUND = 1, BUILT = 2, CAND_LOG = 3, CAND_TERRAIN = 4, TREE = 5;

    // --- entry point -------------------------------------------------------

    public record Result(@Nullable SetBlueprint blueprint, @Nullable Failure failure) {
        public Optional<SetBlueprint> get() {
            return Optional.ofNullable(blueprint);
        }
    }

    /**
     * The Result carries either a blueprint or a failure, never both.
     */
    public static Result process(CompoundTag template, RandomSource random) {
        Raw raw = Raw.parse(template);
        if (raw == null) return new Result(null, Failure.EMPTY);
        return new Run(raw, random).run();
    }

    // --- the raw template ---------------------------------------------------

    private record Raw(int sx, int sy, int sz, BlockState[] states, Map<Integer, CompoundTag> nbt) {
        int index(int x, int y, int z) {
            // Cells run x fastest, then z, then y, so y = i / (sx * sz), z = i / sx % sz and x = i
            // % sx, as the passes below decode it. Example: sx = 4, sz = 3, (x 1, y 2, z 1) gives
            // (2 * 3 + 1) * 4 + 1 = 29.
            return (y * sz + z) * sx + x;
        }

        /** Palette 0 only. */
        @Nullable
        static Raw parse(CompoundTag template) {
            // A missing or malformed size list reads as empty and fails the size check.
            ListTag size = template.getList("size", Tag.TAG_INT);
            if (size.size() != 3) return null;
            int sx = size.getInt(0), sy = size.getInt(1), sz = size.getInt(2);
            // The product is taken as a long so huge sizes cannot overflow past the cap of 262144
            // cells; 64 by 64 by 64 is just allowed. The cap also keeps sx * sy * sz in range for
            // the int array below.
            if (sx <= 0 || sy <= 0 || sz <= 0 || (long) sx * sy * sz > 1 << 18) return null;

            ListTag paletteTag;
            if (template.contains("palettes", Tag.TAG_LIST)) {
                ListTag palettes = template.getList("palettes", Tag.TAG_LIST);
                if (palettes.isEmpty()) return null;
                // Only the first palette is read; the others are ignored.
                paletteTag = palettes.getList(0);
            } else {
                paletteTag = template.getList("palette", Tag.TAG_COMPOUND);
            }
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i));
            }

            BlockState[] states = new BlockState[sx * sy * sz];
            // Positions not listed in the blocks list stay air.
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
            Map<Integer, CompoundTag> nbt = new HashMap<>();
            int placed = 0;
            ListTag blocks = template.getList("blocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.getCompound(i);
                ListTag pos = block.getList("pos", Tag.TAG_INT);
                if (pos.size() != 3) continue;
                int x = pos.getInt(0), y = pos.getInt(1), z = pos.getInt(2), s = block.getInt("state");
                // Entries with a position outside the size or an unknown palette index are skipped
                // rather than failing the parse.
                if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz || s < 0 || s >= palette.length) continue;
                int index = (y * sz + z) * sx + x;
                states[index] = palette[s];
                if (block.contains("nbt", Tag.TAG_COMPOUND)) nbt.put(index, block.getCompound("nbt"));
                // A repeated position overwrites the earlier state but is counted again. A
                // template holding only air still ends as EMPTY.
                if (!palette[s].isAir()) placed++;
            }
            return placed == 0 ? null : new Raw(sx, sy, sz, states, nbt);
        }
    }

    // --- the passes ---------------------------------------------------------

    private static final class Run {
        private final Raw raw;
        private final RandomSource random;
        private final byte[] kind;
        private int ground;

        Run(Raw raw, RandomSource random) {
            this.raw = raw;
            this.random = random;
            this.kind = new byte[raw.states.length];
        }

        Result run() {
            // The order matters. Every pass reads the ground height. Logs must be settled before
            // terrain, because logs turned BUILT then seed the terrain search and tree logs must
            // not. The house is picked only from what is BUILT after both passes.
            ground = groundLevel();
            classify();
            resolveLogs();
            resolveTerrain();

            boolean[] keep = pickHouse();
            if (keep == null) return new Result(null, Failure.NO_HOUSE);
            return new Result(build(keep), null);
        }

        // --- helpers -------------------------------------------------------

        private BlockState state(int x, int y, int z) {
            return raw.states[raw.index(x, y, z)];
        }

        private boolean in(int x, int y, int z) {
            return x >= 0 && y >= 0 && z >= 0 && x < raw.sx && y < raw.sy && z < raw.sz;
        }

        /** The median height of the topmost terrain along the template's outer columns. */
        private int groundLevel() {
            List<Integer> heights = new ArrayList<>();
            for (int x = 0; x < raw.sx; x++) {
                for (int z = 0; z < raw.sz; z++) {
                    // Only the outer ring of columns is sampled; a 5 by 5 template has 16 of them.
                    if (x != 0 && z != 0 && x != raw.sx - 1 && z != raw.sz - 1) continue;
                    for (int y = raw.sy - 1; y >= 0; y--) {
                        if (isTerrain(state(x, y, z))) {
                            heights.add(y);
                            break;
                        }
                    }
                }
            }
            // With no terrain on any outer column, the middle height is assumed: sy = 10 gives 4,
            // and sy = 1 is clamped to 0.
            if (heights.isEmpty()) return Math.max(0, raw.sy / 2 - 1);
            heights.sort(Integer::compare);
            // With an even count this takes the upper middle: heights [2, 3, 5, 7] give 5.
            return heights.get(heights.size() / 2);
        }

        // --- 1. built and candidate ----------------------------------------

        private void classify() {
            for (int y = 0; y < raw.sy; y++) {
                for (int z = 0; z < raw.sz; z++) {
                    for (int x = 0; x < raw.sx; x++) {
                        int i = raw.index(x, y, z);
                        BlockState s = raw.states[i];
                        // Everything below the ground height is dropped, built blocks included.
                        // Ignorable blocks are dropped before the ground-layer test, so air or
                        // plants on that layer are never GROUND.
                        if (y < ground || isIgnorable(s)) {
                            kind[i] = IGNORE;
                        } else if (y == ground) {
                            // At ground level, terrain and natural logs are ground; anything else is built.
                            kind[i] = isTerrain(s) || s.is(BlockTags.OVERWORLD_NATURAL_LOGS)
                                    ? GROUND : BUILT;
                        } else if (s.is(BlockTags.OVERWORLD_NATURAL_LOGS)) {
                            kind[i] = CAND_LOG;
                        } else if (isTerrain(s)) {
                            kind[i] = CAND_TERRAIN;
                        } else {
                            kind[i] = BUILT;
                        }
                    }
                }
            }
        }

        // --- 2. the trees ---------------------------------------------------

        private void resolveLogs() {
            ArrayDeque<int[]> queue = new ArrayDeque<>();
            // Seed: a natural log beside natural leaves and touching nothing built is a tree.
            for (int y = ground + 1; y < raw.sy; y++) {
                for (int z = 0; z < raw.sz; z++) {
                    for (int x = 0; x < raw.sx; x++) {
                        int i = raw.index(x, y, z);
                        if (kind[i] != CAND_LOG || touchesBuilt(x, y, z)) continue;
                        if (nearNaturalLeaves(x, y, z)) {
                            kind[i] = TREE;
                            queue.add(new int[] {x, y, z});
                        }
                    }
                }
            }
            // Spread from the seeds through connected logs that touch nothing built.
            while (!queue.isEmpty()) {
                int[] c = queue.poll();
                // The spread uses all 26 neighbours, so diagonal branches join the tree. A log
                // that touches a built block stays a candidate and ends up BUILT.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            int x = c[0] + dx, y = c[1] + dy, z = c[2] + dz;
                            if (!in(x, y, z)) continue;
                            int i = raw.index(x, y, z);
                            if (kind[i] == CAND_LOG && !touchesBuilt(x, y, z)) {
                                kind[i] = TREE;
                                queue.add(new int[] {x, y, z});
                            }
                        }
                    }
                }
            }
            // Logs that are not part of a tree are built; trees are dropped.
            for (int i = 0; i < kind.length; i++) {
                // After this only IGNORE, GROUND, BUILT and CAND_TERRAIN remain.
                if (kind[i] == CAND_LOG) kind[i] = BUILT;
                else if (kind[i] == TREE) kind[i] = IGNORE;
            }
        }

        // --- 3. the ground ----------------------------------------------------

        private void resolveTerrain() {
            int[] depth = new int[kind.length];
            Arrays.fill(depth, -1);
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int i = 0; i < kind.length; i++) {
                // Built blocks above the ground seed the search for terrain that belongs to the build.
                if (kind[i] == BUILT && i / (raw.sx * raw.sz) > ground) {
                    depth[i] = 0;
                    queue.add(i);
                }
            }
            while (!queue.isEmpty()) {
                int i = queue.poll();
                // Terrain is kept up to TERRAIN_REACH face steps from a built block. A cell at
                // depth 3 is still marked but never expanded, so depths 1 to 3 survive.
                if (depth[i] >= TERRAIN_REACH) continue;
                int x = i % raw.sx, z = i / raw.sx % raw.sz, y = i / (raw.sx * raw.sz);
                for (Direction d : Direction.values()) {
                    int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                    if (!in(nx, ny, nz)) continue;
                    int n = raw.index(nx, ny, nz);
                    // Only candidate terrain carries the search on; GROUND, IGNORE and other built
                    // cells stop it.
                    if (kind[n] == CAND_TERRAIN && depth[n] < 0) {
                        depth[n] = depth[i] + 1;
                        queue.add(n);
                    }
                }
            }
            for (int i = 0; i < kind.length; i++) {
                if (kind[i] != CAND_TERRAIN) continue;
                // Seeds have depth 0 and are BUILT, so a candidate here has either depth -1
                // (unreached, dropped) or 1 or more (kept).
                kind[i] = depth[i] > 0 ? BUILT : IGNORE;
            }
        }

        private boolean touchesBuilt(int x, int y, int z) {
            for (Direction d : Direction.values()) {
                int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                // Only built blocks above the ground count.
                int neighbour = in(nx, ny, nz) ? kind[raw.index(nx, ny, nz)] : IGNORE;
                // Built blocks in the ground layer and cells outside the template never count, so
                // a log resting on a built floor can still be part of a tree.
                if (neighbour == BUILT && ny > ground) return true;
            }
            return false;
        }

        private boolean nearNaturalLeaves(int x, int y, int z) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (in(x + dx, y + dy, z + dz) && isNaturalLeaves(state(x + dx, y + dy, z + dz))) return true;
                    }
                }
            }
            return false;
        }

        // --- 4. the house -------------------------------------------------------

        /** True for the cells that are kept; {@code null} if there is no house. */
        @Nullable
        private boolean[] pickHouse() {
            // Flood-fill the built cells into connected bodies.
            int[] component = new int[kind.length];
            Arrays.fill(component, -1);
            List<int[]> infos = new ArrayList<>(); // size, minX, minY, minZ, maxX, maxY, maxZ, bestDist
            // Integer halves: width 7 gives 3, width 8 gives 4.
            int ax = raw.sx / 2, ay = raw.sy / 2, az = raw.sz / 2;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int start = 0; start < kind.length; start++) {
                if (kind[start] != BUILT || component[start] >= 0) continue;
                int id = infos.size();
                // The bounds start at the opposite extremes so the first cell sets them.
                int[] info = {0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE};
                infos.add(info);
                // Cells are marked when queued, so each is counted once in the size.
                component[start] = id;
                queue.add(start);
                while (!queue.isEmpty()) {
                    int i = queue.poll();
                    int x = i % raw.sx, z = i / raw.sx % raw.sz, y = i / (raw.sx * raw.sz);
                    info[0]++;
                    info[1] = Math.min(info[1], x); info[2] = Math.min(info[2], y); info[3] = Math.min(info[3], z);
                    info[4] = Math.max(info[4], x); info[5] = Math.max(info[5], y); info[6] = Math.max(info[6], z);
                    int d2 = (x - ax) * (x - ax) + (y - ay) * (y - ay) + (z - az) * (z - az);
                    info[7] = Math.min(info[7], d2);

                    // Bodies join across edges and corners as well as faces, and ground-layer
                    // built cells join them too.
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                int nx = x + dx, ny = y + dy, nz = z + dz;
                                if (!in(nx, ny, nz)) continue;
                                int n = raw.index(nx, ny, nz);
                                if (kind[n] != BUILT || component[n] >= 0) continue;
                                component[n] = id;
                                queue.add(n);
                            }
                        }
                    }
                }
            }
            int house = -1;
            for (int id = 0; id < infos.size(); id++) {
                int[] c = infos.get(id);
                if (c[0] < MIN_HOUSE) continue;
                // c[5] is the body's top; a body lying only in the ground layer is never a house.
                if (c[5] <= ground) continue; // nothing above the ground layer
                // The body nearest the template's centre; ties go to the bigger one.
                if (house < 0 || c[7] < infos.get(house)[7]
                        || (c[7] == infos.get(house)[7] && c[0] > infos.get(house)[0])) house = id;
            }
            if (house < 0) return null;
            int[] h = infos.get(house);
            boolean[] keepComponent = new boolean[infos.size()];
            keepComponent[house] = true;
            // Other large bodies are kept when their footprint lies within reach of the house's.
            for (int id = 0; id < infos.size(); id++) {
                int[] c = infos.get(id);
                // Companions need at least 12 cells but no height above the ground, unlike the
                // house itself.
                if (id == house || c[0] < COMPANION_MIN) continue;
                // Footprints are compared on x and z only, each widened by 2; height is ignored.
                // Example: house x 10..20, other body x 22..25 is near (22 <= 22); starting at x
                // 23 it is not.
                boolean near = c[1] <= h[4] + COMPANION_REACH && c[4] >= h[1] - COMPANION_REACH && c[3] <= h[6] + COMPANION_REACH && c[6] >= h[3] - COMPANION_REACH;
                keepComponent[id] = near;
            }

            boolean[] keep = new boolean[kind.length];
            // Only cells in a kept body survive, so GROUND cells and dropped terrain never reach
            // the blueprint.
            for (int i = 0; i < kind.length; i++) keep[i] = component[i] >= 0 && keepComponent[component[i]];
            return keep;
        }

        // --- 5. the blueprint ------------------------------------------------------

        private SetBlueprint build(boolean[] keep) {
            // Tight bounds around the kept cells, from the ground layer up.
            int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            // Kept cells are never below the ground height, so blueprint y 0 is the ground layer
            // and height is at least 1.
            int top = ground;
            for (int i = 0; i < keep.length; i++) {
                if (!keep[i]) continue;
                int x = i % raw.sx, z = i / raw.sx % raw.sz, y = i / (raw.sx * raw.sz);
                x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                z0 = Math.min(z0, z); z1 = Math.max(z1, z);
                top = Math.max(top, y);
            }
            // A house was found, so at least one cell is kept and x0 <= x1, z0 <= z1.
            int bx = x1 - x0 + 1, by = top - ground + 1, bz = z1 - z0 + 1;
            BlockState main = mainBlock(keep);
            BlockState mainStairs = variant(main, "_stairs", StairBlock.class);
            BlockState mainSlab = variant(main, "_slab", SlabBlock.class);

            BlockState[] cells = new BlockState[bx * by * bz];
            List<BlockPos> windows = new ArrayList<>();
            Map<BlockPos, BlockState> windowGlass = new HashMap<>();
            List<BlockPos> doors = new ArrayList<>();
            List<BlockPos> bedHeads = new ArrayList<>();
            Map<BlockPos, Direction> bedFacing = new HashMap<>();
            List<Integer> signCells = new ArrayList<>();
            List<CompoundTag> signTexts = new ArrayList<>();
            int structure = 0;

            for (int y = 0; y < by; y++) {
                for (int z = 0; z < bz; z++) {
                    for (int x = 0; x < bx; x++) {
                        int ri = raw.index(x0 + x, ground + y, z0 + z);
                        int ci = (y * bz + z) * bx + x;
                        if (!keep[ri]) {
                            // Unkept cells follow the same rule as kept empty ones: null on the
                            // ground layer, air above.
                            cells[ci] = y == 0 ? null : Blocks.AIR.defaultBlockState();
                            continue;
                        }
                        BlockState s = raw.states[ri];
                        BlockPos rel = new BlockPos(x, y, z);
                        BlockState out;
                        if (s.is(BlockTags.BEDS)) {
                            // A bed becomes air. Only a head above the ground layer can become the
                            // mark's place.
                            if (y > 0 && s.hasProperty(BedBlock.PART)
                                    && s.getValue(BedBlock.PART) == BedPart.HEAD) {
                                bedHeads.add(rel);
                                bedFacing.put(rel, s.getValue(BedBlock.FACING));
                            }
                            out = Blocks.AIR.defaultBlockState();
                        } else if (s.is(BlockTags.DOORS)) {
                            // Both halves of a door are filled with the main block. The lower
                            // half's position is kept for the front vote, and no window is cut
                            // there or just above it.
                            if (s.hasProperty(DoorBlock.HALF)
                                    && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) doors.add(rel);
                            out = main;
                        } else if (s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES)) {
                            windows.add(rel);
                            // The pane's slot in the shell keeps the main block — see below.
                            windowGlass.put(rel, dry(s));
                            out = main;
                        } else if (s.is(BlockTags.ALL_SIGNS)) {
                            // Signs keep their block and drop waterlogging. Their text is kept by
                            // blueprint index, and only when a front or back text is present.
                            out = dry(s);
                            CompoundTag nbt = raw.nbt.get(ri);
                            if (nbt != null && (nbt.contains("front_text") || nbt.contains("back_text"))) {
                                signCells.add(ci);
                                CompoundTag text = new CompoundTag();
                                if (nbt.contains("front_text", Tag.TAG_COMPOUND)) text.put("front_text", nbt.getCompound("front_text").copy());
                                if (nbt.contains("back_text", Tag.TAG_COMPOUND)) text.put("back_text", nbt.getCompound("back_text").copy());
                                signTexts.add(text);
                            }
                        } else if (s.hasBlockEntity()) {
                            // Other block entities are not carried over.
                            out = Blocks.AIR.defaultBlockState();
                        } else {
                            BlockState d = darken(s);
                            // The darkened state is what the tag is tested on, so an oak log is
                            // checked as stripped oak log.
                            out = d.is(PROP_SAFE) ? dry(d) : replacement(d, main, mainStairs, mainSlab);
                        }
                        // Empty cells on the ground layer are left unset.
                        if (y == 0 && out.isAir()) {
                            cells[ci] = null;
                        } else {
                            cells[ci] = out;
                            // The structure count is taken here; the mark and glass written later
                            // do not change it.
                            if (!out.isAir()) structure++;
                        }
                    }
                }
            }

            // The front is the side the doors vote for, or, with no door to vote, the windows.
            SetBlueprint draft = new SetBlueprint(bx, by, bz, cells, main, Direction.NORTH, null, null, Direction.NORTH, Map.of(), structure);
            Direction front = frontSide(doors, windows, bx, bz);

            // The template centre in blueprint coordinates; it can lie outside the blueprint.
            // Example: sx = 20, x0 = 6 gives x 4.
            BlockPos anchor = new BlockPos(raw.sx / 2 - x0, raw.sy / 2 - ground, raw.sz / 2 - z0);
            BlockPos bed = null;
            for (BlockPos head : bedHeads) {
                // The head nearest the anchor wins; ties keep the first found.
                if (bed == null || head.distSqr(anchor) < bed.distSqr(anchor)) bed = head;
            }
            if (bed != null) {
                cells[draft.index(bed.getX(), bed.getY(), bed.getZ())] =
                        ModBlocks.SPIKE_MARK.get().defaultBlockState().setValue(SpikeMarkBlock.FACING, bedFacing.getOrDefault(bed, Direction.NORTH));
            }

            // The effigy stands behind a window. Windows facing the front score highest, then
            // those one block above the feet, then those nearer the anchor. The chosen window
            // gets its glass back.
            BlockPos effigy = null;
            Direction effigyFacing = front;
            {
                int best = Integer.MIN_VALUE;
                BlockPos keptWindow = null;
                for (BlockPos w : windows) {
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        Optional<BlockPos> feet = effigySpot(draft, w, d);
                        // A spot on the mark's cell is skipped.
                        if (feet.isEmpty() || feet.get().equals(bed)) continue;
                        // Facing the front gives 100, a side 40 and the back 0. A window one block
                        // above the feet adds 10, and the whole distance to the anchor is taken
                        // off. Example: front, rise 1, 7.9 away gives 100 + 10 - 7 = 103. Ties
                        // keep the first found.
                        int score = (d == front ? 100 : d == front.getOpposite() ? 0 : 40)
                                + ((w.getY() - feet.get().getY()) == 1 ? 10 : 0)
                                - (int) Math.sqrt(w.distSqr(anchor));
                        if (score > best) {
                            best = score;
                            effigy = feet.get();
                            effigyFacing = d;
                            keptWindow = w;
                        }
                    }
                }
                BlockState keptGlass = keptWindow == null ? null : windowGlass.get(keptWindow);

                // With no usable window on the front, one is cut into the front wall.
                if (keptWindow == null || effigyFacing != front) {
                    BlockPos cut = frontWindowCut(draft, front, doors, bed);
                    if (cut != null) {
                        keptWindow = cut;
                        // This cannot be empty: frontWindowCut only returns a block whose
                        // effigySpot with the same draft and direction was present.
                        effigy = effigySpot(draft, cut, front).orElseThrow();
                        effigyFacing = front;
                        keptGlass = cutGlass(draft, cut, front, windowGlass);
                    }
                }
                if (keptWindow != null) {
                    // Only this window gets its glass back; every other window slot stays the main
                    // block.
                    cells[draft.index(keptWindow.getX(), keptWindow.getY(), keptWindow.getZ())] = keptGlass;
                }
            }

            // Without a bed, the mark goes to the enclosed floor spot nearest the anchor.
            if (bed == null) {
                // The effigy's spot is excluded.
                bed = markSpot(draft, anchor, effigy);
                if (bed != null) {
                    cells[draft.index(bed.getX(), bed.getY(), bed.getZ())] =
                            ModBlocks.SPIKE_MARK.get().defaultBlockState().setValue(SpikeMarkBlock.FACING, front.getOpposite());
                }
            }

            return new SetBlueprint(bx, by, bz, cells, main, front, bed, effigy, effigyFacing, shuffleSigns(signCells, signTexts), structure);
        }

        /**
         * A solid block of the front wall to turn into a window: open on its outer side, with an
         * enclosed place to stand behind it, preferring one a block above the feet, near the
         * wall's middle and low down.
         */
        @Nullable
        private BlockPos frontWindowCut(SetBlueprint draft, Direction front, List<BlockPos> doors, @Nullable BlockPos bed) {
            // A north or south front is a wall running along x.
            boolean alongX = front.getAxis() == Direction.Axis.Z;
            // A wall 9 wide has its middle at 4.0; one 8 wide at 3.5.
            double middle = ((alongX ? draft.sizeX() : draft.sizeZ()) - 1) / 2.0;
            BlockPos best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            // The ground layer is never cut.
            for (int y = 1; y < draft.sizeY(); y++) {
                for (int z = 0; z < draft.sizeZ(); z++) {
                    for (int x = 0; x < draft.sizeX(); x++) {
                        BlockState wall = draft.at(x, y, z);
                        // Only full solid blocks, and never the mark.
                        if (wall == null || wall.isAir() || !fullCollision(wall)
                                || wall.is(ModBlocks.SPIKE_MARK.get())) continue;
                        BlockPos w = new BlockPos(x, y, z);
                        // Skips the lower door half and the block just above it, where the upper
                        // half stood.
                        if (doors.contains(w) || doors.contains(w.below())) continue;
                        // Nothing may stand in front of it on the outer side.
                        if (solidAlong(draft, x, y, z, front.getStepX(), 0, front.getStepZ())) continue;
                        // There must be an enclosed place to stand behind it.
                        Optional<BlockPos> feet = effigySpot(draft, w, front);
                        if (feet.isEmpty() || feet.get().equals(bed)
                                || !enclosed(draft, feet.get().getX(), feet.get().getY(), feet.get().getZ())) continue;
                        // Example: rise 1, two blocks off the middle, y = 3 gives 100 - 4 - 12 =
                        // 84. The rise bonus outweighs up to 25 rows of height.
                        double score = (y - feet.get().getY() == 1 ? 100 : 0)
                                - 2.0 * Math.abs((alongX ? x : z) - middle) - 4.0 * y;
                        if (score > bestScore) {
                            bestScore = score;
                            best = w;
                        }
                    }
                }
            }
            return best;
        }

        /** What fills the cut: a glass block from the template's windows if any, else its pane joined along the wall, else plain glass. */
        private static BlockState cutGlass(SetBlueprint draft, BlockPos w, Direction front, Map<BlockPos, BlockState> windowGlass) {
            BlockState pane = null;
            for (BlockState g : windowGlass.values()) {
                // If several glass kinds are present, the map's iteration order decides which is
                // used.
                if (g.is(Tags.Blocks.GLASS_BLOCKS)) return g;
                // The default state drops any joints the template's pane had.
                if (pane == null && g.is(Tags.Blocks.GLASS_PANES)) pane = g.getBlock().defaultBlockState();
            }
            if (pane == null) return Blocks.GLASS.defaultBlockState();
            // The pane connects only along the wall, and only to cells that are not empty.
            for (Direction side : new Direction[] {front.getClockWise(), front.getCounterClockWise(), front, front.getOpposite()}) {
                BooleanProperty joint = PipeBlock.PROPERTY_BY_DIRECTION.get(side);
                if (joint == null || !pane.hasProperty(joint)) continue;
                BlockState next = draft.at(w.getX() + side.getStepX(), w.getY(), w.getZ() + side.getStepZ());
                boolean along = side.getAxis() != front.getAxis();
                // Front and back joints are always cleared; a side joint is set only when that
                // neighbour is set and not air.
                pane = pane.setValue(joint, along && next != null && !next.isAir());
            }
            return pane;
        }

        /**
         * Where an effigy looking out of window {@code w} towards {@code out} would stand, or
         * empty: the cell behind the window must be air and the one in front not blocked, the
         * floor below must be solid, a slab or stairs at most two blocks under the window, and
         * there must be headroom above the feet.
         */
        private Optional<BlockPos> effigySpot(SetBlueprint draft, BlockPos w, Direction out) {
            int ix = w.getX() - out.getStepX(), iz = w.getZ() - out.getStepZ();
            int ox = w.getX() + out.getStepX(), oz = w.getZ() + out.getStepZ();
            BlockState inside = draft.at(ix, w.getY(), iz);
            if (inside == null || !inside.isAir()) return Optional.empty();
            BlockState outside = draft.at(ox, w.getY(), oz);
            // An outside cell that is null counts as open, while a null inside cell is rejected
            // above.
            if (outside != null && !outside.isAir()) return Optional.empty();
            // Drop down the inner column to whatever it stands on.
            int y = w.getY();
            // The drop stops at the first cell that is set and not air, or at an unset one.
            while (y - 1 >= 0) {
                BlockState below = draft.at(ix, y - 1, iz);
                if (below == null || !below.isAir()) break;
                y--;
            }
            // Feet are never on the ground layer.
            if (y < 1) return Optional.empty();
            BlockState floor = draft.at(ix, y - 1, iz);
            // A null floor is allowed; it is an unset ground-layer cell.
            if (floor != null && (floor.isAir() || !fullCollision(floor) && !floor.is(BlockTags.SLABS)
                    && !floor.is(BlockTags.STAIRS))) return Optional.empty();
            int rise = w.getY() - y;
            // The window may be level with the feet, or one or two blocks above them.
            if (rise < 0 || rise > 2) return Optional.empty();
            // Headroom needs a set, empty cell directly above the feet.
            BlockState head = draft.at(ix, y + 1, iz);
            if (head == null || !head.isAir()) return Optional.empty();
            return Optional.of(new BlockPos(ix, y, iz));
        }

        @Nullable
        private BlockPos markSpot(SetBlueprint draft, BlockPos anchor, @Nullable BlockPos effigy) {
            BlockPos best = null;
            // Border cells are skipped, and y + 1 must stay inside for the headroom check. Ties
            // keep the first found.
            for (int y = 1; y + 1 < draft.sizeY(); y++) {
                for (int z = 1; z + 1 < draft.sizeZ(); z++) {
                    for (int x = 1; x + 1 < draft.sizeX(); x++) {
                        BlockState here = draft.at(x, y, z);
                        BlockState head = draft.at(x, y + 1, z);
                        BlockState below = draft.at(x, y - 1, z);
                        if (here == null || !here.isAir() || head == null || !head.isAir()) continue;
                        // Floored by the template, or, on the unset ground layer, by the terrain below.
                        boolean floor = below == null ? y - 1 == 0 : !below.isAir() && fullCollision(below);
                        if (!floor || !enclosed(draft, x, y, z)) continue;
                        BlockPos p = new BlockPos(x, y, z);
                        if (p.equals(effigy)) continue;
                        if (best == null || p.distSqr(anchor) < best.distSqr(anchor)) best = p;
                    }
                }
            }
            return best;
        }

        /** A room has walls on all four horizontal sides and a ceiling. */
        private static boolean enclosed(SetBlueprint draft, int x, int y, int z) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (!solidAlong(draft, x, y, z, d.getStepX(), 0, d.getStepZ())) return false;
            }
            return solidAlong(draft, x, y, z, 0, 1, 0);
        }

        private static boolean solidAlong(SetBlueprint draft, int x, int y, int z, int dx, int dy, int dz) {
            // At most 31 cells are scanned. Running off the blueprint or through 31 empty or unset
            // cells means no wall.
            for (int i = 1; i < 32; i++) {
                int nx = x + dx * i, ny = y + dy * i, nz = z + dz * i;
                if (!draft.inside(nx, ny, nz)) return false; // leaving the blueprint is not a wall
                BlockState s = draft.at(nx, ny, nz);
                if (s != null && !s.isAir()) return true;
            }
            return false;
        }

        /** The side nearest most doors — or, lacking a door, windows; north if there are none. */
        private Direction frontSide(List<BlockPos> doors, List<BlockPos> windows, int bx, int bz) {
            List<BlockPos> votes = doors.isEmpty() ? windows : doors;
            EnumMap<Direction, Integer> count = new EnumMap<>(Direction.class);
            for (BlockPos p : votes) {
                // A position votes for its nearest edge. On a tie north beats south, south beats
                // west, and west beats east. Example: width 10, x 0, z 5 goes to WEST.
                int dw = p.getX(), de = bx - 1 - p.getX(), dn = p.getZ(), ds = bz - 1 - p.getZ();
                int min = Math.min(Math.min(dw, de), Math.min(dn, ds));
                Direction side = min == dn ? Direction.NORTH : min == ds ? Direction.SOUTH
                        : min == dw ? Direction.WEST : Direction.EAST;
                count.merge(side, 1, Integer::sum);
            }
            Direction front = Direction.NORTH;
            int most = 0;
            // EnumMap iterates in declaration order and only a larger count replaces, so tied
            // counts go to north, south, west, east in that order. No votes leaves NORTH.
            for (Map.Entry<Direction, Integer> e : count.entrySet()) {
                if (e.getValue() > most) {
                    most = e.getValue();
                    front = e.getKey();
                }
            }
            return front;
        }

        /** Signs keep their places but trade texts; a lone sign has its lines reversed instead. */
        private Map<Integer, CompoundTag> shuffleSigns(List<Integer> cells, List<CompoundTag> texts) {
            Map<Integer, CompoundTag> out = new LinkedHashMap<>();
            int n = cells.size();
            if (n == 1) {
                // Copied so the reversal does not touch the collected text.
                CompoundTag text = texts.get(0).copy();
                reverseLines(text, "front_text");
                reverseLines(text, "back_text");
                out.put(cells.get(0), text);
                return out;
            }
            if (n > 1) {
                // The shift is 1 to n - 1, so every sign gets another sign's text. Example: n = 3,
                // shift 2 gives sign 0 the text of sign 2.
                int shift = 1 + random.nextInt(n - 1);
                for (int i = 0; i < n; i++) out.put(cells.get(i), texts.get((i + shift) % n));
            }
            return out;
        }

        /** Reverses both the plain and the filtered line lists of one side. */
        private static void reverseLines(CompoundTag text, String side) {
            if (!text.contains(side, Tag.TAG_COMPOUND)) return;
            CompoundTag face = text.getCompound(side);
            for (String key : new String[] {"messages", "filtered_messages"}) {
                if (!face.contains(key, Tag.TAG_LIST)) continue;
                ListTag lines = face.getList(key, Tag.TAG_STRING);
                ListTag reversed = new ListTag();
                for (int i = lines.size() - 1; i >= 0; i--) reversed.add(lines.get(i).copy());
                face.put(key, reversed);
            }
        }

        /**
         * The most common full, prop-safe block of the kept cells, leaving out glass, stairs and
         * slabs; cobblestone if there is none.
         */
        private BlockState mainBlock(boolean[] keep) {
            Map<Block, Integer> counts = new HashMap<>();
            Map<Block, Integer> anyLayer = new HashMap<>();
            for (int i = 0; i < keep.length; i++) {
                if (!keep[i]) continue;
                BlockState d = darken(raw.states[i]);
                // Only full, prop-safe blocks can be the main block; everything that is not
                // prop-safe is later mapped onto it.
                if (!d.is(PROP_SAFE) || d.is(Tags.Blocks.GLASS_BLOCKS) || d.is(Tags.Blocks.GLASS_PANES)
                        || d.is(BlockTags.STAIRS) || d.is(BlockTags.SLABS) || !fullCollision(d)) continue;
                // Blocks above the ground layer win; the ground layer only counts when there are none.
                int y = i / (raw.sx * raw.sz);
                anyLayer.merge(d.getBlock(), 1, Integer::sum);
                if (y > ground) counts.merge(d.getBlock(), 1, Integer::sum);
            }
            // With no qualifying block above the ground layer, the counts from all layers, ground
            // included, are used.
            Map<Block, Integer> pick = counts.isEmpty() ? anyLayer : counts;
            Block best = Blocks.COBBLESTONE;
            int most = 0;
            // Equal counts are settled by the map's iteration order.
            for (Map.Entry<Block, Integer> e : pick.entrySet()) {
                if (e.getValue() > most) {
                    most = e.getValue();
                    best = e.getKey();
                }
            }
            return best.defaultBlockState();
        }

    }

    // --- block classification -----------------------------------------------

    /**
     * Natural ground: {@link #NATURAL_TERRAIN} without logs and liquids, plus ores, grass,
     * dirt, sand, overworld stone and gravel.
     */
    public static boolean isTerrain(BlockState s) {
        // Logs and liquids are taken out of the custom tag so logs go through the tree pass and
        // liquids are ignored.
        return (s.is(NATURAL_TERRAIN) && !s.is(BlockTags.LOGS) && !(s.getBlock() instanceof LiquidBlock))
                || s.is(Tags.Blocks.ORES) || s.is(Blocks.GRASS_BLOCK)
                || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
                || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(Blocks.GRAVEL);
    }

    public static boolean isIgnorable(BlockState s) {
        if (s.isAir() || s.getBlock() instanceof LiquidBlock) return true;
        // Natural leaves are ignored; persistent leaves go on to the checks below.
        if (s.is(BlockTags.LEAVES)) return isNaturalLeaves(s);
        if (s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS) || s.is(BlockTags.CROPS)
                || s.is(BlockTags.REPLACEABLE) || s.is(BlockTags.REPLACEABLE_BY_TREES)
                || s.is(BlockTags.SNOW) || s.is(BlockTags.FIRE) || s.is(BlockTags.CAVE_VINES)
                || s.is(BlockTags.CORALS) || s.is(BlockTags.BEEHIVES)) return true;
        Block b = s.getBlock();
        return b == Blocks.SNOW || b == Blocks.VINE || b == Blocks.SUGAR_CANE
                || b == Blocks.CACTUS || b == Blocks.BAMBOO || b == Blocks.BAMBOO_SAPLING
                || b == Blocks.SWEET_BERRY_BUSH || b == Blocks.BROWN_MUSHROOM
                || b == Blocks.RED_MUSHROOM || b == Blocks.COCOA || b == Blocks.KELP
                || b == Blocks.KELP_PLANT || b == Blocks.SEAGRASS || b == Blocks.TALL_SEAGRASS
                || b == Blocks.LILY_PAD || b == Blocks.POINTED_DRIPSTONE || b == Blocks.BIG_DRIPLEAF
                || b == Blocks.BIG_DRIPLEAF_STEM || b == Blocks.SMALL_DRIPLEAF
                || b == Blocks.GLOW_LICHEN || b == Blocks.MOSS_CARPET
                || b == Blocks.PUMPKIN || b == Blocks.MELON
                || b == Blocks.BROWN_MUSHROOM_BLOCK || b == Blocks.RED_MUSHROOM_BLOCK
                || b == Blocks.MUSHROOM_STEM || b == Blocks.POWDER_SNOW
                || s.canBeReplaced();
    }

    /** Leaves that are not persistent, i.e. not placed by a player. */
    public static boolean isNaturalLeaves(BlockState s) {
        return s.is(BlockTags.LEAVES) && (!s.hasProperty(LeavesBlock.PERSISTENT) || !s.getValue(LeavesBlock.PERSISTENT));
    }

    // --- block mapping -------------------------------------------------------

    /** Logs become their stripped form; wooden planks, stairs and slabs become dark oak. */
    public static BlockState darken(BlockState s) {
        if (s.is(BlockTags.LOGS)) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
            if (id.getPath().startsWith("stripped_")) return s;
            // Example: minecraft:oak_log looks up minecraft:stripped_oak_log and keeps its axis.
            // Without such a block the log is left unchanged.
            Optional<Block> stripped = BuiltInRegistries.BLOCK.getOptional(id.withPath("stripped_" + id.getPath()));
            return stripped.map(b -> copyProperties(s, b.defaultBlockState())).orElse(s);
        }
        if (s.is(BlockTags.PLANKS)) return Blocks.DARK_OAK_PLANKS.defaultBlockState();
        if (s.is(BlockTags.WOODEN_STAIRS)) return copyProperties(s, Blocks.DARK_OAK_STAIRS.defaultBlockState());
        if (s.is(BlockTags.WOODEN_SLABS)) return copyProperties(s, Blocks.DARK_OAK_SLAB.defaultBlockState());
        return s;
    }

    /**
     * What a block that is not prop-safe becomes: stairs and slabs the main block's own
     * stairs and slab where it has them, solid shapes the main block, and the rest air.
     */
    public static BlockState replacement(BlockState d, BlockState main, @Nullable BlockState mainStairs, @Nullable BlockState mainSlab) {
        // Stairs and slabs keep their facing, half and shape on the main block's variant. Without
        // a variant they become the full main block.
        if (d.is(BlockTags.STAIRS)) return mainStairs != null ? dry(copyProperties(d, mainStairs)) : main;
        if (d.is(BlockTags.SLABS)) return mainSlab != null ? dry(copyProperties(d, mainSlab)) : main;
        // Fences, walls, gates, bars and full blocks fill in as the main block.
        if (d.is(BlockTags.FENCES) || d.is(BlockTags.WALLS) || d.is(BlockTags.FENCE_GATES)
                || d.is(Blocks.IRON_BARS) || fullCollision(d)) return main;
        return Blocks.AIR.defaultBlockState();
    }

    /** Whether the block's collision shape is a full cube; false if the shape cannot be computed. */
    public static boolean fullCollision(BlockState s) {
        try {
            // Shapes that need a real level can throw; such blocks count as not full.
            return s.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The block of the same material as {@code main} with the given suffix and type, if the registry has one. */
    @Nullable
    public static BlockState variant(BlockState main, String suffix, Class<? extends Block> type) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(main.getBlock());
        String path = id.getPath();
        List<String> bases = new ArrayList<>();
        // Example: stone_bricks tries stone_brick then stone_bricks, giving stone_brick_stairs;
        // oak_planks tries oak, giving oak_stairs. The variant stays in main's namespace.
        if (path.endsWith("_planks")) bases.add(path.substring(0, path.length() - "_planks".length()));
        if (path.endsWith("bricks")) bases.add(path.substring(0, path.length() - 1));
        bases.add(path);
        for (String base : bases) {
            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id.withPath(base + suffix));
            // The type check skips a block that matches the name but is not a stair or slab.
            if (block.isPresent() && type.isInstance(block.get())) return block.get().defaultBlockState();
        }
        return null;
    }

    /** Clears waterlogging. */
    static BlockState dry(BlockState s) {
        return s.hasProperty(BlockStateProperties.WATERLOGGED)
                ? s.setValue(BlockStateProperties.WATERLOGGED, false) : s;
    }

    /** Copies every property of {@code from} that {@code to} also has. */
    public static BlockState copyProperties(BlockState from, BlockState to) {
        BlockState out = to;
        for (Property<?> p : from.getProperties()) out = copy(from, out, p);
        return out;
    }

    /**
     * The generic helper lets setValue take the value with the property's own type.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> p) {
        return to.hasProperty(p) ? to.setValue(p, from.getValue(p)) : to;
    }
}
