/*
 * Builds a player's finale gallery in the wings dimension. Every position comes from a slot-based
 * origin. Saved Hearth, haunt and death snapshot templates are parsed into block placements and
 * joined with a stone route, hall, stage, door and Trial room into one plan. A scheduled BuildJob
 * places that plan across ticks, then hangs a backdrop painting and reports success to a callback.
 * populate is called separately once the build stands: it seats effigies and queues client cues
 * that replay death tracks, show onlookers and float pet names. trialHouse derives the Trial room
 * from the snapshots and layout alone, and structure calls it to get the room's position, marks
 * and furniture.
 */
package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.block.SpikeMarkBlock;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BuildJob;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsCopy;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyPose;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.net.TrackPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModPaintings;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Builds and populates the finale gallery in the wings: copies of the player's
 * own snapshots, a stone route between them, the seated audience hall and the
 * Trial room.
 */
public final class GalleryBuilder {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private GalleryBuilder() {}

    /** Gallery origin in the wings: fixed z and floor height. */
    public static final int STAGE_Z = 8192;
    /**
     * Together with STAGE_Z this fixes the origin's y and z; only x varies, by slot, in layout().
     */
    public static final int FLOOR_Y = 64;

    /** Tag on everything the audience brought in, so a rebuild can clear it. */
    public static final String AUDIENCE_TAG = "sfo_finale_audience";

    /**
     * populate makes at most ROWS × SEATS = 35 effigies, one per seat.
     */
    public static final int ROWS = 5;
    public static final int SEATS = 7;

    /** Base id for the replayed death tracks. */
    public static final int PHANTOM_BASE = 1593835520;

    /** One block to place, with optional block entity data. */
    public record Placement(BlockPos rel, BlockState state, @Nullable CompoundTag nbt) {}

    /** A snapshot template parsed into placeable pieces. */
    public record Parsed(Vec3i size, List<Placement> blocks) {
        /**
         * Returns the first placement in template order whose state passes the test; structure
         * uses it to pick the door block from the first Hearth snapshot.
         */
        public Optional<Placement> find(Predicate<BlockState> test) {
            return blocks.stream().filter(p -> test.test(p.state())).findFirst();
        }
    }

    /**
     * Every position is a fixed offset from origin. For example, slot 1 gives origin (2048, 64,
     * 8192), so seat(0, 0) = rel(-9, 1, 100) = (2039, 65, 8292).
     */
    public record Layout(BlockPos origin) {

        /**
         * No bounds are checked; callers pass the fixed offsets below.
         */
        public BlockPos rel(int x, int y, int z) { return origin.offset(x, y, z); }

        /** Where the player stands when the gallery appears. */
        public Vec3 arrival() { return Vec3.atBottomCenterOf(rel(0, 1, 0)); }

        // ---- the walk --------------------------------------------------------

        /** The mark on the stage at the end of the hall. */
        public BlockPos stageMark() { return rel(0, 2, 122); }

        /** Lower half of the door beside the hall. */
        public BlockPos doorLower() { return rel(-14, 1, 99); }

        /** Seven seats on each of five rows. */
        public BlockPos seat(int row, int seat) {
            // Seats are 3 blocks apart: seat 0..6 gives x −9..9 and row 0..4 gives z 100..112, so
            // row 4 seat 6 is rel(9, 1, 112). All of them lie on the hall floor, which spans x
            // −11..11 and z 98..128.
            return rel(-9 + 3 * seat, 1, 100 + 3 * row);
        }

        // ---- the stations ----------------------------------------------------

        /** Where the first Hearth snapshot is placed. */
        public BlockPos hearthFirstMin() { return rel(-40, -8, 16); }

        /** Where the haunt snapshot is placed. */
        public BlockPos hauntMin() { return rel(20, -5, 30); }

        /** Where each of the three death snapshots is placed. */
        public BlockPos deathMin(int n) {
            // Any n other than 1 or 2 falls to the third spot, so 0 or 4 would share death 3's
            // position.
            return switch (n) {
                case 1 -> rel(-30, -4, 52);
                case 2 -> rel(18, -4, 64);
                default -> rel(-26, -4, 80);
            };
        }

        /** The spare room the Trial rebuilds the player's own house into. */
        public BlockPos trialMin() { return rel(-12, -8, 188); }

        // ---- bounds ----------------------------------------------------------

