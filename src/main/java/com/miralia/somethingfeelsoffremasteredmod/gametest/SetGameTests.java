package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropData;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropKind;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;
import com.miralia.somethingfeelsoffremasteredmod.world.set.SetBlueprint;
import com.miralia.somethingfeelsoffremasteredmod.world.set.SetPlan;
import com.miralia.somethingfeelsoffremasteredmod.world.set.SetProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Builds a small oak room, snapshots it, turns the snapshot into a Set and
 * places it: the door walled over, the chest, torch and bed left out, a spike
 * mark where the bed was, and every window walled but one cut into the front.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class SetGameTests {

    /**
     * Because prefixing is off, this bare name is the template used, not one prefixed with the
     * class name.
     */
    private static final String EMPTY = "empty";
    /**
     * The same string always gives the same UUID, so revertAll at the end finds exactly the props
     * that plan.place recorded under this owner.
     */
    private static final UUID OWNER = UUID.nameUUIDFromBytes("sfo-set-test".getBytes());
    /**
     * Forty one-tick retries fit well inside setFromSnapshot's 200-tick timeout, so a stalled plan
     * fails with its placed/size count rather than a bare timeout.
     */
    private static final int MAX_PLACE_TICKS = 40;

    /** The processor's small rules, on their own — no world needed. */
    @GameTest(template = EMPTY)
    public static void setRules(GameTestHelper helper) {
        // Problems are collected rather than failing at the first one, so a single run reports
        // every broken rule.
        List<String> problems = new ArrayList<>();
        BlockState main = Blocks.STONE_BRICKS.defaultBlockState();

        // Wood gets stripped or darkened
        check(problems, SetProcessor.darken(Blocks.OAK_LOG.defaultBlockState()).is(Blocks.STRIPPED_OAK_LOG),
                "oak log is not stripped");
        check(problems, SetProcessor.darken(Blocks.BIRCH_PLANKS.defaultBlockState()).is(Blocks.DARK_OAK_PLANKS),
                "birch planks are not darkened");
        check(problems, SetProcessor.darken(Blocks.SPRUCE_STAIRS.defaultBlockState()).is(Blocks.DARK_OAK_STAIRS),
                "spruce stairs are not darkened");

        // A diamond block isn't picked up, and a torch is dropped rather than copied
        check(problems, SetProcessor.replacement(Blocks.DIAMOND_BLOCK.defaultBlockState(), main, null, null) == main,
                "a diamond block is copied");
        check(problems, SetProcessor.replacement(Blocks.TORCH.defaultBlockState(), main, null, null).isAir(),
                "a torch is not dropped");

        // Slab and stairs variants are found by name
        BlockState slab = SetProcessor.variant(main, "_slab", SlabBlock.class);
        check(problems, slab != null && slab.is(Blocks.STONE_BRICK_SLAB),
                "stone bricks have no slab variant: " + slab);
        BlockState stairs = SetProcessor.variant(Blocks.DARK_OAK_PLANKS.defaultBlockState(), "_stairs", StairBlock.class);
        check(problems, stairs != null && stairs.is(Blocks.DARK_OAK_STAIRS),
                "dark oak planks have no stairs variant");

        // Stairs become the main block when the main block has no stairs variant
        check(problems, SetProcessor.replacement(Blocks.QUARTZ_STAIRS.defaultBlockState(), main, null, slab) == main,
                "stairs without a main stairs variant do not become the main block");

        // Oak planks must be in the prop_safe tag and diamond must not be. The diamond block in
        // buildHouse relies on that to become the main block.
        check(problems, Blocks.OAK_PLANKS.defaultBlockState().is(SetProcessor.PROP_SAFE),
                "the prop_safe tag is missing");
        check(problems, !Blocks.DIAMOND_BLOCK.defaultBlockState().is(SetProcessor.PROP_SAFE),
                "diamond is prop_safe");

        // Natural leaves count as vegetation to ignore. Once PERSISTENT is set they no longer do.
        check(problems, SetProcessor.isIgnorable(Blocks.SHORT_GRASS.defaultBlockState())
                        && SetProcessor.isIgnorable(Blocks.OAK_LEAVES.defaultBlockState())
                        && !SetProcessor.isIgnorable(Blocks.OAK_LEAVES.defaultBlockState()
                                .setValue(LeavesBlock.PERSISTENT, true)),
                "vegetation rules are wrong");

        finish(helper, problems);
    }

    /** Snapshot a room, carve it into a Set, and walk the whole thing. */
    @GameTest(template = EMPTY, batch = "sfo_set", timeoutTicks = 200)
    public static void setFromSnapshot(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        buildHouse(helper, true);

        // Save what the world holds before a single block of the Set goes in
        BlockPos min = helper.absolutePos(BlockPos.ZERO);
        Map<BlockPos, BlockState> before = new HashMap<>();
        // betweenClosed reuses one mutable position, which is why each key is made immutable. The
        // offsets are inclusive, so this covers 5x4x5 cells, the same box the snapshot takes.
        for (BlockPos p : BlockPos.betweenClosed(min, min.offset(4, 3, 4))) {
            before.put(p.immutable(), level.getBlockState(p));
        }

        // Height 4 covers the stone floor, two wall layers and the plank roof (y 0 to 3).
        CompoundTag template = HearthSnapshots.take(level, min, new Vec3i(5, 4, 5));
        if (template == null) {
            helper.fail("the snapshot failed");
            return;
        }

        // A fixed seed keeps every run the same. The exact cells checked below, such as the front
        // window at 1,2,0, are what this seed produces.
        SetProcessor.Result result = SetProcessor.process(template, RandomSource.create(7L));
        if (result.blueprint() == null) {
            helper.fail("no blueprint: " + result.failure());
            return;
        }
        SetBlueprint bp = result.blueprint();

        check(problems, bp.sizeX() == 5 && bp.sizeY() == 4 && bp.sizeZ() == 5,
                "blueprint size " + bp.sizeX() + "x" + bp.sizeY() + "x" + bp.sizeZ());
        check(problems, bp.main().is(Blocks.DARK_OAK_PLANKS), "main block is " + bp.main());
        // The door sits in the z = 0 wall, which is the north side.
        check(problems, bp.front() == Direction.NORTH, "front is " + bp.front());

        // The door in the front wall is walled over with the main block
        check(problems, is(bp.at(2, 1, 0), bp.main()) && is(bp.at(2, 2, 0), bp.main()),
                "the door is not walled");
        // The corner log is stripped
        check(problems, bp.at(0, 1, 0) != null && bp.at(0, 1, 0).is(Blocks.STRIPPED_OAK_LOG),
                "the log corner is " + bp.at(0, 1, 0));
        // The diamond block becomes the main block, and the chest isn't copied at all
        check(problems, is(bp.at(4, 1, 1), bp.main()), "the diamond block was copied: " + bp.at(4, 1, 1));
        // The chest's cell is left as air. The Effigy check below expects it to stand in that same
        // cell, 1,1,1.
        check(problems, air(bp.at(1, 1, 1)), "the chest was copied: " + bp.at(1, 1, 1));
        // Nor is the torch on the wall
        check(problems, air(bp.at(1, 2, 3)), "the torch was copied");
        // The bed foot is dropped and a spike mark takes the head's place
        check(problems, air(bp.at(2, 1, 2)), "the bed foot was copied");
        check(problems, bp.at(2, 1, 3) != null && bp.at(2, 1, 3).is(ModBlocks.SPIKE_MARK.get()),
                "no spike mark where the bed was: " + bp.at(2, 1, 3));

        // The side windows are walled: their cells are solid main block now
        for (BlockPos w : List.of(new BlockPos(0, 2, 2), new BlockPos(4, 2, 2))) {
            BlockState s = bp.at(w.getX(), w.getY(), w.getZ());
            check(problems, is(s, bp.main()), "a side window is not walled: " + s);
        }
        // Exactly one window stays open, cut into the front wall
        int glass = 0;
        for (int y = 0; y < bp.sizeY(); y++) {
            for (int z = 0; z < bp.sizeZ(); z++) {
                for (int x = 0; x < bp.sizeX(); x++) {
                    BlockState s = bp.at(x, y, z);
                    if (s != null && (s.is(Blocks.GLASS) || s.is(Blocks.GLASS_PANE))) glass++;
                }
            }
        }
        // Before processing, the house held glass in the west wall and a pane in the east wall.
        // Both must be gone, leaving only the new front window.
        check(problems, glass == 1, glass + " windows left open (want exactly 1)");
        check(problems, bp.at(1, 2, 0) != null && bp.at(1, 2, 0).is(Blocks.GLASS),
                "no window cut into the front wall at 1,2,0: " + bp.at(1, 2, 0));

        // The Effigy stands behind it on the floor, looking out through it
        check(problems, new BlockPos(1, 1, 1).equals(bp.effigy()),
                "the Effigy is not behind the front window: " + bp.effigy());
        check(problems, bp.effigyFacing() == bp.front(),
                "the Effigy looks " + bp.effigyFacing() + ", not out the front");

        // The room holds exactly one sign, so one text is expected.
        check(problems, bp.signs().size() == 1, "sign texts: " + bp.signs().size());

        // Turning the blueprint east brings the front and the door round with it
        Rotation toEast = bp.rotationFacing(Direction.EAST);
        check(problems, toEast.rotate(bp.front()) == Direction.EAST, "rotationFacing(EAST) gives " + toEast);
        BlockPos doorEast = bp.rotate(2, 1, 0, toEast);
        // With the front turned east, the door from the z = 0 wall lands in the last x column of
        // the rotated blueprint.
        check(problems, doorEast.getX() == bp.rotatedX(toEast) - 1,
                "the door does not turn to the east side: " + doorEast);

        // Now build it
        SetPlan plan = SetPlan.create(bp, Rotation.NONE, min, level);
        placeUntilDone(helper, level, plan, 0, () -> {
            check(problems, level.getBlockState(helper.absolutePos(new BlockPos(2, 1, 0))).is(Blocks.DARK_OAK_PLANKS),
                    "the door is still there");
            check(problems, level.getBlockState(helper.absolutePos(new BlockPos(1, 1, 1))).isAir(),
                    "the chest is there");
            // The spike mark stands where the bed was
            check(problems, level.getBlockState(helper.absolutePos(new BlockPos(2, 1, 3))).is(ModBlocks.SPIKE_MARK.get()),
                    "no spike mark placed");

            // The walled door is recorded as a prop of the door, not of the
            // block that fills its hole
            PropData.Entry door = PropTracker.get(level, helper.absolutePos(new BlockPos(2, 1, 0))).orElse(null);
            check(problems, door != null && door.kind() == PropKind.PROP
                            && door.originalState().is(Blocks.OAK_DOOR),
                    "the walled door is not a PROP of the door: " + door);

            // The chest is recorded too
            PropData.Entry chest = PropTracker.get(level, helper.absolutePos(new BlockPos(1, 1, 1))).orElse(null);
            check(problems, chest != null && chest.originalState().is(Blocks.CHEST),
                    "the chest is not recorded");

            // The lone sign is waxed and its lines are reversed
            BlockEntity signEntity = level.getBlockEntity(helper.absolutePos(new BlockPos(3, 2, 1)));
            if (signEntity instanceof SignBlockEntity sign) {
                check(problems, sign.isWaxed(), "the Set's sign is not waxed");
                // buildHouse writes "ONE" on line 0 and "TWO" on line 1. Reversed, line 3 reads
                // ONE and line 2 reads TWO.
                check(problems, "ONE".equals(sign.getFrontText().getMessage(3, false).getString())
                                && "TWO".equals(sign.getFrontText().getMessage(2, false).getString()),
                        "the lone sign does not read backwards");
            } else {
                problems.add("the sign is gone");
            }

            // Reverting puts every block back where it was
            int restored = PropTracker.revertAll(level.getServer(), OWNER);
            check(problems, restored > 0, "nothing was restored");
            for (Map.Entry<BlockPos, BlockState> e : before.entrySet()) {
                BlockState now = level.getBlockState(e.getKey());
                // Block states are shared instances per property combination, so identity
                // comparison is enough here. It stops at the first mismatch to keep the report
                // short.
                if (now != e.getValue()) {
                    problems.add("not restored at " + e.getKey().toShortString() + ": " + now + " (was " + e.getValue() + ")");
                    break;
                }
            }
            finish(helper, problems);
        });
    }

    /** A Set with no bed still gets a spike mark, inside on the floor. */
    @GameTest(template = EMPTY)
    public static void setMarkWithoutBed(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        buildHouse(helper, false);

        BlockPos min = helper.absolutePos(BlockPos.ZERO);
        CompoundTag template = HearthSnapshots.take(helper.getLevel(), min, new Vec3i(5, 4, 5));
        if (template == null) {
            helper.fail("the snapshot failed");
            return;
        }

        // Unlike setFromSnapshot, a missing blueprint here is reported without the processor's
        // failure text.
        SetBlueprint bp = SetProcessor.process(template, RandomSource.create(11L)).blueprint();
        if (bp == null) {
            helper.fail("no blueprint");
            return;
        }

        BlockPos mark = bp.bed();
        check(problems, mark != null, "no spike mark without a bed");
        if (mark != null) {
            check(problems, bp.at(mark.getX(), mark.getY(), mark.getZ()).is(ModBlocks.SPIKE_MARK.get()),
                    "the mark cell is " + bp.at(mark.getX(), mark.getY(), mark.getZ()));
            // The walls take x and z 0 and 4, so the inside is 1 to 3 on both. y 1 is the first
            // layer above the stone floor.
            check(problems, mark.getY() == 1 && mark.getX() > 0 && mark.getX() < 4
                            && mark.getZ() > 0 && mark.getZ() < 4,
                    "the mark is not inside on the floor: " + mark);
            // The mark and the Effigy must not share a cell.
            check(problems, !mark.equals(bp.effigy()), "the mark is where the Effigy stands");
        }

        finish(helper, problems);
    }

    // -------------------------------------------------------------------------

    private static void placeUntilDone(GameTestHelper helper, ServerLevel level,
                                       SetPlan plan, int tries, Runnable then) {
    // The callback runs only once, on the call where place reports the plan finished. Every later
    // check depends on the Set being fully placed.
    if (plan.place(level, OWNER)) {
        then.run();
        return;
    }
    if (tries >= MAX_PLACE_TICKS) {
        helper.fail("the plan did not finish in " + MAX_PLACE_TICKS
            + " ticks (" + plan.placed() + "/" + plan.size() + ")");
        return;
    }
    // Each retry is scheduled one tick later rather than looped, so the plan gets a fresh server
    // tick per call. Counting the first call, place runs at most MAX_PLACE_TICKS + 1 times.
    helper.runAfterDelay(1, () -> placeUntilDone(helper, level, plan, tries + 1, then));
    }

    /**
     * A 5x5 oak room with log corners, a stone floor and a plank roof. The
     * north wall has a door, the west wall glass, the east wall a glass pane;
     * inside are a chest, a diamond block, a wall torch, a sign and optionally
     * a bed.
     */
    private static void buildHouse(GameTestHelper helper, boolean withBed) {
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                set(helper, x, 0, z, Blocks.STONE.defaultBlockState());
                // Corners are edges as well, and the corner test is checked first. Edge cells that
                // are not corners get planks, and inner cells become air on y 1 and 2.
                boolean edge = x == 0 || z == 0 || x == 4 || z == 4;
                boolean corner = (x == 0 || x == 4) && (z == 0 || z == 4);
                for (int y = 1; y <= 2; y++) {
                    set(helper, x, y, z,
                            !edge ? Blocks.AIR.defaultBlockState()
                            : corner ? Blocks.OAK_LOG.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState());
                }
                set(helper, x, 3, z, Blocks.OAK_PLANKS.defaultBlockState());
            }
        }
        set(helper, 2, 1, 0, Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH).setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(helper, 2, 2, 0, Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH).setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        set(helper, 0, 2, 2, Blocks.GLASS.defaultBlockState());
        set(helper, 4, 2, 2, Blocks.GLASS_PANE.defaultBlockState());
        // setMarkWithoutBed builds without the bed to check that a spike mark is still placed.
        if (withBed) {
            set(helper, 2, 1, 2, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.FOOT));
            set(helper, 2, 1, 3, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.HEAD));
        }
        set(helper, 1, 1, 1, Blocks.CHEST.defaultBlockState());
        // A full block that isn't prop_safe: it has to become the main block
        set(helper, 4, 1, 1, Blocks.DIAMOND_BLOCK.defaultBlockState());
        set(helper, 1, 2, 3, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.NORTH));
        set(helper, 3, 2, 1, Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, Direction.SOUTH));
        // The sign's block entity exists only after setBlock. If it is missing, the sign stays
        // blank and the reversed-text check later fails. The true argument writes the front text.
        if (helper.getLevel().getBlockEntity(helper.absolutePos(new BlockPos(3, 2, 1))) instanceof SignBlockEntity sign) {
            sign.setText(new SignText().setMessage(0, Component.literal("ONE")).setMessage(1, Component.literal("TWO")), true);
        }
    }

    private static void set(GameTestHelper helper, int x, int y, int z, BlockState state) {
        // UPDATE_CLIENTS alone sends no block updates to neighbours, so the door and bed halves
        // are placed one by one as given.
        helper.getLevel().setBlock(helper.absolutePos(new BlockPos(x, y, z)), state, Block.UPDATE_CLIENTS);
    }

    private static boolean is(BlockState state, BlockState expected) {
        // Identity comparison, as with shared block states; a null cell never matches.
        return state != null && state == expected;
    }

    private static boolean air(BlockState state) {
        return state != null && state.isAir();
    }

    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) {
            problems.add(message);
        }
    }

    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] set: {}", p));
        // Every problem is logged, but the failure message carries only the first five.
        helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
    }
}
