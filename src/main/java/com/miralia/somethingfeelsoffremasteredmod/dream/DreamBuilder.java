/*
 * Turns a player's recorded world data (the Ledger attachment, hearth and death snapshots, known
 * beds) into a DreamPlan for one of four dream types, then builds that plan on a wings plot. plan
 * sends the request to one composing method per type. Each composer fills the plan with blocks,
 * block-entity tags, lights, spawn, exits and markers, and returns null on success or a problem
 * key. plan then clamps the finished plan to its plot. PlotJob takes a finished plan, or only a
 * clear box, and on each place call removes tagged entities once, clears cells and writes plan
 * entries within the per-tick scan and edit budgets. It keeps its cursors in fields so a later
 * call resumes where it stopped, and it reports the outcome through its callback.
 */
package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlaceNamer;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BuildJob;
import com.miralia.somethingfeelsoffremasteredmod.net.TrackPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Plans dream plots and builds them on the wings.
 *
 * {@link #plan} reads the player's snapshots, ledger and beds and fills a
 * {@link DreamPlan}; it places nothing itself.
 *
 * {@link PlotJob} is the scheduled writer: it clears the plot, places the
 * plan over several ticks and loads the kept block entities.
 */
public final class DreamBuilder {
    private DreamBuilder() {}

    /**
     * Entities carrying this scoreboard tag are removed by removeDreamEntities whenever a plot's
     * clear box is cleared, along with every dropped item and experience orb.
     */
    public static final String DREAM_TAG = "sfo_dream";

    /**
     * Column offsets fillLight tries in order around each grid point: the point itself, its four
     * neighbours, the four diagonals, then two blocks out along each axis, thirteen in all.
     */
    private static final int[][] FILL_OFFSETS = {
            {0, 0}, {1, 0}, {0, 1}, {-1, 0}, {0, -1},
            {1, 1}, {-1, -1}, {1, -1}, {-1, 1}, {2, 0}, {0, 2}, {-2, 0}, {0, -2},
    };

    // ----------------------------------------------------------- planning

    /** A planning outcome: a plan, or a reason it could not be built. */
    public record Result(Optional<DreamPlan> plan, String problem) {
        /**
         * Success carries an empty problem string, and failure carries an empty plan, so callers
         * test plan().isPresent() rather than the string.
         */
        static Result ok(DreamPlan plan) { return new Result(Optional.of(plan), ""); }
        static Result fail(String problem) { return new Result(Optional.empty(), problem); }
    }

    /** A real bed to dream of: its foot, normalized, with the foot block. */
    public record BedInfo(GlobalPos foot, BlockState state) {
        /** The bed at a clicked position, normalized to its foot (loaded positions only). */
        public static Optional<BedInfo> at(ServerLevel level, BlockPos clicked) {
            // An unloaded position gives empty rather than loading the chunk, so callers such as
            // homeBed simply move on to their next candidate.
            if (!level.isLoaded(clicked)) return Optional.empty();
            BlockState state = level.getBlockState(clicked);
            if (!(state.getBlock() instanceof BedBlock)) return Optional.empty();
            Direction facing = state.getValue(BedBlock.FACING);
            // A bed's FACING points from foot to head, so a clicked head steps back against it: a
            // head at (0,64,0) facing north gives a foot at (0,64,1).
            BlockPos foot = state.getValue(BedBlock.PART) == BedPart.HEAD
                    ? clicked.relative(facing.getOpposite()) : clicked;
            BlockState footState = level.getBlockState(foot);
            // If the other half is missing or not a bed, the foot state is built from the clicked
            // state with PART forced to FOOT, so callers always get a bed state.
            if (!(footState.getBlock() instanceof BedBlock)) {
                footState = state.setValue(BedBlock.PART, BedPart.FOOT);
            }
            // immutable() detaches the position from any mutable BlockPos the caller may keep
            // reusing.
            return Optional.of(new BedInfo(GlobalPos.of(level.dimension(), foot.immutable()), footState));
        }
    }

    /** Whether the player's snapshots have what `type` needs. */
    public static boolean hasDataFor(ServerPlayer player, DreamType type) {
        // WHERE_YOU_FELL needs one of the death_1 to death_3 snapshots and WRONG_HOUSE a hearth
        // snapshot, while the hall and the waiting room fall back on defaults and can always be
        // built.
        HearthSnapshots snapshots = HearthSnapshots.get(player.server, player.getUUID());
        return switch (type) {
            case WHERE_YOU_FELL -> deathKey(snapshots).isPresent();
            case WRONG_HOUSE -> hearthKey(snapshots).isPresent();
            case HALL_OF_DOORS, WAITING_ROOM -> true;
        };
    }

    /**
     * Plan {@code type}'s plot. Failures while composing come back as a
     * problem string, and the plan is clamped to its plot before it is
     * returned.
     */
    public static Result plan(ServerPlayer player, DreamType type, int plotIndex, @Nullable BedInfo bed, RandomSource random) {
        // The plan is centred on the plot's centre, and every composer lays out its blocks
        // relative to plan.centre().
        DreamPlan plan = new DreamPlan(type, plotIndex, WingsPlots.centre(plotIndex));
        String problem;
        // Composers return null on success or a short problem key. Any RuntimeException they
        // throw, including an orElseThrow on a snapshot that disappeared, is logged and reported
        // as "broken".
        try {
            problem = switch (type) {
                case HALL_OF_DOORS -> hallOfDoors(player, plan, random);
                case WAITING_ROOM -> waitingRoom(player, plan, bed, random);
                case WRONG_HOUSE -> wrongHouse(player, plan, random);
                case WHERE_YOU_FELL -> whereYouFell(player, plan, random);
            };
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO] could not plan dream {} for {}",
                    type.id(), player.getGameProfile().getName(), e);
            problem = "broken";
        }
        // A failed plan is returned without clamping, and its partly filled DreamPlan is dropped.
        if (problem != null) return Result.fail(problem);
        plan.clampToPlot();
        return Result.ok(plan);
    }

    // ------------------------------------------------------------ builders

    @Nullable
    private static String hallOfDoors(ServerPlayer player, DreamPlan plan, RandomSource random) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // One door per kind the dreamer has placed, most-placed first;
        // without any, the hall is all oak.
        List<DoorBlock> doors = new ArrayList<>();
        // Kinds are sorted by placement count, highest first, using a negated count. Ties are
        // broken by the id string so the order stays stable. Ids missing from the registry or not
        // naming a door are skipped.
        ledger.placedTypes().stream()
                .sorted(java.util.Comparator
                        .<ResourceLocation>comparingInt(id -> -ledger.palette().getOrDefault(id, 0))
                        .thenComparing(ResourceLocation::toString))
                .forEach(id -> BuiltInRegistries.BLOCK.getOptional(id)
                        .filter(b -> b instanceof DoorBlock)
                        .map(b -> (DoorBlock) b)
                        .ifPresent(doors::add));
        if (doors.isEmpty()) doors.add((DoorBlock) Blocks.OAK_DOOR);
        // The hall has at least nine doors and at most fifteen, and is then made odd: 12 kinds
        // give 13 doors, 16 kinds give 15 and the last kind goes unused, and 3 kinds cycle every
        // third door through i % size.
        int count = Mth.clamp(Math.max(9, doors.size()), 9, 15);
        if (count % 2 == 0) count++;                                 // odd, so one door dead centre
        BlockPos centre = plan.centre();
        // The floor is the dreamer's top full block. The wall is their second, unless it equals
        // the floor, and otherwise falls back to spruce or dark oak planks, whichever differs from
        // the floor.
        BlockState floor = favouriteFull(ledger, 0).orElse(Blocks.DARK_OAK_PLANKS.defaultBlockState());
        BlockState wallBlock = favouriteFull(ledger, 1).filter(b -> b != floor)
                .orElse(floor.is(Blocks.SPRUCE_PLANKS)
                        ? Blocks.DARK_OAK_PLANKS.defaultBlockState()
                        : Blocks.SPRUCE_PLANKS.defaultBlockState());
        // The door wall stands four blocks south of the centre (positive z), facing the spawn set
        // four blocks north.
        int wallZ = centre.getZ() + 4;
        int half = count / 2;
        // Doors sit on every second column: with 9 doors, half is 4, so the doors run from centre
        // x-8 to x+8 in steps of 2.
        int firstX = centre.getX() - half * 2;
        int lastX = centre.getX() + half * 2;
        int safe;
        // Rerolls any index within one of the middle. With 9 doors indices 3, 4 and 5 are
        // rejected, leaving 0-2 and 6-8, so the loop always ends because count is at least 9.
        do {
            safe = random.nextInt(count);
        } while (Math.abs(safe - half) < 2);                          // keep the open door away from the centre
        int safeX = firstX + safe * 2;

        // Hall floor.
        for (int x = firstX - 2; x <= lastX + 2; x++) {
            for (int z = centre.getZ() - 7; z <= wallZ; z++) {
                plan.put(new BlockPos(x, centre.getY() - 1, z), floor);
            }
        }
        // The far wall: a line of doors in a frame, all but one shut and locked.
        for (int x = firstX - 1; x <= lastX + 1; x++) {
            // Door columns are the even offsets from firstX within the door range. They skip the
            // two wall rows so the door halves can go there, while the top row at y+2 runs across
            // every column as a lintel.
            boolean doorColumn = ((x - firstX) & 1) == 0 && x >= firstX && x <= lastX;
            if (!doorColumn) {
                plan.put(new BlockPos(x, centre.getY(), wallZ), wallBlock);
                plan.put(new BlockPos(x, centre.getY() + 1, wallZ), wallBlock);
            }
            plan.put(new BlockPos(x, centre.getY() + 2, wallZ), wallBlock);
        }
        for (int i = 0; i < count; i++) {
            int x = firstX + i * 2;
            DoorBlock kind = doors.get(i % doors.size());
            boolean open = i == safe;
            // Every door faces north into the hall with a left hinge. Only the safe index is open,
            // and each shut door's lower half is recorded through lockDoor.
            BlockState lower = kind.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH)
                    .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                    .setValue(DoorBlock.OPEN, open)
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
            BlockPos lowerPos = new BlockPos(x, centre.getY(), wallZ);
            plan.put(lowerPos, lower);
            plan.put(lowerPos.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
            if (!open) plan.lockDoor(lowerPos);
        }
        // Floor past the open door.
        for (int z = wallZ + 1; z <= wallZ + 26; z++) {
            for (int x = safeX - 1; x <= safeX + 1; x++) {
                plan.put(new BlockPos(x, centre.getY() - 1, z), floor);
            }
        }
        // Lights along the hall, dimmer beyond the open door.
        for (int x = firstX - 1; x <= lastX + 1; x += 4) plan.put(new BlockPos(x, centre.getY() + 2, wallZ - 2), light(11));
        plan.put(new BlockPos(safeX, centre.getY() + 1, wallZ + 2), light(5));
        plan.put(new BlockPos(safeX, centre.getY() + 2, wallZ + 21), light(2));

        // The watcher stands 24.5 blocks past the wall on the safe column, at yaw 180, which in
        // Minecraft faces north back toward the door.
        plan.setWatcher(new DreamPlan.Watcher(new Vec3(safeX + 0.5, centre.getY(), wallZ + 24.5), 180f));
        plan.setDoorExit(new DreamPlan.DoorExit(new BlockPos(safeX, centre.getY(), wallZ), Direction.SOUTH, 0.9, false));
        // Spawn yaw 0 faces south, so the dreamer arrives looking at the door wall.
        plan.setSpawn(new BlockPos(centre.getX(), centre.getY(), centre.getZ() - 4), 0f, 0f);
        return null;
    }

    @Nullable
    private static String whereYouFell(ServerPlayer player, DreamPlan plan, RandomSource random) {
        HearthSnapshots snapshots = HearthSnapshots.get(player.server, player.getUUID());
        Optional<String> key = deathKey(snapshots);
        // Without a death snapshot the dream cannot be built and reports "no_death".
        if (key.isEmpty()) return "no_death";
        HearthSnapshots.Snapshot snapshot = snapshots.snapshot(key.get()).orElseThrow();
        List<TemplateBlock> blocks = readTemplate(snapshot.template());
        Vec3i size = templateSize(snapshot.template());
        Ledger ledger = player.getData(ModAttachments.LEDGER);

        // The ending that matches this snapshot supplies the death spot and
        // the track; without one, fall back to the middle of the snapshot.
        Optional<Ledger.Ending> ending = matchingEnding(ledger, snapshot, size);
        // The death spot is the matching ending's position relative to the snapshot origin.
        // Without an ending it is the volume's middle with y capped at 4, so a 20x30x20 snapshot
        // gives (10,4,10).
        BlockPos deathRel = ending.map(e -> e.pos().pos().subtract(snapshot.origin()))
                .orElse(new BlockPos(size.getX() / 2, Math.min(size.getY() / 2, 4), size.getZ() / 2));

        BlockPos c = plan.centre();
        // base is chosen so that base plus deathRel lands exactly on the plot centre.
        BlockPos base = c.subtract(deathRel);
        for (TemplateBlock b : blocks) {
            // Each block is made safe through sanitize, and only sign and banner data survive
            // through keptBlockEntity.
            plan.put(base.offset(b.rel()), sanitize(b.state()), keptBlockEntity(b));
        }
        // Ensures the dreamer's death spot has something solid beneath it, using the template's
        // most common plain block or stone.
        if (!plan.solid(c.below())) {
            plan.put(c.below(), mostCommonSolid(blocks).orElse(Blocks.STONE.defaultBlockState()));
        }
        // Feet and head at the death spot are forced to air so the touch spot is never buried.
        plan.put(c, Blocks.AIR.defaultBlockState());
        plan.put(c.above(), Blocks.AIR.defaultBlockState());
        // Sealing runs after the template is in the plan, since it scans every planned block.
        sealEdges(plan, base, size);

        Vec3 touchSpot = Vec3.atBottomCenterOf(c);
        plan.setTouch(touchSpot, 1.1);
        ending.ifPresent(e -> {
            if (!e.track().isEmpty()) {
                // The recorded track origin is moved by the same offset as the blocks, base minus
                // snapshot origin, so the remnant replays in the rebuilt spot.
                Vec3 origin = Vec3.atLowerCornerOf(base).add(
                        e.originX() - snapshot.origin().getX(),
                        e.originY() - snapshot.origin().getY(),
                        e.originZ() - snapshot.origin().getZ());
                List<TrackPayload.TrackPoint> points = new ArrayList<>();
                for (Ledger.TrackPoint p : e.track()) {
                    points.add(TrackPayload.TrackPoint.of(p.dx(), p.dy(), p.dz(), p.yaw(), p.pitch(), p.flags()));
                }
                plan.setRemnant(new DreamPlan.Remnant(origin, points));
            }
            plan.setPlaceName(PlaceNamer.name(player, e.pos()).component());
        });
        // Without an ending, the place name comes from the snapshot's fallback spot in its
        // original dimension.
        if (ending.isEmpty()) {
            plan.setPlaceName(PlaceNamer.name(player, GlobalPos.of(snapshot.dimension(), snapshot.origin().offset(deathRel))).component());
        }

        // Tries a stand 3 to 6.5 blocks from the death spot, then widens to 2 to 9. If both fail,
        // it builds a 3x3 platform four blocks east.
        Optional<BlockPos> spawn = plan.findStand(c, 3.0, 6.5, random);
        if (spawn.isEmpty()) spawn = plan.findStand(c, 2.0, 9.0, random);
        BlockPos stand = spawn.orElseGet(() -> platform(plan, c.offset(4, 0, 0),
                mostCommonSolid(blocks).orElse(Blocks.STONE.defaultBlockState())));
        plan.setSpawnFacing(stand, touchSpot);
        // putIfEmpty leaves any block already planned two above the stand in place.
        plan.putIfEmpty(stand.above(2), light(5));
        // Lights the template interior at level 7 on a five-block grid.
        fillLight(plan, base, size, 7, 5);
        plan.setSilent(true);
        return null;
    }

    @Nullable
    private static String waitingRoom(ServerPlayer player, DreamPlan plan, @Nullable BedInfo bed, RandomSource random) {
        // An explicitly given bed wins. Otherwise homeBed searches the hearth, recorded beds and
        // the respawn point.
        Optional<BedInfo> real = Optional.ofNullable(bed).or(() -> homeBed(player));
        // The bed is normalized to an unoccupied foot state. A missing or non-bed state becomes a
        // red bed facing north.
        BlockState footState = real.map(BedInfo::state)
                .filter(s -> s.getBlock() instanceof BedBlock)
                .orElse(Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH))
                .setValue(BedBlock.PART, BedPart.FOOT)
                .setValue(BedBlock.OCCUPIED, false);
        Direction facing = footState.getValue(BedBlock.FACING);
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The floor copies the real block under the real bed when it is a full plain block, then
        // the dreamer's favourite, then oak planks.
        BlockState floor = real.flatMap(b -> floorUnder(player, b))
                .or(() -> favouriteFull(ledger, 0))
                .orElse(Blocks.OAK_PLANKS.defaultBlockState());

        // The room is empty but for the bed: a broad floor, no walls, one
        // light above.
        BlockPos c = plan.centre();
        // A 17x17 floor, eight blocks out each way, one below the bed.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                plan.put(c.offset(dx, -1, dz), floor);
            }
        }
        plan.put(c, footState);
        // The head goes one step along FACING from the foot, the same layout BedInfo.at assumes
        // when it walks back.
        plan.put(c.relative(facing), footState.setValue(BedBlock.PART, BedPart.HEAD));
        plan.put(c.above(3), light(9));

        // The sleeper lies at the foot, turned opposite to the bed's facing.
        plan.setSleeper(new DreamPlan.Sleeper(Vec3.atBottomCenterOf(c), facing.getOpposite().toYRot()));
        // The touch point lies half a block toward the head, between the two halves.
        Vec3 bedCentre = Vec3.atBottomCenterOf(c).add(facing.getStepX() * 0.5, 0, facing.getStepZ() * 0.5);
        plan.setTouch(bedCentre, 3.0);

        // Arrival: seven blocks behind the bed's foot, facing the bed.
        BlockPos arrival = c.relative(facing.getOpposite(), 7);
        plan.setSpawn(arrival, facing.toYRot(), 0f);
        // The real bed link is only set when an actual bed was found, not for the red fallback.
        real.ifPresent(b -> plan.setRealBed(b.foot()));
        plan.setPlaceName(PlaceNamer.name(player,
                real.map(BedInfo::foot).orElse(GlobalPos.of(player.level().dimension(), player.blockPosition()))).component());
        return null;
    }

    @Nullable
    private static String wrongHouse(ServerPlayer player, DreamPlan plan, RandomSource random) {
        HearthSnapshots snapshots = HearthSnapshots.get(player.server, player.getUUID());
        Optional<String> key = hearthKey(snapshots);
        // Without a hearth snapshot the dream reports "no_house".
        if (key.isEmpty()) return "no_house";
        HearthSnapshots.Snapshot snapshot = snapshots.snapshot(key.get()).orElseThrow();
        List<TemplateBlock> blocks = readTemplate(snapshot.template());
        Vec3i size = templateSize(snapshot.template());
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        int width = size.getX();
        // Flips x across the template width, so with width 10, x 0 becomes 9 and 9 becomes 0.
        // Block states are separately mirrored with FRONT_BACK in the placement loop.
        java.util.function.UnaryOperator<BlockPos> mirror =
                rel -> new BlockPos(width - 1 - rel.getX(), rel.getY(), rel.getZ());

        // The anchor is the hearth position relative to the snapshot when it is in the same
        // dimension and inside the volume. Otherwise it is the middle of the volume with y capped
        // at 8.
        BlockPos anchorRel = DirectorHooks.hearth(player)
                .filter(g -> g.dimension() == snapshot.dimension())
                .map(g -> g.pos().subtract(snapshot.origin()))
                .filter(r -> inside(r, size))
                .orElse(new BlockPos(width / 2, Math.min(8, size.getY() / 2), size.getZ() / 2));
        BlockPos c = plan.centre();
        // Subtracting the mirrored anchor puts the anchor on the plot centre once every position
        // is mirrored the same way.
        BlockPos base = c.subtract(mirror.apply(anchorRel));

        // Sign texts are shuffled between the signs and waxed so they
        // cannot be edited.
        List<TemplateBlock> signs = blocks.stream()
                .filter(b -> b.nbt() != null && b.nbt().contains("front_text"))
                .toList();
        // Texts come back in the same order as signs, which follows the blocks list, so signCursor
        // below hands each sign the text prepared for it.
        List<CompoundTag> texts = shuffledSignTexts(signs, random);
        Set<ResourceLocation> templatePalette = new HashSet<>();
        int signCursor = 0;
        for (TemplateBlock b : blocks) {
            BlockState placed = b.state().mirror(Mirror.FRONT_BACK);
            // The palette records the template's original blocks, before mirroring, fogging or
            // sanitizing, so the stranger block is never one the house already uses.
            templatePalette.add(BuiltInRegistries.BLOCK.getKey(b.state().getBlock()));
            // Glass is fogged first, then hazards are stripped and the block made inert.
            placed = sanitize(fogWindow(placed));
            CompoundTag nbt = keptBlockEntity(b);
            // A sign entry replaces its own kept tag with the next shuffled text. Other block
            // entities keep keptBlockEntity's result.
            if (b.nbt() != null && b.nbt().contains("front_text") && signCursor < texts.size()) {
                nbt = texts.get(signCursor++);
            }
            plan.put(base.offset(mirror.apply(b.rel())), placed, nbt);
        }
        sealEdges(plan, base, size);

        BlockPos anchor = c;
        // Prefers a stand 1 to 3.5 blocks from the anchor, then anywhere within 8. If both fail,
        // it builds a platform one block above the anchor.
        BlockPos stand = plan.findStand(anchor, 1.0, 3.5, random)
                .or(() -> plan.findStand(anchor, 0.0, 8.0, random))
                .orElseGet(() -> platform(plan, anchor.above(), Blocks.OAK_PLANKS.defaultBlockState()));
        plan.setSpawnFacing(stand, Vec3.atCenterOf(anchor));
        plan.putIfEmpty(stand.above(2), light(7));

        // The exit: the front door when known, else the door nearest the
        // anchor.
        Optional<BlockPos> doorRel = ledger.home().frontDoor()
                .filter(g -> g.dimension() == snapshot.dimension())
                .map(g -> g.pos().subtract(snapshot.origin()))
                .filter(r -> inside(r, size))
                .flatMap(r -> doorLower(blocks, r))
                .or(() -> nearestDoor(blocks, anchorRel));
        if (doorRel.isPresent()) {
            BlockPos lower = base.offset(mirror.apply(doorRel.get()));
            BlockState door = plan.get(lower);
            // The exit is only set if the planned block there is still a door after sanitizing.
            if (door.getBlock() instanceof DoorBlock) {
                Direction facing = door.getValue(DoorBlock.FACING);
                Direction outward = outward(plan, lower, facing, anchor);
                plan.setDoorExit(new DreamPlan.DoorExit(lower, outward, 2.0, true));
                // The real door is given in world coordinates from the unmirrored template offset.
                plan.setRealDoor(GlobalPos.of(snapshot.dimension(), snapshot.origin().offset(doorRel.get())));
                // One light on the inner side of the door and a dimmer one outside it.
                lightNear(plan, lower.relative(outward.getOpposite()), 9);
                lightNear(plan, lower.relative(outward), 7);
            }
        }

        // Living, named pets get a name stand near the spawn: at most four
        // stands, spaced apart.
        List<BlockPos> used = new ArrayList<>();
        used.add(stand);
        for (Ledger.Pet pet : ledger.beloved()) {
            // Stops once the plan holds four name stands.
            if (plan.stands().size() >= 4) break;
            if (!pet.alive() || pet.name() == null || pet.name().isBlank()) continue;
            // Each pet gets six tries at a free spot 2 to 9 blocks from the spawn. A pet with none
            // is simply left out.
            for (int attempt = 0; attempt < 6; attempt++) {
                Optional<BlockPos> spot = plan.findStand(stand, 2.0, 9.0, random);
                if (spot.isPresent() && used.stream().noneMatch(u -> u.distSqr(spot.get()) < 4.0)) {
                    used.add(spot.get());
                    plan.addStand(new DreamPlan.NameStand(Vec3.atBottomCenterOf(spot.get()),
                            random.nextFloat() * 360f, pet.name()));
                    break;
                }
            }
        }

        // When a block is swapped, it is marked in the plan and lit so it can be seen.
        foreignBlock(plan, ledger, templatePalette, stand, random).ifPresent(pos -> {
            plan.setForeignBlock(pos);
            lightBeside(plan, pos, 8);
        });

        // Lights the house at level 9 on a five-block grid, after the door and pet work has
        // claimed its cells.
        fillLight(plan, base, size, 9, 5);
        plan.setRoomTone(ModSounds.DREAM_UNDERWATER);
        plan.setPlaceName(PlaceNamer.name(player, GlobalPos.of(snapshot.dimension(), snapshot.origin().offset(anchorRel))).component());
        return null;
    }

    // ------------------------------------------------------------- helpers

    static Optional<String> deathKey(HearthSnapshots snapshots) {
        // Returns the lowest-numbered death snapshot present, from death_1 to death_3.
        for (int i = 1; i <= 3; i++) {
            String key = "death_" + i;
            if (snapshots.has(key)) return Optional.of(key);
        }
        return Optional.empty();
    }

    static Optional<String> hearthKey(HearthSnapshots snapshots) {
        // Checks hearth_50, then hearth_25, then hearth_first, and returns the first present.
        for (String key : List.of("hearth_50", "hearth_25", "hearth_first")) {
            if (snapshots.has(key)) return Optional.of(key);
        }
        return Optional.empty();
    }

    /** The ledger's first ending whose position falls inside the snapshot's volume. */
    private static Optional<Ledger.Ending> matchingEnding(Ledger ledger, HearthSnapshots.Snapshot snapshot, Vec3i size) {
        // Returns the first ending, in ledger order, that is in the snapshot's dimension and
        // inside its volume.
        for (Ledger.Ending ending : ledger.endings()) {
            if (ending.pos().dimension() != snapshot.dimension()) continue;
            if (inside(ending.pos().pos().subtract(snapshot.origin()), size)) return Optional.of(ending);
        }
        return Optional.empty();
    }

    /**
     * Bounds are half-open: a rel equal to size on any axis is outside.
     */
    private static boolean inside(BlockPos rel, Vec3i size) {
        return rel.getX() >= 0 && rel.getY() >= 0 && rel.getZ() >= 0
                && rel.getX() < size.getX() && rel.getY() < size.getY() && rel.getZ() < size.getZ();
    }

    public record TemplateBlock(BlockPos rel, BlockState state, @Nullable CompoundTag nbt) {}

    /** The template's first palette, as placeable entries - air, structure voids, jigsaws and structure blocks dropped. */
    public static List<TemplateBlock> readTemplate(CompoundTag template) {
        ListTag paletteTag;
        // A template with a single palette list uses it, while a multi-palette template uses its
        // first entry. With no palettes the palette is empty, every block entry is skipped and the
        // result is empty.
        if (template.contains("palette", Tag.TAG_LIST)) {            // single-palette form
            paletteTag = template.getList("palette", Tag.TAG_COMPOUND);
        } else {
            ListTag palettes = template.getList("palettes", Tag.TAG_LIST);
            paletteTag = palettes.isEmpty() ? new ListTag() : palettes.getList(0);
        }
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i)));
        }
        ListTag blocksTag = template.getList("blocks", Tag.TAG_COMPOUND);
        List<TemplateBlock> blocks = new ArrayList<>(blocksTag.size());
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag entry = blocksTag.getCompound(i);
            int stateIndex = entry.getInt("state");
            // Entries whose state index is out of range or whose pos does not have three ints are
            // skipped rather than failing the whole read.
            if (stateIndex < 0 || stateIndex >= palette.size()) continue;
            BlockState state = palette.get(stateIndex);
            if (state.isAir() || state.is(Blocks.STRUCTURE_VOID) || state.is(Blocks.JIGSAW) || state.is(Blocks.STRUCTURE_BLOCK)) continue;
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            if (pos.size() != 3) continue;
            CompoundTag nbt = entry.contains("nbt", Tag.TAG_COMPOUND) ? entry.getCompound("nbt") : null;
            blocks.add(new TemplateBlock(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), state, nbt));
        }
        return blocks;
    }

    public static Vec3i templateSize(CompoundTag template) {
        ListTag size = template.getList("size", Tag.TAG_INT);
        // A missing or malformed size is read as one block.
        return size.size() == 3 ? new Vec3i(size.getInt(0), size.getInt(1), size.getInt(2)) : new Vec3i(1, 1, 1);
    }

    /** Block-entity data worth keeping on the wings: signs (waxed) and banner patterns. */
    @Nullable
    public static CompoundTag keptBlockEntity(TemplateBlock b) {
        // Works on a copy, so the snapshot's template tag is never changed.
        if (b.nbt() == null) return null;
        CompoundTag tag = b.nbt().copy();
        if (tag.contains("front_text") || tag.contains("back_text")) {
            tag.putBoolean("is_waxed", true);                        // a dream house you cannot sign
            return tag;
        }
        // Banners keep their patterns.
        return tag.contains("patterns") ? tag : null;
    }

    /** Shuffle real sign texts across real signs. */
    private static List<CompoundTag> shuffledSignTexts(List<TemplateBlock> signs, RandomSource random) {
        // Returns one waxed tag per sign, in the same order as signs.
        List<CompoundTag> out = new ArrayList<>();
        if (signs.isEmpty()) return out;
        // With a single sign, each side's lines are rotated by one, so [a,b,c,d] reads [b,c,d,a].
        // A side with one line or fewer is left as it was.
        if (signs.size() == 1) {
            // one sign cannot trade with itself: copy, and rotate its
            // existing lines so the telling reads wrong without inventing text.
            CompoundTag tag = signs.getFirst().nbt().copy();
            for (String side : List.of("front_text", "back_text")) {
                if (!tag.contains(side, Tag.TAG_COMPOUND)) continue;
                CompoundTag text = tag.getCompound(side);
                ListTag messages = text.getList("messages", Tag.TAG_STRING);
                if (messages.size() > 1) {
                    ListTag rotated = new ListTag();
                    for (int i = 0; i < messages.size(); i++) {
                        rotated.add(messages.get((i + 1) % messages.size()).copy());
                    }
                    text.put("messages", rotated);
                }
            }
            tag.putBoolean("is_waxed", true);
            out.add(tag);
            return out;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < signs.size(); i++) order.add(i);
        // Collections.shuffle needs a java.util.Random, so one is seeded from the RandomSource,
        // keeping the shuffle tied to the dream's random.
        Collections.shuffle(order, new Random(random.nextLong()));
        for (int i = 0; i < signs.size(); i++) {
            CompoundTag own = signs.get(i).nbt().copy();
            // each sign takes the text of the sign after it in the shuffled order
            int myPos = order.indexOf(i);
            CompoundTag other = signs.get(order.get((myPos + 1) % order.size())).nbt();
            for (String side : List.of("front_text", "back_text")) {
                // A side the donor lacks is removed, so none of a sign's own text survives on that
                // side.
                if (other.contains(side, Tag.TAG_COMPOUND)) own.put(side, other.getCompound(side).copy());
                else own.remove(side);
            }
            own.putBoolean("is_waxed", true);
            out.add(own);
        }
        return out;
    }

    /** Strip hazards, then make the block inert. */
    public static BlockState sanitize(BlockState state) {
        return WingsCopy.inert(sanitizeHazards(state));
    }

    private static BlockState sanitizeHazards(BlockState state) {
        // Magma becomes netherrack. Lava, fire, portals, gateways, spawners and vaults become air.
        // Ender chests become plain chests keeping their shared properties, and shriekers lose
        // CAN_SUMMON.
        if (state.is(Blocks.MAGMA_BLOCK)) return Blocks.NETHERRACK.defaultBlockState();
        if (state.is(Blocks.LAVA) || state.is(BlockTags.FIRE) || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY)
                || state.is(Blocks.SPAWNER) || state.is(Blocks.TRIAL_SPAWNER) || state.is(Blocks.VAULT)) {
            return Blocks.AIR.defaultBlockState();
        }
        if (state.is(Blocks.ENDER_CHEST)) return copyProperties(state, Blocks.CHEST.defaultBlockState());
        if (state.getBlock() instanceof SculkShriekerBlock) return state.setValue(SculkShriekerBlock.CAN_SUMMON, false);
        return state;
    }

    /** Barriers under unsupported falling blocks and around fluids at the template's edge. */
    static void sealEdges(DreamPlan plan, BlockPos base, Vec3i size) {
        // The box is the template's own volume placed at base, and fluid sealing only puts
        // barriers outside it.
        BoundingBox box = new BoundingBox(base.getX(), base.getY(), base.getZ(),
                base.getX() + size.getX() - 1, base.getY() + size.getY() - 1, base.getZ() + size.getZ() - 1);
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        List<BlockPos> seal = new ArrayList<>();
        // Positions are collected first and placed after the loop, so the planned-block map is not
        // changed while it is being iterated.
        for (Map.Entry<BlockPos, BlockState> e : plan.blocks().entrySet()) {
            BlockPos p = e.getKey();
            BlockState s = e.getValue();
            // A falling block over a cell the plan reads as air gets a barrier below it.
            if (s.getBlock() instanceof FallingBlock && plan.get(p.below()).isAir()) {
                seal.add(p.below());                                 // keep it from falling
            }
            // A fluid cell gets barriers below and on its four sides wherever that neighbour is
            // outside the box and reads as air in the plan.
            if (!s.getFluidState().isEmpty()) {
                for (Direction d : new Direction[] {Direction.DOWN, Direction.NORTH, Direction.SOUTH,
                        Direction.EAST, Direction.WEST}) {
                    BlockPos n = p.relative(d);
                    if (!box.isInside(n) && plan.get(n).isAir()) seal.add(n);
                }
            }
        }
        // putIfEmpty keeps any block the plan already has there.
        for (BlockPos p : seal) plan.putIfEmpty(p, barrier);
    }

    /** Glass and panes become light gray stained glass, the fog colour. */
    private static BlockState fogWindow(BlockState state) {
        // Panes keep their connection and waterlogged properties through copyProperties. Full
        // glass has no properties to keep, so the default state is used.
        if (state.is(Tags.Blocks.GLASS_PANES) && !state.is(Blocks.LIGHT_GRAY_STAINED_GLASS_PANE)) {
            return copyProperties(state, Blocks.LIGHT_GRAY_STAINED_GLASS_PANE.defaultBlockState());
        }
        if (state.is(Tags.Blocks.GLASS_BLOCKS) && !state.is(Blocks.LIGHT_GRAY_STAINED_GLASS)) {
            return Blocks.LIGHT_GRAY_STAINED_GLASS.defaultBlockState();
        }
        return state;
    }

    private static BlockState copyProperties(BlockState from, BlockState to) {
        BlockState result = to;
        // Copies each property of the source that the target also has. Others keep the target's
        // defaults, so an ender chest's facing and waterlogging carry over while a chest's TYPE
        // stays at its default.
        for (net.minecraft.world.level.block.state.properties.Property<?> property : from.getProperties()) {
            result = copy(from, result, property);
        }
        return result;
    }

    /**
     * The type parameter ties the property to its value type so setValue compiles for a wildcard
     * property.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, net.minecraft.world.level.block.state.properties.Property<T> property) {
        return to.hasProperty(property) ? to.setValue(property, from.getValue(property)) : to;
    }

    /** The lower half of the door containing `rel` (pos or pos.below()), if it's a door. */
    private static Optional<BlockPos> doorLower(List<TemplateBlock> blocks, BlockPos rel) {
        for (TemplateBlock b : blocks) {
            // Matches either half. An upper half at rel.below() or at rel is turned into its lower
            // half with below().
            if (b.state().getBlock() instanceof DoorBlock && (b.rel().equals(rel) || b.rel().equals(rel.below()))) {
                return Optional.of(b.state().getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? b.rel() : b.rel().below());
            }
        }
        return Optional.empty();
    }

    private static Optional<BlockPos> nearestDoor(List<TemplateBlock> blocks, BlockPos anchor) {
        // Only lower halves count. The nearest by squared distance wins, and ties go to the one
        // earlier in the blocks list.
        return blocks.stream()
                .filter(b -> b.state().getBlock() instanceof DoorBlock && b.state().getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER)
                .map(TemplateBlock::rel)
                .min(java.util.Comparator.comparingDouble(r -> r.distSqr(anchor)));
    }

    /** The outward side of a dream door: the unroofed side when only one side is roofed, else the side further from the anchor. */
    private static Direction outward(DreamPlan plan, BlockPos lower, Direction facing, BlockPos anchor) {
        // Samples two blocks out on each side of the door. For example, if only the north side is
        // roofed, the door exits south.
        Direction a = facing;
        Direction b = facing.getOpposite();
        boolean roofA = roofed(plan, lower.relative(a, 2));
        boolean roofB = roofed(plan, lower.relative(b, 2));
        if (roofA != roofB) return roofA ? b : a;
        return lower.relative(a, 2).distSqr(anchor) >= lower.relative(b, 2).distSqr(anchor) ? a : b;
    }

    private static boolean roofed(DreamPlan plan, BlockPos pos) {
        // Roofed means a solid block 2 to 9 above pos, so an open space up to eight high under a
        // roof still counts.
        for (int dy = 2; dy <= 9; dy++) {
            if (plan.solid(pos.above(dy))) return true;
        }
        return false;
    }

    /** Swap one full block facing indoors near the spawn for a stranger of the same family. */
    private static Optional<BlockPos> foreignBlock(DreamPlan plan, Ledger ledger, Set<ResourceLocation> templatePalette,
                                                   BlockPos stand, RandomSource random) {
        // Candidates lie between one below and two above the stand's y, and between 2 and 10
        // blocks away (distSqr 4 to 100).
        List<BlockPos> candidates = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : plan.blocks().entrySet()) {
            BlockPos p = e.getKey();
            BlockState s = e.getValue();
            int dy = p.getY() - stand.getY();
            if (dy < -1 || dy > 2 || p.distSqr(stand) > 100 || p.distSqr(stand) < 4) continue;
            if (!fullPlain(s) || s.is(Blocks.LIGHT_GRAY_STAINED_GLASS)) continue;
            boolean faceIndoors = false;
            // Blocks below the stand must have an open, roofed cell above them. Others need one on
            // a horizontal side, so the swapped face shows indoors.
            for (Direction d : dy < 0 ? List.of(Direction.UP) : Direction.Plane.HORIZONTAL.stream().toList()) {
                BlockPos n = p.relative(d);
                if (plan.open(n) && roofed(plan, n.below())) {
                    faceIndoors = true;
                    break;
                }
            }
            if (faceIndoors) candidates.add(p);
        }
        // Candidates are tried in random order. The first one with an available stranger is
        // replaced and returned.
        Collections.shuffle(candidates, new Random(random.nextLong()));
        for (BlockPos pos : candidates) {
            Optional<BlockState> stranger = stranger(plan.get(pos), ledger, templatePalette, random);
            if (stranger.isPresent()) {
                plan.put(pos, stranger.get());
                return Optional.of(pos);
            }
        }
        return Optional.empty();
    }

    /**
     * Checked in order, and the first tag the original matches gives its family. A block in none
     * of these tags draws from STONES.
     */
    private static final List<TagKey<Block>> FAMILIES = List.of(
            BlockTags.PLANKS, BlockTags.LOGS, BlockTags.WOOL, BlockTags.TERRACOTTA, BlockTags.STONE_BRICKS);
    private static final List<Block> STONES = List.of(
            Blocks.STONE, Blocks.COBBLESTONE, Blocks.STONE_BRICKS, Blocks.MOSSY_COBBLESTONE,
            Blocks.ANDESITE, Blocks.POLISHED_ANDESITE, Blocks.DIORITE, Blocks.POLISHED_DIORITE,
            Blocks.GRANITE, Blocks.POLISHED_GRANITE, Blocks.SMOOTH_STONE, Blocks.TUFF,
            Blocks.BRICKS, Blocks.MUD_BRICKS, Blocks.DEEPSLATE_BRICKS, Blocks.POLISHED_DEEPSLATE, Blocks.CALCITE);

    /** A random same-family block the dreamer has never placed and that is not in the house's palette. */
    private static Optional<BlockState> stranger(BlockState original, Ledger ledger, Set<ResourceLocation> templatePalette, RandomSource random) {
        // Builds the original's family from the registry tag's members.
        List<Block> family = new ArrayList<>();
        for (TagKey<Block> tag : FAMILIES) {
            if (original.is(tag)) {
                BuiltInRegistries.BLOCK.getTag(tag).ifPresent(set -> set.stream().map(Holder::value).forEach(family::add));
                break;
            }
        }
        if (family.isEmpty()) family.addAll(STONES);
        // Keeps only other full plain blocks the dreamer has never placed and the house does not
        // use. An empty result means the candidate is passed over.
        List<Block> fits = family.stream()
                .filter(b -> b != original.getBlock())
                .filter(b -> !ledger.placedTypes().contains(BuiltInRegistries.BLOCK.getKey(b)))
                .filter(b -> !templatePalette.contains(BuiltInRegistries.BLOCK.getKey(b)))
                .filter(b -> fullPlain(b.defaultBlockState()))
                .toList();
        if (fits.isEmpty()) return Optional.empty();
        Block chosen = fits.get(random.nextInt(fits.size()));
        BlockState state = chosen.defaultBlockState();
        return Optional.of(copyProperties(original, state));
    }

    static BlockState light(int level) {
        // Levels are clamped to the light block's 0 to 15 range.
        return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, Mth.clamp(level, 0, 15));
    }

    /** A grid of light blocks at head height over standable spots, away from fog windows. */
    private static void fillLight(DreamPlan plan, BlockPos base, Vec3i size, int level, int step) {
        BlockState fill = light(level);
        int top = base.getY() + size.getY() - 1;
        // Grid columns start at step/2 and repeat every step: with step 5 and a 12-wide template,
        // x offsets 2 and 7 are used.
        for (int gx = step / 2; gx < size.getX(); gx += step) {
            for (int gz = step / 2; gz < size.getZ(); gz += step) {
                // Every height is checked, so each grid column can light several floors. At most
                // one light goes in per height.
                for (int y = base.getY() + 1; y <= top; y++) {
                    // first fitting offset at each level wins it
                    for (int[] off : FILL_OFFSETS) {
                        BlockPos feet = new BlockPos(base.getX() + gx + off[0], y, base.getZ() + gz + off[1]);
                        BlockPos head = feet.above();
                        // The head cell must be unplanned, so no planned block or earlier light is
                        // overwritten, and it must not touch fogged glass.
                        if (plan.standable(feet) && !plan.blocks().containsKey(head) && !nearFogWindow(plan, head)) {
                            plan.put(head, fill);
                            break;
                        }
                    }
                }
            }
        }
    }

    /** One light near a spot: head height first, else at the feet. */
    private static void lightNear(DreamPlan plan, BlockPos feet, int level) {
        // Tries the head cell, then the feet, and places nothing if both are taken or touch fogged
        // glass.
        for (BlockPos p : List.of(feet.above(), feet)) {
            if (!plan.blocks().containsKey(p) && !nearFogWindow(plan, p)) {
                plan.put(p, light(level));
                return;
            }
        }
    }

    /** One light beside a block: an open indoor side first, else two above it. */
    private static void lightBeside(DreamPlan plan, BlockPos block, int level) {
        List<BlockPos> cells = new ArrayList<>();
        // The cell two above is kept as the last resort, because open roofed sides are inserted in
        // front of it.
        cells.add(block.above(2));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = block.relative(d);
            if (plan.open(n) && roofed(plan, n.below())) cells.add(0, n);   // indoor sides first
        }
        for (BlockPos p : cells) {
            if (!plan.blocks().containsKey(p) && !nearFogWindow(plan, p)) {
                plan.put(p, light(level));
                return;
            }
        }
    }

    private static boolean nearFogWindow(DreamPlan plan, BlockPos pos) {
        // Checks all six neighbours for either fogged glass block.
        for (Direction d : Direction.values()) {
            BlockState s = plan.get(pos.relative(d));
            if (s.is(Blocks.LIGHT_GRAY_STAINED_GLASS) || s.is(Blocks.LIGHT_GRAY_STAINED_GLASS_PANE)) return true;
        }
        return false;
    }

    /** A solid full cube: no block entities, no falling blocks, no props, no light sources, no leaves. */
    private static boolean fullPlain(BlockState state) {
        Block block = state.getBlock();
        // The collision test uses an empty block getter at the origin, so only the state's own
        // shape decides whether it is a full cube.
        return !state.isAir() && !(block instanceof EntityBlock) && !(block instanceof FallingBlock)
                && !(block instanceof WingsPropBlock) && state.getLightEmission() == 0
                && !state.is(BlockTags.LEAVES)
                && state.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** The dreamer's nth most-placed full plain block, from their palette. */
    private static Optional<BlockState> favouriteFull(Ledger ledger, int rank) {
        // Sorts the palette by placement count, highest first, then keeps only registered full
        // plain blocks in their default state. Rank 0 is the favourite.
        List<BlockState> ranked = ledger.palette().entrySet().stream()
                .sorted(Map.Entry.<ResourceLocation, Integer>comparingByValue().reversed())
                .map(e -> BuiltInRegistries.BLOCK.getOptional(e.getKey()))
                .flatMap(Optional::stream)
                .map(Block::defaultBlockState)
                .filter(DreamBuilder::fullPlain)
                .toList();
        // Returns empty when fewer than rank plus one blocks qualify.
        return rank < ranked.size() ? Optional.of(ranked.get(rank)) : Optional.empty();
    }

    private static Optional<BlockState> mostCommonSolid(List<TemplateBlock> blocks) {
        // Counts only full plain blocks, and the highest count is returned in its default state.
        Map<Block, Integer> counts = new HashMap<>();
        for (TemplateBlock b : blocks) {
            if (fullPlain(b.state())) counts.merge(b.state().getBlock(), 1, Integer::sum);
        }
        return counts.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(e -> e.getKey().defaultBlockState());
    }

    /** A 3x3 floor under `feet`, with air at feet and head. */
    private static BlockPos platform(DreamPlan plan, BlockPos feet, BlockState floor) {
        // Overwrites whatever the plan had under and at the stand, making a standable 3x3 pad.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) plan.put(feet.offset(dx, -1, dz), floor);
        }
        plan.put(feet, Blocks.AIR.defaultBlockState());
        plan.put(feet.above(), Blocks.AIR.defaultBlockState());
        return feet;
    }

    /** The dreamer's bed: the hearth first, then recorded beds by sleeps, then the respawn point. */
    private static Optional<BedInfo> homeBed(ServerPlayer player) {
        // Candidates are ordered as hearth, then recorded beds by sleep count, then respawn point.
        // The LinkedHashSet below drops repeats while keeping that order.
        List<GlobalPos> candidates = new ArrayList<>();
        DirectorHooks.hearth(player).ifPresent(candidates::add);
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        ledger.beds().stream()
                .sorted(java.util.Comparator.comparingInt(Ledger.BedRecord::sleeps).reversed())
                .map(Ledger.BedRecord::pos)
                .forEach(candidates::add);
        if (player.getRespawnPosition() != null) {
            candidates.add(GlobalPos.of(player.getRespawnDimension(), player.getRespawnPosition()));
        }
        for (GlobalPos pos : new LinkedHashSet<>(candidates)) {
            ServerLevel level = player.server.getLevel(pos.dimension());
            // Unknown dimensions and wings levels are skipped, so the dream never links to a bed
            // inside the dream space.
            if (level == null || WingsDimension.isWings(level)) continue;
            Optional<BedInfo> bed = BedInfo.at(level, pos.pos());
            if (bed.isPresent()) return bed;
        }
        return Optional.empty();
    }

    /** The real floor under the bed: full plain blocks only. */
    private static Optional<BlockState> floorUnder(ServerPlayer player, BedInfo bed) {
        ServerLevel level = player.server.getLevel(bed.foot().dimension());
        BlockPos under = bed.foot().pos().below();
        // An unloaded cell gives empty rather than loading the chunk.
        if (level == null || !level.isLoaded(under)) return Optional.empty();
        BlockState state = level.getBlockState(under);
        return fullPlain(state) ? Optional.of(state) : Optional.empty();
    }

    // -------------------------------------------------------- the builds

    /**
     * Place a planned dream plot: clear the area, place the plan block by
     * block over several ticks and load the kept block entities. Calls
     * `onFinished` when the build completes or fails.
     */
    public static final class PlotJob extends BuildJob {
        private final int plotIndex;
        @Nullable private final DreamPlan plan;
        @Nullable private final BoundingBox clearBox;
        /**
         * A fixed list of the plan's entries taken when the job is made, walked by cursor.
         */
        private final List<Map.Entry<BlockPos, BlockState>> entries;
        private final java.util.function.Consumer<PlotJob> onFinished;
        /**
         * Index of the next entry to place, kept across calls.
         */
        private int cursor;
        /**
         * Set on the first call, so the entity sweep runs only once.
         */
        private boolean entitiesCleared;
        private boolean succeeded;

        /** Cells the clear scan reads per tick. */
        static final int SCAN_PER_TICK = 32_768;
        /**
         * Linear index into the clear box, kept across calls so the scan resumes.
         */
        private long clearCursor;

        public PlotJob(String name, ServerLevel wings, int plotIndex, @Nullable BoundingBox clearBox,
                       @Nullable DreamPlan plan, java.util.function.Consumer<PlotJob> onFinished) {
            // The footprint chunks are passed to BuildJob, together with the wings edit channel.
            super(name, wings.dimension(), footprint(plotIndex, clearBox, plan), BlockEditBudget.Channel.WINGS);
            this.plotIndex = plotIndex;
            this.plan = plan;
            // clamp the clear too, so it never reaches into another plot
            this.clearBox = clearBox == null ? null : WingsPlots.clampToPlot(plotIndex, clearBox);
            // With no plan there are no entries, so only the clear runs.
            this.entries = plan == null ? List.of() : new ArrayList<>(plan.blocks().entrySet());
            this.onFinished = onFinished;
        }

        /** Clear box ∪ plan box, chunked - the area the build will touch. */
        private static List<ChunkPos> footprint(int plotIndex, @Nullable BoundingBox clearBox, @Nullable DreamPlan plan) {
            // A LinkedHashSet drops chunks shared by both boxes. With neither box, the plot
            // centre's chunk is used so the list is never empty.
            java.util.Set<ChunkPos> out = new java.util.LinkedHashSet<>();
            if (clearBox != null) out.addAll(BuildJob.chunksOf(net.minecraft.world.phys.AABB.of(WingsPlots.clampToPlot(plotIndex, clearBox))));
            if (plan != null) out.addAll(BuildJob.chunksOf(net.minecraft.world.phys.AABB.of(plan.box())));
            if (out.isEmpty()) out.add(new ChunkPos(WingsPlots.centre(plotIndex)));
            return new java.util.ArrayList<>(out);
        }

        public int plotIndex() { return plotIndex; }

        @Nullable public DreamPlan plan() { return plan; }

        @Nullable public BoundingBox clearBox() { return clearBox; }

        public boolean succeeded() { return succeeded; }

        @Override
        protected int maxWaitTicks() { return 900; }

        @Override
        protected boolean place(ServerLevel level) {
            // Removing entities first means items from emptied containers or broken blocks later
            // in the clear are not swept by it.
            if (!entitiesCleared) {
                entitiesCleared = true;
                if (clearBox != null) removeDreamEntities(level, net.minecraft.world.phys.AABB.of(clearBox));
            }
            if (clearBox != null) {
                long sx = clearBox.getXSpan();
                long sy = clearBox.getYSpan();
                long sz = clearBox.getZSpan();
                // The cell count is a long so large boxes do not overflow int.
                long cells = sx * sy * sz;
                BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                int scanned = 0;
                while (clearCursor < cells) {
                    // the scan itself is limited per tick, not only the edits
                    if (scanned++ >= SCAN_PER_TICK) return false;
                    long i = clearCursor;
                    // x varies fastest, then z, then y: with sx 10 and sz 4, index 57 gives x 7, z
                    // 1, y 1.
                    int x = (int) (i % sx);
                    int z = (int) ((i / sx) % sz);
                    int y = (int) (i / (sx * sz));
                    m.set(clearBox.minX() + x, clearBox.minY() + y, clearBox.minZ() + z);
                    BlockState current = level.getBlockState(m);
                    // Air is skipped. A cell already holding the planned state is left alone, and
                    // anything else becomes air and is placed again later from the entries.
                    if (!current.isAir()) {
                        BlockState wanted = plan == null ? Blocks.AIR.defaultBlockState() : plan.get(m);
                        // BlockStates are shared instances, so reference comparison tests for the
                        // same state.
                        if (current != wanted) {
                            // When the edit budget runs out, clearCursor is not advanced, so this
                            // cell is checked again next call.
                            if (budgetLeft() <= 0) return false;
                            // Containers are emptied through WingsCopy.empty before their block is
                            // removed.
                            if (current.hasBlockEntity()) WingsCopy.empty(level, m.immutable());
                            placeBlock(level, m.immutable(), Blocks.AIR.defaultBlockState());
                        }
                    }
                    clearCursor++;
                }
            }
            // Placement starts only after the whole clear box has been scanned.
            while (cursor < entries.size()) {
                if (budgetLeft() <= 0) return false;
                Map.Entry<BlockPos, BlockState> e = entries.get(cursor++);
                BlockPos pos = e.getKey();
                BlockState wanted = e.getValue();
                // Blocks already in the wanted state are not placed again. A matching block entity
                // is emptied instead, so it starts from the planned data.
                if (level.getBlockState(pos) != wanted) {
                    placeBlock(level, pos, wanted);
                } else if (wanted.hasBlockEntity()) {
                    WingsCopy.empty(level, pos);
                }
                // Block entities and blocks outside the minecraft namespace are checked with
                // unsafeAt. If that reports true, the cell is set to air and its data is skipped.
                if (wanted.hasBlockEntity()
                        || !"minecraft".equals(BuiltInRegistries.BLOCK.getKey(wanted.getBlock()).getNamespace())) {
                    if (WingsCopy.unsafeAt(level, pos)) {
                        placeBlock(level, pos, Blocks.AIR.defaultBlockState());     // unsafe here: leave it empty
                        continue;
                    }
                }
                // plan is never null here, because a null plan leaves entries empty and this loop
                // never runs.
                CompoundTag nbt = plan.blockEntities().get(pos);
                if (nbt != null) {
                    BlockEntity be = level.getBlockEntity(pos);
                    if (be != null) {
                        try {
                            be.loadWithComponents(nbt, level.registryAccess());
                            be.setChanged();
                            // Flag 2 sends the changed block entity to clients without a neighbour
                            // update.
                            level.sendBlockUpdated(pos, e.getValue(), e.getValue(), 2);
                        } catch (RuntimeException ex) {
                            MiraLia.LOGGER.debug("[SFO] dream block entity at {} skipped", pos, ex);
                        }
                    }
                }
            }
            // Returning true reports that every cell has been cleared and every entry placed.
            return true;
        }

        @Override
        protected void onComplete(ServerLevel level) {
            // succeeded is set before the callback, so onFinished can read it.
            succeeded = true;
            onFinished.accept(this);
        }

        @Override
        protected void onFailed(ServerLevel level, String reason) {
            // The BuildJob failure handling runs first, then the callback sees succeeded false.
            super.onFailed(level, reason);
            succeeded = false;
            onFinished.accept(this);
        }
    }

    /** Removes tagged dream entities, dropped items and experience orbs in the box. */
    static int removeDreamEntities(ServerLevel level, net.minecraft.world.phys.AABB box) {
        // The box is widened by one block on every side. Items and orbs are removed whether or not
        // they carry the tag. Returns how many entities were discarded.
        List<net.minecraft.world.entity.Entity> doomed = level.getEntitiesOfClass(
                net.minecraft.world.entity.Entity.class,
                box.inflate(1),
                e -> e.getTags().contains(DREAM_TAG)
                        || e instanceof net.minecraft.world.entity.item.ItemEntity
                        || e instanceof net.minecraft.world.entity.ExperienceOrb);
        doomed.forEach(net.minecraft.world.entity.Entity::discard);
        return doomed.size();
    }

    /** Empties the containers in the box and returns their items, reading only loaded chunks. */
    static List<net.minecraft.world.item.ItemStack> collectContainers(ServerLevel level, BoundingBox box) {
        return collectContainers(level, box, false);
    }

    /** Empties the containers in the box and returns their items, loading chunks when `forceLoad` is set. */
    static List<net.minecraft.world.item.ItemStack> collectContainers(ServerLevel level, BoundingBox box, boolean forceLoad) {
        List<net.minecraft.world.item.ItemStack> items = new ArrayList<>();
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds down for
        // negatives, so x -1 falls in chunk -1.
        int cx0 = box.minX() >> 4;
        int cx1 = box.maxX() >> 4;
        int cz0 = box.minZ() >> 4;
        int cz1 = box.maxZ() >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk = forceLoad
                        ? level.getChunk(cx, cz) : level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                // Walks a copy of the chunk's block-entity positions, so emptying containers does
                // not iterate over the live map, and skips those outside the box.
                for (BlockPos pos : List.copyOf(chunk.getBlockEntities().keySet())) {
                    if (!box.isInside(pos)) continue;
                    items.addAll(WingsCopy.empty(level, pos));
                }
            }
        }
        return items;
    }
}