        /** The audience hall, used to clear old audience members. */
        public AABB hallBox() {
            // The box spans x −16..16, y 0..8 and z 95..130 relative to the origin, which covers
            // every seat at z 100..112.
            return new AABB(Vec3.atLowerCornerOf(rel(-16, 0, 95)),
                            Vec3.atLowerCornerOf(rel(16, 8, 130)));
        }

        /** Every chunk the build touches. */
        public List<ChunkPos> footprint() {
            // These two corners span x −44..34 and z −4..214 relative to the origin, and the
            // resulting chunk list is what the BuildJob is given.
            return BuildJob.chunksOf(rel(-44, 0, -4), rel(34, 0, 214));
        }
    }

    /** Slot-strided along x; player-independent. */
    public static Layout layout(int slot) {
        // A negative slot is clamped to 0, so it shares slot 0's origin. Slots 0, 1 and 2 sit at x
        // 0, 2048 and 4096, each at y 64 and z 8192.
        return new Layout(new BlockPos(2048 * Math.max(0, slot),
                FLOOR_Y, STAGE_Z));
    }

    // ---------------------------------------------------------------------
    // ---- the Trial of Hands's room ------------------------------------------

    /**
     * The Trial room: the player's own house copied from the newest available
     * Hearth snapshot, or a bare stone room with stand-in bed, furnace and chest
     * when no snapshot exists.
     */
    public record TrialHouse(BlockPos min, Vec3i size, Optional<HearthSnapshots.Snapshot> snapshot,
                             Vec3 spawn, List<BlockPos> marks,
                             Optional<BlockPos> bed, Optional<BlockPos> furnace,
                             Optional<BlockPos> container, Optional<BlockPos> door) {

        /**
         * Maps a Trial room position back to the real position by the same offset from min. For
         * example, a trialPos at min + (2, 1, 3) gives the snapshot origin + (2, 1, 3). The result
         * is empty when the room has no snapshot.
         */
        public Optional<BlockPos> realOf(BlockPos trialPos) {
            return snapshot.map(s -> s.origin().offset(
                    trialPos.getX() - min.getX(), trialPos.getY() - min.getY(), trialPos.getZ() - min.getZ()));
        }

        /**
         * Inclusive box from min to min + size, widened by 1 block in x and z and by 2 blocks in
         * y. With min (0, 0, 0) and size (9, 6, 9), it accepts x −1..10, y −2..8 and z −1..10.
         */
        public boolean contains(Vec3 pos) {
            return pos.x >= min.getX() - 1 && pos.z >= min.getZ() - 1 && pos.y >= min.getY() - 2
                    && pos.x <= min.getX() + size.getX() + 1
                    && pos.z <= min.getZ() + size.getZ() + 1
                    && pos.y <= min.getY() + size.getY() + 2;
        }
    }

    /** The snapshot the Trial room is built from — empty when none exists. */
    public static Optional<HearthSnapshots.Snapshot> trialSnapshot(MinecraftServer server, UUID player) {
        HearthSnapshots snaps = HearthSnapshots.get(server, player);
        // The first present snapshot wins, in the order hearth_50, hearth_25, hearth_first.
        return snaps.snapshot("hearth_50").or(() -> snaps.snapshot("hearth_25")).or(() -> snaps.snapshot("hearth_first"));
    }

