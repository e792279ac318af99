/*
 * Describes a scene as a sparse, insertion-ordered map of non-air block states with optional
 * block-entity data, plus a spawn pose and optional markers that callers read back through
 * Optional getters. The package-private put and setter methods build it, and clampToPlot trims the
 * blocks to the plot's area. The queries solid, open, standable and findStand judge footing only
 * against the stored blocks and treat any absent position as air.
 */
package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.net.TrackPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class DreamPlan {

    public record NameStand(Vec3 pos, float yaw, String name) {}
    public record Sleeper(Vec3 pos, float yaw) {}
    public record Watcher(Vec3 feet, float yaw) {}

    public record Remnant(Vec3 origin, List<TrackPayload.TrackPoint> points) {}
    /**
     * along is the signed horizontal distance from the lower block's bottom centre in the outward
     * direction, and across is the unsigned sideways distance. Example: with outward EAST, a point
     * 2 east and 0.3 south of the centre gives along 2 and across 0.3, since EAST's clockwise side
     * is SOUTH.
     */
    public record DoorExit(BlockPos lower, Direction outward, double halfWidth, boolean eitherWay) {
        public Vec3 centre() { return Vec3.atBottomCenterOf(lower); }

        public double along(Vec3 pos) {
            Vec3 d = pos.subtract(centre());
            return d.x * outward.getStepX() + d.z * outward.getStepZ();
        }

        public double across(Vec3 pos) {
            Vec3 d = pos.subtract(centre());
            Direction side = outward.getClockWise();
            return Math.abs(d.x * side.getStepX() + d.z * side.getStepZ());
        }
    }

    private final DreamType type;
    private final int plotIndex;
    private final BlockPos centre;

    /**
     * Holds no air, because put removes the entry instead, so absence and air mean the same.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final Map<BlockPos, CompoundTag> blockEntities = new LinkedHashMap<>();

    /**
     * Holds both halves of each locked door, since lockDoor adds the lower block and the one above
     * it.
     */
    private final Set<BlockPos> lockedDoors = new HashSet<>();

    private final List<NameStand> stands = new ArrayList<>();

    private Vec3 spawn;
    private float spawnYaw;

    private float spawnPitch;
    @Nullable private Vec3 touchSpot;
    private double touchRadius;
    @Nullable private DoorExit doorExit;
    @Nullable private BlockPos foreignBlock;
    @Nullable private Watcher watcher;
    @Nullable private Sleeper sleeper;
    @Nullable private Remnant remnant;
    @Nullable private Holder<SoundEvent> roomTone;
    private boolean silent;
    @Nullable private GlobalPos realDoor;
    @Nullable private GlobalPos realBed;
    @Nullable private Component placeName;

    /**
     * The spawn starts at the bottom centre of the centre block, with yaw and pitch 0, until a
     * setter changes it.
     */
    DreamPlan(DreamType type, int plotIndex, BlockPos centre) {
        this.type = type;
        this.plotIndex = plotIndex;
        this.centre = centre.immutable();
        this.spawn = Vec3.atBottomCenterOf(centre);
    }

    /**
     * The state passes through WingsCopy.inert before storing, so the air check here and the check
     * in the three-argument put both see the converted state; air clears both the block and any
     * block-entity data at that position.
     */
    void put(BlockPos pos, BlockState state) {
        BlockPos p = pos.immutable();
        state = WingsCopy.inert(state);
        if (state.isAir()) {
            blocks.remove(p);
            blockEntities.remove(p);
        } else {
            blocks.put(p, state);
        }
    }

    /**
     * Block-entity data is kept only when it is given and the converted state has a block entity;
     * otherwise any earlier data at the position is removed.
     */
    void put(BlockPos pos, BlockState state, @Nullable CompoundTag blockEntity) {
        put(pos, state);
        if (blockEntity != null && WingsCopy.inert(state).hasBlockEntity()) {
            blockEntities.put(pos.immutable(), blockEntity);
        } else {
            blockEntities.remove(pos.immutable());
        }
    }

    /**
     * Since air is never stored, an air position counts as empty and will be overwritten.
     */
    void putIfEmpty(BlockPos pos, BlockState state) {
        if (!blocks.containsKey(pos)) put(pos, state);
    }

    public BlockState get(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public Map<BlockPos, BlockState> blocks() { return blocks; }
    public Map<BlockPos, CompoundTag> blockEntities() { return blockEntities; }

    public boolean solid(BlockPos pos) {
        BlockState state = get(pos);
        return state.blocksMotion() && !state.liquid();
    }

    public boolean open(BlockPos pos) {
        BlockState state = get(pos);
        return !state.blocksMotion() && state.getFluidState().isEmpty() && !state.is(Blocks.FIRE);
    }

    /**
     * Needs a solid block under the feet and open space at both feet and head height.
     */
    public boolean standable(BlockPos feet) {
        return solid(feet.below()) && open(feet) && open(feet.above());
    }

    /**
     * Scans a box 9 blocks tall and 2*ceil(max)+1 wide around near for standable spots whose
     * horizontal distance lies in [min, max]. Each spot scores its gap from the mid-distance plus
     * half its vertical offset. A spot within 0.75 of the best score so far joins the pool, and
     * one beating that best by more than 0.75 empties the pool first. Example: with min 3 and max
     * 5, a level spot at distance 4 scores 0 and a spot at distance 3 one block up scores 1.5, so
     * the latter is left out.
     */
    public Optional<BlockPos> findStand(BlockPos near, double min, double max, RandomSource random) {
        List<BlockPos> found = new ArrayList<>();
        int r = Mth.ceil(max);
        double mid = (min + max) / 2.0;
        double best = Double.MAX_VALUE;
        for (int dy = -4; dy <= 4; dy++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < min || d > max) continue;
            BlockPos p = near.offset(dx, dy, dz);
            if (!standable(p)) continue;
            double score = Math.abs(d - mid) + Math.abs(dy) * 0.5;
            if (score < best - 0.75) { found.clear(); best = score; }
            if (score <= best + 0.75) found.add(p);
        }
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(random.nextInt(found.size())));
    }

    /**
     * The stored blocks' bounds padded by 2 on each side, with Y clamped to 0..255; with no blocks
     * it is the 5x5x5 box centred on centre.
     */
    public BoundingBox box() {
        if (blocks.isEmpty()) return new BoundingBox(centre).inflatedBy(2);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : blocks.keySet()) {
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
        }
        return new BoundingBox(minX - 2, Math.max(0, minY - 2), minZ - 2, maxX + 2,
                Math.min(255, maxY + 2), maxZ + 2);
    }

    /**
     * Block entities are pruned after the blocks, so any whose block fell outside the plot are
     * removed too.
     */
    void clampToPlot() {
        BoundingBox area = WingsPlots.area(plotIndex);
        blocks.keySet().removeIf(p -> !area.isInside(p));
        blockEntities.keySet().removeIf(p -> !blocks.containsKey(p));
    }

    public DreamType type() { return type; }
    public int plotIndex() { return plotIndex; }
    public BlockPos centre() { return centre; }

    public Vec3 spawn() { return spawn; }
    public float spawnYaw() { return spawnYaw; }

    public float spawnPitch() { return spawnPitch; }
    void setSpawn(BlockPos feet, float yaw, float pitch) {
        this.spawn = Vec3.atBottomCenterOf(feet); this.spawnYaw = yaw; this.spawnPitch = pitch;
    }

    void setSpawnFacing(BlockPos feet, Vec3 target) {
        Vec3 from = Vec3.atBottomCenterOf(feet);
        setSpawn(feet, yawTo(from, target), 0f);
    }

    public Optional<Vec3> touchSpot() { return Optional.ofNullable(touchSpot); }
    public double touchRadius() { return touchRadius; }
    void setTouch(Vec3 spot, double radius) { this.touchSpot = spot; this.touchRadius = radius; }

    public Optional<DoorExit> doorExit() { return Optional.ofNullable(doorExit); }
    void setDoorExit(DoorExit exit) { this.doorExit = exit; }

    public Optional<BlockPos> foreignBlock() { return Optional.ofNullable(foreignBlock); }
    void setForeignBlock(BlockPos pos) { this.foreignBlock = pos.immutable(); }

    public Set<BlockPos> lockedDoors() { return lockedDoors; }
    void lockDoor(BlockPos lower) {
        lockedDoors.add(lower.immutable());
        lockedDoors.add(lower.above().immutable());
    }

    public Optional<Watcher> watcher() { return Optional.ofNullable(watcher); }
    void setWatcher(Watcher watcher) { this.watcher = watcher; }

    public Optional<Sleeper> sleeper() { return Optional.ofNullable(sleeper); }
    void setSleeper(Sleeper sleeper) { this.sleeper = sleeper; }

    public Optional<Remnant> remnant() { return Optional.ofNullable(remnant); }
    void setRemnant(Remnant remnant) { this.remnant = remnant; }

    public List<NameStand> stands() { return stands; }
    void addStand(NameStand stand) { stands.add(stand); }

    public Optional<Holder<SoundEvent>> roomTone() { return Optional.ofNullable(roomTone); }
    void setRoomTone(Holder<SoundEvent> sound) { this.roomTone = sound; }

    public boolean silent() { return silent; }
    void setSilent(boolean silent) { this.silent = silent; }

    public Optional<GlobalPos> realDoor() { return Optional.ofNullable(realDoor); }
    void setRealDoor(GlobalPos door) { this.realDoor = door; }

    public Optional<GlobalPos> realBed() { return Optional.ofNullable(realBed); }
    void setRealBed(GlobalPos bed) { this.realBed = bed; }

    public Optional<Component> placeName() { return Optional.ofNullable(placeName); }
    void setPlaceName(Component name) { this.placeName = name; }

    /**
     * The yaw from from toward to, ignoring height. A target straight along +z gives atan2(1, 0) =
     * 90 degrees, minus 90, so 0; a target along +x gives -90.
     */
    public static float yawTo(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        return (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
    }
}
