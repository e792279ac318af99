/*
 * Three in-world game tests check Understudy and spike mark behaviour: a replay goal must leave
 * the replayed pitch on the entity, an Understudy stepping on a sculk sensor must not wake it
 * while a pig stepping on a second sensor does, and a PERMANENT spike mark must resist a bucket
 * and flowing water while an ordinary mark is washed away. Each test builds its own stone blocks
 * on the empty template, places blocks and entities by coordinates relative to the test structure,
 * and then judges the result in callbacks scheduled with runAfterDelay. The last two tests collect
 * messages through check and report them all at once through finish.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.block.SpikeMarkBlock;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.understudy.ReplayTrackGoal;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.entity.SculkSensorBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-world tests of Understudy entity behaviour and of spike marks.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class UnderstudyEntityGameTests {

    /**
     * The pitch of every frame of the replayed track; it must still be the entity's
     * {@code xRot} after the AI step.
     */
    private static final float PITCH = 30.0f;

    /**
     * The 60-tick timeout leaves room after the 20-tick check, so the verdict comes from the check
     * and not from a timeout.
     */
    @GameTest(template = EMPTY, batch = "sfo_understudy", timeoutTicks = 60)
    public static void replayPitchKept(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A stone floor at y 1 over relative x and z 0 to 4, so entities placed at y 2 stand on
        // it.
        for (int x = 0; x < 5; x++)
            for (int z = 0; z < 5; z++)
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);

        // create can return null, and the test fails and returns at once rather than hitting a
        // null pointer later.
        UnderstudyEntity subject = ModEntities.UNDERSTUDY.get().create(level);
        if (subject == null) {
            helper.fail("no Understudy entity");
            return;
        }
        List<Vec3> positions = new ArrayList<>();
        List<float[]> rotations = new ArrayList<>();
        // absoluteVec turns structure-relative coordinates into world ones; 2.5 centres the entity
        // on block column 2,2.
        Vec3 spawn = helper.absoluteVec(new Vec3(2.5, 2.0, 2.5));
        // All 20 frames share one position, so the replay holds the entity still and only the
        // rotation can change.
        for (int i = 0; i < 20; i++) {
            positions.add(spawn);
            rotations.add(new float[] { 0, PITCH });
        }
        // The entity spawns with pitch 0, so a pass cannot come from its starting pitch; only the
        // goal can bring xRot to 30.
        subject.moveTo(spawn.x, spawn.y, spawn.z, 0f, 0f);
        level.addFreshEntity(subject);
        // The goal is added only after the entity is in the level.
        subject.addBehaviourGoal(1, new ReplayTrackGoal(subject, positions, rotations, false, null));

        // Discarding before the comparison removes the entity whether the test passes or fails.
        helper.runAfterDelay(20L, () -> {
            float xRot = subject.getXRot();
            subject.discard();
            // A 0.5 degree tolerance: an xRot of 29.7 passes, while 29.4 fails.
            if (Math.abs(xRot - PITCH) > 0.5f) {
                helper.fail("replay pitch not kept: xRot " + xRot + " after the AI step (expected " + PITCH + ")");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * A sculk sensor does not wake when a private Understudy steps on it. A control pig
     * on the neighbouring sculk sensor keeps the assertion from passing vacuously when
     * the sensor does not respond at all.
     */
    @GameTest(template = EMPTY, batch = "sfo_understudy")
    public static void sculkSensorNotWoken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<String> failures = new ArrayList<>();
        for (int x = 0; x < 5; x++)
            for (int z = 0; z < 5; z++)
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);

        // The two sensors sit diagonally apart on the floor, one for the Understudy and one for
        // the control pig.
        BlockPos subjectSensor = new BlockPos(1, 2, 1);
        BlockPos controlSensor = new BlockPos(3, 2, 3);
        helper.setBlock(subjectSensor, Blocks.SCULK_SENSOR);
        helper.setBlock(controlSensor, Blocks.SCULK_SENSOR);

        UnderstudyEntity subject = ModEntities.UNDERSTUDY.get().create(level);
        Pig control = EntityType.PIG.create(level);
        if (subject == null || control == null) {
            helper.fail("could not create the entities");
            return;
        }
        // A sculk sensor is half a block tall, so y 2.5 is its top face.
        Vec3 subjectFeet = helper.absoluteVec(new Vec3(1.5, 2.5, 1.5));
        // With physics on, move collides with the sensor instead of passing through it.
        subject.noPhysics = false;
        subject.moveTo(subjectFeet.x, subjectFeet.y, subjectFeet.z, 0f, 0f);
        // The first move drops the entity 0.1 onto the sensor top, where collision stops it and
        // marks it on the ground; the second adds 0.05 sideways as the step.
        subject.move(MoverType.SELF, new Vec3(0, -0.1, 0));
        subject.move(MoverType.SELF, new Vec3(0.05, -0.1, 0)); // a step across the sensor
        // This check proves the Understudy really landed; without it, a sensor that stayed asleep
        // would prove nothing.
        check(failures, subject.onGround(), "the Understudy is not standing on the sensor");

        // After 6 ticks the subject sensor is checked, and only then is the pig moved, so it
        // cannot disturb the first check.
        helper.runAfterDelay(6L, () -> {
            check(failures, !woken(level, helper.absolutePos(subjectSensor)),
                    "a private Understudy stepping on a sculk sensor woke it (a real vibration)");
            // Control: the sensor demonstrably responds to the same kind of step.
            Vec3 controlFeet = helper.absoluteVec(new Vec3(3.5, 2.5, 3.5));
            control.moveTo(controlFeet.x, controlFeet.y, controlFeet.z, 0f, 0f);
            control.move(MoverType.SELF, new Vec3(0, -0.1, 0));
        });
        // At tick 12 the control sensor has had 6 ticks to react to the pig.
        helper.runAfterDelay(12L, () -> {
            check(failures, woken(level, helper.absolutePos(controlSensor)),
                    "control: a pig on a sculk sensor did not wake it (the test does not step on it)");
            finish(helper, failures);
        });
    }

    /**
     * A {@code PERMANENT} spike mark survives flowing water and a water bucket emptied
     * onto it. An ordinary mark, with the same water, must still be washed away.
     */
    @GameTest(template = EMPTY, timeoutTicks = 80)
    public static void permanentMarkResistsFluid(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A floor and side walls for the corridor, and a floor row under the bucket cell.
        for (int x = 0; x <= 4; x++) {
            helper.setBlock(new BlockPos(x, 1, 2), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 2, 1), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 2, 3), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.STONE); // floor under the bucket cell
        }
        // End walls at x 0 and x 4 confine the water to corridor cells 1 to 3.
        helper.setBlock(new BlockPos(0, 2, 2), Blocks.STONE); // west wall
        helper.setBlock(new BlockPos(4, 2, 2), Blocks.STONE); // east wall

        BlockState permanent = ModBlocks.SPIKE_MARK.get().defaultBlockState()
                .setValue(SpikeMarkBlock.PERMANENT, true);
        BlockState ordinary = ModBlocks.SPIKE_MARK.get().defaultBlockState();
        // The marks sit on either side of the source cell at x 2, so each one gets flow from one
        // side.
        BlockPos permanentPos = new BlockPos(1, 2, 2);
        BlockPos ordinaryPos = new BlockPos(3, 2, 2);
        helper.setBlock(permanentPos, permanent);
        helper.setBlock(ordinaryPos, ordinary);

        // A water bucket emptied onto a PERMANENT mark must neither succeed nor replace it.
        BlockPos bucketPos = new BlockPos(0, 2, 0);
        // The bucket target is a separate permanent mark outside the corridor, at z 0.
        helper.setBlock(bucketPos, permanent);
        boolean emptied = ((BucketItem) Items.WATER_BUCKET).emptyContents(
                null, level, helper.absolutePos(bucketPos), null, null);
        // Either outcome fails the test: the call reporting success, or the block no longer being
        // a spike mark.
        if (emptied || !helper.getBlockState(bucketPos).is(ModBlocks.SPIKE_MARK.get())) {
            helper.fail("a water bucket replaced a PERMANENT spike mark");
            return;
        }
        // A water source between the two marks.
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.WATER);

        // 30 ticks gives the source time to spread one cell to each side; the 80-tick timeout
        // covers this wait.
        helper.runAfterDelay(30L, () -> {
            List<String> failures = new ArrayList<>();
            BlockState permanentIs = helper.getBlockState(permanentPos);
            check(failures, permanentIs.is(ModBlocks.SPIKE_MARK.get())
                            && permanentIs.getValue(SpikeMarkBlock.PERMANENT),
                    "flowing water washed away the PERMANENT spike mark (now " + permanentIs + ")");
            // An empty fluid state shows that water neither filled nor waterlogged the permanent
            // mark's cell.
            check(failures, level.getFluidState(helper.absolutePos(permanentPos)).isEmpty(),
                    "water flowed into the PERMANENT spike mark's cell");
            // Only PERMANENT marks resist the water.
            check(failures, !helper.getBlockState(ordinaryPos).is(ModBlocks.SPIKE_MARK.get()),
                    "an ordinary spike mark was not washed away (fluid behaviour changed for it); source cell "
                            + helper.getBlockState(new BlockPos(2, 2, 2)) + ", beyond "
                            + helper.getBlockState(ordinaryPos.east())
                            + ", below " + helper.getBlockState(ordinaryPos.below()));
            // All three water checks are reported together.
            finish(helper, failures);
        });
    }

    /**
     * Because && binds tighter than ||, this is true when a vibration is pending in the block
     * entity or when the sensor is in any phase other than INACTIVE.
     */
    private static boolean woken(ServerLevel level, BlockPos sensorPos) {
        return level.getBlockEntity(sensorPos) instanceof SculkSensorBlockEntity bse
                && bse.getVibrationData().getCurrentVibration() != null
                || SculkSensorBlock.getPhase(level.getBlockState(sensorPos)) != SculkSensorPhase.INACTIVE;
    }

    /**
     * Adds the message only when ok is false.
     */
    private static void check(List<String> failures, boolean ok, String message) {
        if (!ok) failures.add(message);
    }

    /**
     * Logs each message, then fails with a count and the messages joined, for example "2
     * problem(s): a | b".
     */
    private static void finish(GameTestHelper helper, List<String> failures) {
        if (failures.isEmpty()) {
            helper.succeed();
            return;
        }
        failures.forEach(f -> MiraLia.LOGGER.error("[SFO gametest] {}", f));
        helper.fail(failures.size() + " problem(s): " + String.join(" | ", failures));
    }

    /**
     * The annotations use this constant; with prefixing turned off, the template name is used as
     * it stands.
     */
    private static final String EMPTY = "empty";
}