    /** The trial room, deterministic and side-effect free. */
    public static TrialHouse trialHouse(MinecraftServer server, UUID player, Layout layout) {
        // The result depends only on the stored snapshots and the layout, so repeated calls give
        // the same room.
        Optional<HearthSnapshots.Snapshot> snap = trialSnapshot(server, player);
        // The fallback room has min rel(−4, 0, 196) rather than trialMin() and is 9×6×9, so it
        // spans x −4..4 and z 196..204. Its spawn, marks, bed head at z 203, furnace and chest all
        // lie inside it.
        if (snap.isEmpty()) {
            // No snapshot: a bare spare room with fixed marks and stand-in
            // bed, furnace and chest positions, but no door.
            BlockPos min = layout.rel(-4, 0, 196);
            Vec3 spawn = Vec3.atBottomCenterOf(layout.rel(0, 1, 202));
            // These marks run from z 197 toward the spawn at z 202 at floor height 1; the trace is
            // shown on marksBetween.
            List<BlockPos> marks = marksBetween(layout.rel(0, 1, 197), layout.rel(0, 1, 202));
            return new TrialHouse(min, new Vec3i(9, 6, 9), Optional.empty(), spawn, marks,
                    Optional.of(layout.rel(-3, 1, 203)), Optional.of(layout.rel(3, 1, 203)),
                    Optional.of(layout.rel(3, 1, 197)), Optional.empty());
        }

        Parsed parsed = parse(snap.get().template());
        BlockPos min = layout.trialMin();
        // A zero size means the template had no three-element size list, so the default Hearth
        // size is used instead.
        Vec3i size = parsed.size().equals(Vec3i.ZERO) ? HearthSnapshots.HEARTH_SIZE : parsed.size();

        // Collect solid and occupied cells, and the first bed head, furnace,
        // container and lower door half.
        Set<BlockPos> solid = new HashSet<>();
        // occupied holds every placed non-air cell. solid holds the cells that can be stood on,
        // which feed the floor test below.
        Set<BlockPos> occupied = new HashSet<>();
        Optional<BlockPos> bed = Optional.empty();
        Optional<BlockPos> furnace = Optional.empty();
        Optional<BlockPos> container = Optional.empty();
        Optional<BlockPos> door = Optional.empty();
        for (Placement p : parsed.blocks()) {
            // Template-relative position shifted into the Trial room.
            BlockPos world = min.offset(p.rel());
            occupied.add(world);
            // The collision shape is tested against an empty getter at the origin, so the state
            // alone decides. Slabs and stairs count as floor even though they are not full blocks.
            if (p.state().isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                    || p.state().getBlock() instanceof SlabBlock || p.state().getBlock() instanceof StairBlock) {
                solid.add(world);
            }
            // Because this is an else-if chain, each block fills at most one slot, and the first
            // match in template order wins for each kind. Only the bed's HEAD half is recorded.
            if (bed.isEmpty() && p.state().getBlock() instanceof BedBlock && p.state().getValue(BedBlock.PART) == BedPart.HEAD) {
                bed = Optional.of(world);
            } else if (furnace.isEmpty() && p.state().getBlock() instanceof AbstractFurnaceBlock) {
                furnace = Optional.of(world);
            } else if (container.isEmpty() && (p.state().getBlock() instanceof ChestBlock || p.state().getBlock() instanceof BarrelBlock)) {
                container = Optional.of(world);
            } else if (door.isEmpty() && p.state().getBlock() instanceof DoorBlock && p.state().getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                door = Optional.of(world);
            }
        }
        // Integer halves of the size; for example, a size of (9, 6, 9) puts the centre at min +
        // (4, 3, 4).
        BlockPos centre = min.offset(size.getX() / 2, size.getY() / 2, size.getZ() / 2);
        List<BlockPos> standable = new ArrayList<>();
        // The scan skips the outer layer: x and z run 1..size−2, and y runs 1..size−3 so that
        // pos.above() stays below the top layer. For a 9×6×9 room that is x and z 1..7 and y 1..3.
        for (BlockPos pos : BlockPos.betweenClosed(min.offset(1, 1, 1),
                min.offset(size.getX() - 2, size.getY() - 3, size.getZ() - 2))) {
            // A cell is standable when it and the cell above are empty, the cell below is solid,
            // and its height is within 3 of the centre.
            if (!occupied.contains(pos) && !occupied.contains(pos.above())
                    && solid.contains(pos.below()) && Math.abs(pos.getY() - centre.getY()) <= 3) {
                standable.add(pos.immutable());
            }
        }
        // The spawn is the standable cell nearest the centre. If there are none, the centre itself
        // is used, even if it is blocked.
        BlockPos spawnPos = standable.stream().min(Comparator.comparingDouble(p -> p.distSqr(centre))).orElse(centre);
        // The farthest standable cell within 12 blocks of the spawn and at
        // most one block above or below it.
        BlockPos far = standable.stream().filter(p -> Math.abs(p.getY() - spawnPos.getY()) <= 1 && p.distSqr(spawnPos) <= 144.0)
                .max(Comparator.comparingDouble(p -> p.distSqr(spawnPos))).orElse(spawnPos.offset(4, 0, 0));

        // Marks along the line from there to the spawn, snapped to standable floor.
        List<BlockPos> marks = new ArrayList<>();
        // There are six marks: far first, then five steps toward the spawn. The spawn cell itself
        // (t = 1) is never added.
        marks.add(far);
        for (int step = 1; step <= 5; step++) {
            // t takes the values 1/6, 2/6 … 5/6.
            double t = step / 6.0;
            Vec3 at = Vec3.atCenterOf(far).lerp(Vec3.atCenterOf(spawnPos), t);
            // x and z come from the interpolation between block centres, while y stays at far's
            // level. For example, with far at x 0 and spawn at x 6, step 3 gives x 3.5, so the
            // wanted cell is x 3.
            BlockPos wanted = BlockPos.containing(at.x, far.getY(), at.z);
            // The mark snaps to the nearest standable cell, or stays at the raw position when
            // there are none. Two steps can snap to the same cell, so marks may repeat.
            BlockPos best = standable.stream().min(Comparator.comparingDouble(p -> p.distSqr(wanted))).orElse(wanted);
            marks.add(best);
        }
        return new TrialHouse(min, size, snap, Vec3.atBottomCenterOf(spawnPos), marks, bed, furnace, container, door);
    }

    /**
     * Uses the same interpolation as trialHouse but without snapping, and keeps far's y. For far z
     * 197 and near z 202, the centres run from 197.5 to 202.5, which gives z 197, 198, 199, 200,
     * 200, 201, with 200 appearing twice.
     */
    private static List<BlockPos> marksBetween(BlockPos far, BlockPos near) {
        List<BlockPos> marks = new ArrayList<>();
        marks.add(far);
        for (int step = 1; step <= 5; step++) {
            double t = step / 6.0;
            marks.add(BlockPos.containing(Vec3.atCenterOf(far).lerp(Vec3.atCenterOf(near), t)).atY(far.getY()));
        }
        return marks;
    }

    // ---------------------------------------------------------------------
    // ---- parsing -------------------------------------------------------------

    public static Parsed parse(CompoundTag template) {
        // Resolves the block names in the palette entries.
        HolderGetter<Block> blocks = BuiltInRegistries.BLOCK.asLookup();
        ListTag size = template.getList("size", Tag.TAG_INT);
        // A missing size, or one without exactly three ints, becomes ZERO, which trialHouse treats
        // as unknown.
        Vec3i dims = size.size() == 3 ? new Vec3i(size.getInt(0), size.getInt(1), size.getInt(2)) : Vec3i.ZERO;
        // When a "palettes" list exists, only its first palette is used; otherwise the single
        // "palette" list is read.
        ListTag paletteTag = template.contains("palettes", Tag.TAG_LIST)
                ? template.getList("palettes", Tag.TAG_LIST).getList(0) : template.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            // A state's index in this list is the number that block entries refer to through
            // "state".
            palette.add(NbtUtils.readBlockState(blocks, paletteTag.getCompound(i)));
        }
        List<Placement> out = new ArrayList<>();
        ListTag list = template.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int index = entry.getInt("state");
            // Entries whose index is out of range are dropped without notice.
            if (index < 0 || index >= palette.size()) continue;
            BlockState state = palette.get(index);
            // Air and structure void are skipped, so they never count as occupied and are never
            // placed.
            if (state.isAir() || state.is(net.minecraft.world.level.block.Blocks.STRUCTURE_VOID)) continue;
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            // Entries without a three-int position are dropped.
            if (pos.size() == 3) {
                out.add(new Placement(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                        state, entry.contains("nbt", Tag.TAG_COMPOUND) ? entry.getCompound("nbt") : null));
            }
        }
        return new Parsed(dims, out);
    }

    // ---------------------------------------------------------------------
    // ---- the build -----------------------------------------------------------

    /** Queues the gallery build, then calls {@code onDone} with whether it succeeded. */
    public static void start(ServerPlayer player, int slot, Consumer<Boolean> onDone) {
        // The plan is built now, on the calling thread, and the job below only places it.
        MinecraftServer server = player.server;
        UUID owner = player.getUUID();
        Layout layout = layout(slot);

        List<Placement> plan = new ArrayList<>();
        // If structure throws, addAll never runs and the plan stays empty, but the job is still
        // queued.
        try {
            plan.addAll(structure(player, layout));
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error("[SFO] Gallery plan failed for {}",
                    player.getGameProfile().getName(), e);
        }

        // The name is unique per player and slot. Cancelling first means a restart replaces any
        // earlier build for the same slot instead of running beside it.
        String name = "finale.gallery:" + owner + ":" + slot;
        ServerScheduler.cancelJobs(server, name);
        ServerScheduler.queue(new BuildJob(name, ModDimensions.THE_WINGS, layout.footprint(),
                BlockEditBudget.Channel.WINGS) {

            // next survives between calls to place, so each call resumes where the last one
            // stopped.
            private int next;

            @Override
            protected int maxWaitTicks() { return 20 * 120; }

            @Override
            protected boolean place(ServerLevel level) {
                // Placements go in plan order. When placeBlock returns false, next is not
                // advanced, so the same placement is tried again on the next call.
                while (next < plan.size()) {
                    Placement p = plan.get(next);
                    // The state returned by WingsCopy.inert is the one that is both placed and
                    // checked.
                    BlockState state = WingsCopy.inert(p.state());
                    if (!placeBlock(level, p.rel(), state)) return false;
                    // Block entities that are unsafe in the wings are cleared again.
                    if (state.hasBlockEntity() && WingsCopy.unsafeAt(level, p.rel())) {
                        // A block whose entity is unsafe at this spot is replaced by air.
                        if (!placeBlock(level, p.rel(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState())) return false;
                    } else if (p.nbt() != null) {
                        BlockEntity be = level.getBlockEntity(p.rel());
                        if (be != null) {
                            // The stored tag is copied so the plan's data stays unchanged for
                            // retries. x, y and z are overwritten with the target position.
                            CompoundTag tag = p.nbt().copy();
                            tag.putInt("x", p.rel().getX());
                            tag.putInt("y", p.rel().getY());
                            tag.putInt("z", p.rel().getZ());
                            try {
                                // If loading throws, the error is only logged at debug level, and
                                // the block stays placed without its data.
                                be.loadWithComponents(tag, level.registryAccess());
                                be.setChanged();
                            } catch (RuntimeException e) {
                                MiraLia.LOGGER.debug("[SFO] Gallery block entity data skipped", e);
                            }
                        }
                    }
                    // next advances only after the whole placement, including its entity data, is
                    // done.
                    next++;
                }
                return true;
            }

            @Override
            protected void onComplete(ServerLevel level) {
                // The backdrop is hung only after every block is placed, because its survives()
                // check needs the stage wall behind it.
                hangBackdrop(level, layout);
                onDone.accept(true);
            }

            @Override
            protected void onFailed(ServerLevel level, String reason) {
                MiraLia.LOGGER.warn("[SFO] Gallery build for {} failed: {}", owner, reason);
                // The callback gets false here, and true only from onComplete.
                onDone.accept(false);
            }
        });
    }

    /**
     * The full placement plan: snapshot copies that exist, the stone route and
     * hall, the door, and the Trial room with its marks.
     */
    static List<Placement> structure(ServerPlayer player, Layout layout) {
        // Order matters: snapshot copies come first, then the route, hall, stage and door, then
        // the Trial room, then its marks. The job places entries in this order, so a later entry
        // at the same cell is placed after an earlier one.
        List<Placement> out = new ArrayList<>();
        HearthSnapshots snaps = HearthSnapshots.get(player.server, player.getUUID());
        BlockState stone = ModBlocks.PALE_STONE.get().defaultBlockState();
        BlockState mark = ModBlocks.SPIKE_MARK.get().defaultBlockState();

        // Each snapshot is parsed on its own, and a missing one is skipped.
        snaps.snapshot("hearth_first").ifPresent(s -> addTemplate(out, parse(s.template()), layout.hearthFirstMin()));
        snaps.snapshot("haunt_top").ifPresent(s -> addTemplate(out, parse(s.template()), layout.hauntMin()));
        for (int n = 1; n <= 3; n++) {
            // A copy of n that the lambda can capture.
            int index = n;
            snaps.snapshot("death_" + n).ifPresent(s -> addTemplate(out, parse(s.template()), layout.deathMin(index)));
        }

        // ---- the arrival pad and the path, with a mark every 8 blocks ------
        for (int x = -2; x <= 2; x++) {
            // A 5×5 pad at y 0 sits under the arrival point rel(0, 1, 0).
            for (int z = -2; z <= 2; z++) out.add(new Placement(layout.rel(x, 0, z), stone, null));
        }
        // A 3-wide path runs z 3..97, joining the pad, which ends at z 2, to the hall floor, which
        // starts at z 98.
        for (int z = 3; z <= 97; z++) {
            for (int x = -1; x <= 1; x++) out.add(new Placement(layout.rel(x, 0, z), stone, null));
            // Marks go wherever z is a multiple of 8, so z 8, 16 … 96 gives 12 marks on the path.
            if (z % 8 == 0) out.add(new Placement(layout.rel(0, 1, z), mark.setValue(SpikeMarkBlock.FACING, Direction.SOUTH), null));
        }

        // ---- the hall floor ------------------------------------------------
        for (int x = -11; x <= 11; x++) {
            // The hall floor is 23 × 31 blocks at y 0.
            for (int z = 98; z <= 128; z++) out.add(new Placement(layout.rel(x, 0, z), stone, null));
        }

        // ---- the stage and its back wall -----------------------------------
        for (int x = -4; x <= 4; x++) {
            // The stage is raised one block over x −4..4 and z 119..125, and the back wall stands
            // at z 126 from y 2 to 6. stageMark at rel(0, 2, 122) sits on top of it.
            for (int z = 119; z <= 125; z++) out.add(new Placement(layout.rel(x, 1, z), stone, null));
            for (int y = 2; y <= 6; y++) out.add(new Placement(layout.rel(x, y, 126), stone, null));
        }
        out.add(new Placement(layout.stageMark(), mark.setValue(SpikeMarkBlock.FACING, Direction.NORTH), null));

        // Door base: a 5×5 stone slab under the door, then its frame.
        BlockPos door = layout.doorLower();
        // The 5×5 base lies one block below the door's lower half.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) out.add(new Placement(door.offset(x, -1, z), stone, null));
        }
        // Posts stand on either side for y 0..2, and the lintel at y 2 caps the two-block door.
        for (int y = 0; y <= 2; y++) {
            out.add(new Placement(door.offset(-1, y, 0), stone, null));
            out.add(new Placement(door.offset(1, y, 0), stone, null));
        }
        out.add(new Placement(door.offset(0, 2, 0), stone, null));
        // The door type comes from the first door in the hearth_first template, which is parsed
        // again here, with oak used when there is none.
        Block doorBlock = snaps.snapshot("hearth_first")
                .flatMap(s -> parse(s.template()).find(st -> st.getBlock() instanceof DoorBlock))
                .map(p -> p.state().getBlock()).orElse(net.minecraft.world.level.block.Blocks.OAK_DOOR);
        // Closed and facing south. The upper half below copies every property except HALF.
        BlockState lower = doorBlock.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, false);
        out.add(new Placement(door, lower, null));
        out.add(new Placement(door.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), null));

        // ---- the Trial room ------------------------------------------------
        TrialHouse house = trialHouse(player.server, player.getUUID(), layout);
        // With a snapshot, the copy goes at house.min(), which is trialMin().
        if (house.snapshot().isPresent()) {
            addTemplate(out, parse(house.snapshot().get().template()), house.min());
        } else {
            // The spare room shell, poured clean
            BlockPos min = house.min();
            // A hollow 9×6×9 shell: the floor is y 0, the ceiling is y 5, and the walls are at x
            // or z 0 and 8. Interior cells get no placement, and no door is added.
            for (int x = 0; x < 9; x++) {
                for (int z = 0; z < 9; z++) {
                    for (int y = 0; y < 6; y++) {
                        boolean shell = y == 0 || y == 5 || x == 0 || x == 8 || z == 0 || z == 8;
                        if (shell) out.add(new Placement(min.offset(x, y, z), stone, null));
                    }
                }
            }
            // Stand-in bed, furnace and chest
            house.bed().ifPresent(head -> {
                // The bed faces south, so the foot goes one block north of the head at
                // head.north().
                BlockState headState = Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.HEAD);
                out.add(new Placement(head.north(), headState.setValue(BedBlock.PART, BedPart.FOOT), null));
                out.add(new Placement(head, headState, null));
            });
            house.furnace().ifPresent(f -> out.add(new Placement(f, net.minecraft.world.level.block.Blocks.FURNACE.defaultBlockState(), null)));
            house.container().ifPresent(c -> out.add(new Placement(c, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState(), null)));
        }
        // The six marks of the Trial's path.
        for (BlockPos m : house.marks()) {
            // The marks keep the block's default facing, unlike the path marks.
            out.add(new Placement(m, mark, null));
        }

        return out;
    }

    /** Appends a parsed snapshot's pieces, offset to {@code min}. */
    private static void addTemplate(List<Placement> out, Parsed parsed, BlockPos min) {
        for (Placement p : parsed.blocks()) {
            // Each relative position is offset by min. The nbt is passed on as is and only copied
            // at placement.
            out.add(new Placement(min.offset(p.rel()), p.state(), p.nbt()));
        }
    }

    /** Hangs the backdrop painting on the stage wall; failure only costs the painting. */
    private static void hangBackdrop(ServerLevel level, Layout layout) {
        // Any runtime failure here is only logged, and the build still counts as done.
        try {
            Optional<Holder.Reference<PaintingVariant>> variant = level.registryAccess()
                    .registryOrThrow(Registries.PAINTING_VARIANT).getHolder(ModPaintings.BACKDROP);
            // If the backdrop variant is not in the registry, no painting is made.
            if (variant.isEmpty()) return;
            // Hung at rel(0, 4, 125), facing north, in front of the back wall at z 126.
            Painting painting = new Painting(level, layout.rel(0, 4, 125), Direction.NORTH, variant.get());
            // The painting is added only if its spot is valid, and it carries the audience tag
            // like the effigies.
            if (painting.survives()) {
                PropTracker.tagPainting(painting);
                painting.addTag(AUDIENCE_TAG);
                level.addFreshEntity(painting);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] backdrop not hung", e);
        }
    }

    // ---------------------------------------------------------------------
    // ---- populate: called after the structure stands --------------------------

    /**
     * Seats the audience effigies, wearing the player's most-built wearable
     * blocks, and sends the client cues. Returns the spawned audience.
     */
    public static List<EffigyEntity> populate(ServerPlayer player, ServerLevel wings, Layout layout) {
        // Clear any audience left from an earlier build.
        for (EffigyEntity old : wings.getEntitiesOfClass(EffigyEntity.class, layout.hallBox(),
                e -> e.getTags().contains(AUDIENCE_TAG))) {
            // Only tagged effigies inside hallBox are removed; anything outside the box stays.
            old.discard();
        }

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Takes the top 20 built block ids, keeps the wearable ones, and uses at most five.
        List<ResourceLocation> palette = ledger.works().topBuilding(20).stream()
                .filter(EffigyEntity::isWearable).limit(5).toList();

        List<EffigyEntity> audience = new ArrayList<>();
        for (int row = 0; row < ROWS; row++) {
            // Rows cycle through the palette; for example, with 3 ids the rows get ids 0, 1, 2, 0,
            // 1. An empty palette gives every effigy a null block id.
            ResourceLocation block = palette.isEmpty() ? null : palette.get(row % palette.size());
            for (int seat = 0; seat < SEATS; seat++) {
                EffigyEntity effigy = ModEntities.EFFIGY.get().create(wings);
                // If creation fails, that seat is simply left empty.
                if (effigy == null) continue;
                BlockPos at = layout.seat(row, seat);
                // Centred on the block, with yaw 0 on both body and head.
                effigy.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0f, 0.0f);
                effigy.setYHeadRot(0.0f);
                effigy.setBlockId(block);
                effigy.setEffigyPose(EffigyPose.SEATED);
                effigy.setOwner(player.getUUID());
                effigy.setTransient(true);
                effigy.addTag(AUDIENCE_TAG);
                // Only effigies the level actually accepted are returned.
                if (wings.addFreshEntity(effigy)) audience.add(effigy);
            }
        }

        // Cues are sent even when no effigy was spawned.
        sendCues(player, layout);
        return audience;
    }

    /** Death track loops, watchers along the walk, and pet names. */
    private static void sendCues(ServerPlayer player, Layout layout) {
        MinecraftServer server = player.server;
        HearthSnapshots snaps = HearthSnapshots.get(server, player.getUUID());
        Ledger ledger = player.getData(ModAttachments.LEDGER);

        // Replay each recorded death track inside its death snapshot copy.
        int phantom = PHANTOM_BASE + (player.getUUID().hashCode() & 0xFF) * 16;
        // The loop follows the three death snapshots, matching deathMin(1..3).
        for (int n = 1; n <= 3; n++) {
            Optional<HearthSnapshots.Snapshot> snap = snaps.snapshot("death_" + n);
            if (snap.isEmpty()) continue;
            // Finds the first ledger ending that falls inside this snapshot's area, using the
            // death snapshot size.
            Optional<Ledger.Ending> ending = endingIn(ledger, snap.get(), HearthSnapshots.DEATH_SIZE);
            // Snapshots with no matching ending, or one with an empty track, send nothing.
            if (ending.isEmpty() || ending.get().track().isEmpty()) continue;
            BlockPos min = layout.deathMin(n);
            Ledger.Ending e = ending.get();
            // World position mapped into the gallery copy, relative to the snapshot origin.
            Vec3 galleryOrigin = new Vec3(
                    min.getX() + (e.originX() - snap.get().origin().getX()),
                    min.getY() + (e.originY() - snap.get().origin().getY()),
                    min.getZ() + (e.originZ() - snap.get().origin().getZ()));
            // Ledger track points are copied one for one into the payload's point type.
            List<TrackPayload.TrackPoint> points = new ArrayList<>();
            for (Ledger.TrackPoint p : e.track()) {
                points.add(TrackPayload.TrackPoint.of(p.dx(), p.dy(), p.dz(), p.yaw(), p.pitch(), p.flags()));
            }
            // id = PHANTOM_BASE + (hash & 0xFF) × 16 + n, so a player's three tracks get
            // consecutive ids inside one of 256 blocks of 16. Players whose hashes share a low
            // byte share ids.
            int id = phantom + n;
            PayloadSender.send(player, new TrackPayload(id, TrackPayload.Kind.GALLERY_LOOP, galleryOrigin, points));
            // The remnant cue uses the same id and origin as the track.
            CueSender.queue(player, Cue.remnant(id, galleryOrigin));
        }

        // Watchers on both sides of the walk, facing outward.
        int[][] watchers = {{-56, 20}, {58, 34}, {-60, 64}, {54, 78}, {-50, 104}, {52, 112}};
        // Six watchers sit at fixed offsets, with odd entries on the negative-x side.
        for (int[] w : watchers) {
            Vec3 feet = Vec3.atBottomCenterOf(layout.rel(w[0], 1, w[1]));
            // An x below zero gives yaw −90, and any other x gives 90. The duration passed is 30 ×
            // 60 = 1800.
            float yaw = w[0] < 0 ? -90.0f : 90.0f;
            CueSender.queue(player, Cue.onlooker(feet, yaw, OnlookerForm.TALL,
                    Cue.OnlookerPose.IDLE, false, 30 * 60));
        }

        // Names of up to six named beloved pets along the walk.
        int i = 0;
        for (Ledger.Pet pet : ledger.beloved()) {
            // Blank names are skipped. Once six are placed, every remaining pet is skipped,
            // although the loop still visits it.
            if (pet.name().isBlank() || i >= 6) continue;
            // Names alternate between x −9 and −12 while z grows by 4 each time: i = 0 is at (−9,
            // 2, 22), i = 1 at (−12, 2, 26), and so on up to i = 5 at (−12, 2, 42). Each is raised
            // 0.6 blocks.
            Vec3 at = Vec3.atBottomCenterOf(layout.rel(-9 - (i % 2) * 3, 2, 22 + i * 4)).add(0, 0.6, 0);
            // The duration passed is 20 × 60 × 30 = 36000.
            CueSender.queue(player, Cue.floatingName(at, pet.name(), 20 * 60 * 30));
            i++;
        }
    }

    /** The first recorded ending that falls inside a snapshot's footprint, if any. */
    private static Optional<Ledger.Ending> endingIn(Ledger ledger, HearthSnapshots.Snapshot snap, Vec3i size) {
        // The snapshot origin is the lower corner of its area.
        BlockPos min = snap.origin();
        for (Ledger.Ending e : ledger.endings()) {
            BlockPos p = e.pos().pos();
            // Endings in a different dimension from the snapshot are skipped.
            if (e.pos().dimension() != snap.dimension()) continue;
            // x and z are half-open within the size, while y gets 2 blocks of margin on each side.
            // For example, origin y 60 with size y 10 accepts y 58..71.
            if (p.getX() >= min.getX() && p.getZ() >= min.getZ()
                    && p.getX() < min.getX() + size.getX() && p.getZ() < min.getZ() + size.getZ()
                    && p.getY() >= min.getY() - 2 && p.getY() < min.getY() + size.getY() + 2) {
                // The first matching ending in ledger order wins.
                return Optional.of(e);
            }
        }
        return Optional.empty();
    }
}
