/*
 * Game tests for the mod's situational horror events. Each test builds a small world around a fake
 * server player, then forces a descent phase through inPhase and passes the event to delivers,
 * which checks canRun and then run. Every block edit goes through set, which remembers each
 * position's first prior state. Failures are gathered in a problems list instead of stopping at
 * the first. Each test calls done in a finally block, and done restores the blocks, clears the
 * hearth override, unpauses the stage director, removes the player and then passes or fails the
 * test with the gathered list.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.TensionModel;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.GhostTrackRecorder;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeReverts;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.MobHold;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.StillnessEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.HomeSpots;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.SoundHabits;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Game tests for events that only fire in a particular situation: each test builds the situation,
 * runs the event in a chosen phase and records every problem before reporting.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class SituationalEventGameTests {

    /**
     * Template name shared by every test. Because prefixing is turned off on the class, the name
     * is used as given.
     */
    private static final String EMPTY = "empty";

    /** Ticks to wait before running an event. */
    private static final int LIGHT_TICKS = 60;

    /**
     * The 200-tick timeout leaves room for the 60-tick wait plus cleanup. The knock event must run
     * while the front door is closed and must refuse once it is open.
     */
    @GameTest(template = EMPTY, batch = "sfo_situational_knock", timeoutTicks = 200)
    public static void knockAtHomecomingHour(GameTestHelper helper) {

        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        Map<BlockPos, BlockState> saved = new HashMap<>();
        // The player's UUID comes from this name, so each test uses its own name to get a player
        // distinct from the other tests'.
        ServerPlayer player = mockPlayer(helper, "sfo-situational-knock");
        Ledger ledger = player.getData(ModAttachments.LEDGER);

        // A stone roof three blocks over the player.
        BlockPos anchor = helper.absolutePos(new BlockPos(2, 2, 1));
        // The door lies three cells south of the anchor along z, in the same column.
        BlockPos door = helper.absolutePos(new BlockPos(2, 2, 4));
        // The roof is 9 by 10 cells at relative y 5, 90 stone blocks in all, and covers both the
        // anchor at z 1 and the door at z 4.
        for (int x = -2; x <= 6; x++) {
            for (int z = -2; z <= 7; z++) {
                set(level, saved, helper.absolutePos(new BlockPos(x, 5, z)), Blocks.STONE.defaultBlockState());
            }
        }

        // A closed oak door at z=4, opened later.
        BlockState oak = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
        set(level, saved, door, oak.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(level, saved, door.above(), oak.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

        // Hearth anchor and front door set directly.
        ledger.home().setHearthOverride(GlobalPos.of(level.dimension(), anchor));
        // Sets the front door after the hearth override and before HearthManager.invalidate, so
        // both ledger edits are in place when the hearth is invalidated.
        homeDoor(ledger, GlobalPos.of(level.dimension(), door));
        HearthManager.invalidate(player);
        // The player stands in the anchor's cell. Yaw 0 faces +Z, toward the door.
        stand(helper, player, 2.5, 2.0, 1.5, 0.0f, 0.0f);
        helper.runAfterDelay(LIGHT_TICKS, () -> {
            try {
                // Only the current hour counts as a homecoming hour.
                Arrays.fill(ledger.habits().homecomingHours(), 0);
                // hourOfDay is read again at each call, so an hour rollover between the two calls
                // would split the counts over two buckets.
                ledger.habits().countHomecoming(DayClock.hourOfDay());
                ledger.habits().countHomecoming(DayClock.hourOfDay());

                // The body runs synchronously, and the real phase is back in place before the door
                // is opened.
                inPhase(level.getServer(), DescentPhase.REHEARSAL, () -> {
                    EventContext ctx = EventContext.of(player, false);
                    // This string appears only in a failure message, to show the state that led
                    // canRun to refuse.
                    String setup = "door " + HomeSpots.hearthDoor(player) + ", at home " + ctx.atHome()
                            + ", under a roof " + TensionModel.underground(player) + ", hour " + DayClock.hourOfDay();
                    delivers(problems, "knock", ctx, setup);
                });

                // With the door open there is nothing to knock on.
                set(level, saved, door, oak.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                        .setValue(DoorBlock.OPEN, true));
                set(level, saved, door.above(), oak.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
                        .setValue(DoorBlock.OPEN, true));
                // Only canRun is checked here. A false result is the expected outcome, and run is
                // never called with the door open.
                inPhase(level.getServer(), DescentPhase.REHEARSAL, () ->
                        check(problems, !event("knock").canRun(EventContext.of(player, false)),
                                "knock with the door open"));
            } finally {
                // The home settings live in the player's ledger, so they are cleared before done
                // removes the player.
                ledger.home().setHearthOverride(null);
                ledger.home().setFrontDoor(null);
                ledger.home().hearthDoors().clear();
                done(helper, player, level, saved, problems);
            }
        });
    }

    /**
     * One Mark sits over a grass block. After delivery, that grass must have become a dirt path.
     */
    @GameTest(template = EMPTY, batch = "sfo_situational_worn_ground", timeoutTicks = 100)
    public static void wornGroundAtMark(GameTestHelper helper) {

        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        Map<BlockPos, BlockState> saved = new HashMap<>();
        ServerPlayer player = mockPlayer(helper, "sfo-situational-worn");
        Ledger ledger = player.getData(ModAttachments.LEDGER);

        // Grass under a single Mark, with the hearth far away.
        BlockPos ground = helper.absolutePos(new BlockPos(2, 1, 2));
        // The try starts before any block is set, so a setup failure still reaches the cleanup.
        try {
            set(level, saved, ground, Blocks.GRASS_BLOCK.defaultBlockState());
            farHearth(level, player);

            ledger.clearFlag("CONFIRMATION_DONE");
            // The Mark sits on the cell above the grass.
            ledger.routine().marks().clear();
            ledger.routine().addMark(GlobalPos.of(level.dimension(), ground.above()), 600, 0.0f,
                    DayClock.dayIndex());
            // The key carries today's dayIndex, so only today's one-shot record is cleared. A run
            // that crosses a day boundary would use a different key.
            player.getData(ModAttachments.DIRECTOR)
                    .clearOneShot("day.worn_ground." + DayClock.dayIndex());
            // The player stands 12 cells south of the Mark, at z 14.5 against z 2.5, with pitch
            // -90, looking straight up.
            stand(helper, player, 2.5, 2.0, 14.5, 0.0f, -90.0f);
            // Built before the event runs, so the failure messages show the state the event
            // started from.
            String before = "ground " + level.getBlockState(ground) + ", feet "
                    + level.getBlockState(ground.above()) + ", marks "
                    + ledger.routine().topMarks(4).stream()
                    .map(m -> m.pos().pos().toShortString() + "=" + m.seconds()).toList();
            inPhase(level.getServer(), DescentPhase.SOMETHING_FEELS_OFF, () -> delivers(problems,
                    "worn_ground", EventContext.of(player, false), before));
            // Checked even when delivers has already recorded a refusal, so a refused event yields
            // two problems.
            check(problems, level.getBlockState(ground).is(Blocks.DIRT_PATH),
                    "worn_ground: the grass under the Mark should be a path, got "
                            + level.getBlockState(ground) + " (before: " + before + ")");
        } finally {
            // Runs before done, and done then writes back the grass block's state from before the
            // test, whatever the revert left.
            ChangeReverts.revertAll(level.getServer(), player.getUUID());
            ledger.routine().marks().clear();
            done(helper, player, level, saved, problems);
        }
    }

    /**
     * The rock block spans 31 by 8 by 31 cells, 7688 stone in all. The carved room is 3 by 2 by 3,
     * 18 air cells.
     */
    @GameTest(template = EMPTY, batch = "sfo_situational_echo_mining", timeoutTicks = 200)
    public static void echoMiningWhileMining(GameTestHelper helper) {

        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        Map<BlockPos, BlockState> saved = new HashMap<>();
        ServerPlayer player = mockPlayer(helper, "sfo-situational-echo");

        // A block of solid rock around the player…
        rock(helper, level, saved, new BlockPos(-13, 1, -13), new BlockPos(17, 8, 17));
        // …with a small room carved out for the player.
        carve(helper, level, saved, new BlockPos(1, 2, 1), new BlockPos(3, 3, 3));
        // Keeps the hearth well away, so the player is not at home while the mining event is
        // checked.
        farHearth(level, player);
        stand(helper, player, 2.5, 2.0, 2.5, 0.0f, 0.0f);
        helper.runAfterDelay(LIGHT_TICKS, () -> {
            // The try wraps every later step, so done runs even if an event throws.
            try {
                // Break three of the room's walls.
                for (BlockPos rel : new BlockPos[]{
                        new BlockPos(0, 2, 2), new BlockPos(4, 2, 2), new BlockPos(2, 2, 0)}) {
                    // The three walls are the stone cells just west (x 0), east (x 4) and north (z
                    // 0) of the room.
                    BlockPos pos = helper.absolutePos(rel);
                    // Only the event is posted. No block is changed, so the stone stays and the
                    // room keeps every wall while listeners record three breaks.
                    NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                            level, pos, level.getBlockState(pos), player));
                }
                // The setup string reports the two readings the event most plainly depends on, in
                // case canRun refuses.
                inPhase(level.getServer(), DescentPhase.OBSERVED, () -> delivers(problems,
                        "echo_mining", EventContext.of(player, false),
                        "mining now " + SoundHabits.miningNow(player)
                                + ", underground " + TensionModel.underground(player)));
            } finally {
                done(helper, player, level, saved, problems);
            }
        });
    }

    /**
     * The hearth is 60 cells east along x. The door at x 62, z 4 stands on a stone block set just
     * for it.
     */
    @GameTest(template = EMPTY, batch = "sfo_situational_home_sounds", timeoutTicks = 200)
    public static void homeSoundsWalkingHome(GameTestHelper helper) {

        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        Map<BlockPos, BlockState> saved = new HashMap<>();
        ServerPlayer player = mockPlayer(helper, "sfo-situational-home");
        Ledger ledger = player.getData(ModAttachments.LEDGER);

        // Hearth and door set directly, some way off from the player.
        BlockPos anchor = helper.absolutePos(new BlockPos(62, 2, 2));
        // This door shares the knock test's layout: two cells south of the anchor and facing
        // south.
        BlockPos door = helper.absolutePos(new BlockPos(62, 2, 4));
        set(level, saved, door.below(), Blocks.STONE.defaultBlockState());
        BlockState oak = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
        set(level, saved, door, oak.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(level, saved, door.above(), oak.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        ledger.home().setHearthOverride(GlobalPos.of(level.dimension(), anchor));
        homeDoor(ledger, GlobalPos.of(level.dimension(), door));
        // Called after the override and the door are both written, as in the knock test.
        HearthManager.invalidate(player);

        // Walk toward home.
        walk(helper, player, new Vec3(2.5, 2.0, 2.5), new Vec3(0.12, 0.0, 0.0), 60);
        // At tick 50 the walk has reached x 2.5 + 50 × 0.12 = 8.5, so the player is about 54 cells
        // from the anchor's centre and still moving.
        helper.runAfterDelay(50L, () -> {
            try {
                // The setup string records the door, the recorded motion and the rounded
                // horizontal distance to the anchor.
                inPhase(level.getServer(), DescentPhase.OBSERVED, () -> delivers(problems,
                        "home_sounds", EventContext.of(player, false),
                        "door " + HomeSpots.hearthDoor(player) + ", motion " + GhostTrackRecorder.motion(player)
                                + ", distance " + Math.round(Vec3.atCenterOf(anchor)
                                .subtract(player.position()).horizontalDistance())));
            } finally {
                ledger.home().setHearthOverride(null);
                ledger.home().setFrontDoor(null);
                ledger.home().hearthDoors().clear();
                done(helper, player, level, saved, problems);
            }
        });
    }

    /**
     * The 1400-tick timeout covers the 1220-tick wait. The clap must be held back right after a
     * large build, then play exactly once after a quiet minute.
     */
    @GameTest(template = EMPTY, batch = "sfo_situational_single_clap", timeoutTicks = 1400)
    public static void singleClapAfterBigBuild(GameTestHelper helper) {

        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        Map<BlockPos, BlockState> saved = new HashMap<>();
        ServerPlayer player = mockPlayer(helper, "sfo-situational-clap");
        // Called before the build, so the hearth override is already set when the placement events
        // are posted.
        farHearth(level, player);
        stand(helper, player, 2.5, 2.0, 2.5, 0.0f, 0.0f);

        // Keeps every placed position so that PlacedBlocks can be cleared for each one at the end.
        List<BlockPos> build = new ArrayList<>();
        // The loops give 5 × 6 × 5 = 150 positions, starting four cells south of the player's z
        // 2.5.
        for (int x = 0; x <= 4; x++) {
            for (int y = 2; y <= 7; y++) {
                for (int z = 6; z <= 10; z++) {   // a 150-block build near, but not on, the player
                    BlockPos pos = helper.absolutePos(new BlockPos(x, y, z));
                    // set, then post a placement
                    set(level, saved, pos, Blocks.STONE.defaultBlockState());
                    // Posted after set, so the snapshot sees the new stone. The block below is
                    // passed as the state the block was placed against.
                    NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                            BlockSnapshot.create(level.dimension(), level, pos),
                            level.getBlockState(pos.below()), player));
                    build.add(pos);
                }
            }
        }
        // build.size() is always 150 here, so the check really depends on what SoundHabits
        // counted.
        check(problems, build.size() >= 150 && SoundHabits.recentBuildSize(player) >= 150,
                "single_clap: the build counts " + SoundHabits.recentBuildSize(player) + " blocks");

        // Right after the build the clap must not run yet.
        inPhase(level.getServer(), DescentPhase.OBSERVED, () ->
                check(problems, !event("single_clap").canRun(EventContext.of(player, false)),
                        "single_clap must wait for the idle minute after the build"));

        // Quiet for 61 seconds.
        helper.runAfterDelay(1220L, () -> {
            try {
                // 1220 ticks is 61 seconds at 20 ticks per second, just past the idle minute that
                // the earlier check expected.
                inPhase(level.getServer(), DescentPhase.OBSERVED, () -> delivers(problems,
                        "single_clap", EventContext.of(player, false),
                        "big build finished " + SoundHabits.bigBuildFinished(player)));
                // The same player is checked again right after delivery, so the finished-build
                // state must already be consumed.
                check(problems, !SoundHabits.bigBuildFinished(player),
                        "single_clap: the same build must not earn a second clap");
            } finally {
                // Clears the placement records before done writes back the blocks that the stone
                // replaced.
                for (BlockPos pos : build) {
                    PlacedBlocks.clear(level, pos);
                }
                done(helper, player, level, saved, problems);
            }
        });
    }

    /**
     * No block is changed, so this test keeps no saved map.
     */
    @GameTest(template = EMPTY, batch = "sfo_situational_stillness", timeoutTicks = 200)
    public static void stillnessWithMobsNear(GameTestHelper helper) {

        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        ServerPlayer player = mockPlayer(helper, "sfo-situational-still");
        // The zombie is spawned close by and could otherwise attack during the 20-tick wait.
        player.setInvulnerable(true);   // the zombie can't hurt the player
        farHearth(level, player);
        // The player stands at relative (0.5, 2, 0.5), about five cells diagonally from the zombie
        // at (4, 2, 4).
        stand(helper, player, 0.5, 2.0, 0.5, 0.0f, 0.0f);

        // A zombie near the player.
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, 4, 2, 4);

        // Twenty ticks give the spawned zombie time to land, which the setup string reports as
        // onGround.
        helper.runAfterDelay(20L, () -> {
            try {
                // The setup string records the stillness anchor, whether the zombie is grounded
                // and whether MobHold accepts it.
                inPhase(level.getServer(), DescentPhase.REHEARSAL, () -> delivers(problems,
                        "stillness", EventContext.of(player, false),
                        "anchor " + StillnessEvent.anchor(player) + ", zombie on the ground "
                                + zombie.onGround() + ", may hold " + MobHold.canHold(zombie)));
                // A held zombie must have its AI switched off and carry the sfo_held tag.
                check(problems, zombie.isNoAi() && zombie.getTags().contains("sfo_held"),
                        "stillness: the zombie is not held");
            } finally {
                // Discarded before done, so no held zombie remains after the test.
                zombie.discard();
                done(helper, player, level, new HashMap<>(), problems);
            }
        });
    }

    /**
     * The shell spans 22 by 6 by 9 cells, 1188 stone. The tunnel runs along z 2 from x -5 to 12,
     * two cells high, 36 air cells.
     */
    @GameTest(template = EMPTY, batch = "sfo_situational_audience_murmur", timeoutTicks = 200)
    public static void audienceMurmurInTheDark(GameTestHelper helper) {

        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        Map<BlockPos, BlockState> saved = new HashMap<>();
        ServerPlayer player = mockPlayer(helper, "sfo-situational-murmur");

        // A rock shell with a tunnel carved through it.
        rock(helper, level, saved, new BlockPos(-7, 1, -2), new BlockPos(14, 6, 6));
        // The tunnel is one cell wide, so the player walks through it with rock on both sides and
        // above.
        carve(helper, level, saved, new BlockPos(-5, 2, 2), new BlockPos(12, 3, 2));
        farHearth(level, player);
        // Walk along the tunnel from its first tick.
        walk(helper, player, new Vec3(-4.5, 2.0, 2.5), new Vec3(0.1, 0.0, 0.0), 80);
        helper.runAfterDelay(LIGHT_TICKS, () -> {
            try {
                // The phase is WRONG_HOUSE here, and the setup string records underground, light
                // and the horizontal speed from GhostTrackRecorder.
                inPhase(level.getServer(), DescentPhase.WRONG_HOUSE, () -> delivers(problems,
                        "audience_murmur", EventContext.of(player, false),
                        "underground " + TensionModel.underground(player)
                                + ", light " + TensionModel.lightAt(player)
                                + ", speed " + GhostTrackRecorder.motion(player).horizontalDistance()));
            } finally {
                done(helper, player, level, saved, problems);
            }
        });
    }

    private static HorrorEvent event(String id) {
        // An unknown id throws at once. Inside the tests this happens within a try, so done still
        // runs.
        return EventRegistry.byId(id).orElseThrow(() -> new IllegalStateException("not registered: " + id));
    }

    /**
     * canRun, then run — a false canRun is reported with its setup instead of running the event.
     */
    private static void delivers(List<String> problems, String id, EventContext ctx, String setup) {
        // An unregistered id throws here, before any problem can be recorded.
        HorrorEvent event = event(id);
        if (!event.canRun(ctx)) {
            problems.add(id + ": canRun is false in its own situation (" + setup + ")");
            return;
        }
        // run is reached only after canRun has agreed, and a false return becomes a problem.
        check(problems, event.run(ctx), id + ": run did not deliver (" + setup + ")");
    }

    /**
     * Run a body as if the world were in a given phase — then put the real phase and pending phase
     * back, on success and on throw alike.
     */
    private static void inPhase(MinecraftServer server, DescentPhase phase, Runnable body) {

        // The real values are read before anything is changed, so the finally block can write them
        // back.
        DescentSavedData descent = DescentManager.data(server);
        int realPhase = descent.currentPhase().id();
        int realPending = descent.pendingPhase();
        try {
            descent.setPendingPhase(-1);   // no pending phase while the body runs
            descent.setPhase(phase.id());
            body.run();
        } finally {
            // The phase is put back first and the pending phase second, reversing the order in
            // which they were set.
            descent.setPhase(realPhase);
            descent.setPendingPhase(realPending);
        }
    }

    /** A house with a counted front door — opened twice. */
    private static void homeDoor(Ledger ledger, GlobalPos door) {

        // Clearing first means the door's open count starts again from zero, so leftover counts
        // from an earlier test are discarded.
        ledger.home().hearthDoors().clear();
        ledger.home().countDoorOpen(door);
        ledger.home().countDoorOpen(door);
        // The front door is set after its opens are counted.
        ledger.home().setFrontDoor(door);
    }

    /** Moves the hearth 4000 blocks away along x and z. */
    private static void farHearth(ServerLevel level, ServerPlayer player) {

        // The offset is taken from the player's current block, so the hearth ends up about 5657
        // blocks away horizontally (4000 × √2).
        BlockPos far = player.blockPosition().offset(4000, 0, 4000);
        player.getData(ModAttachments.LEDGER).home().setHearthOverride(GlobalPos.of(level.dimension(), far));
        HearthManager.invalidate(player);
    }

    private static void stand(GameTestHelper helper, ServerPlayer player, double x, double y, double z,
                              float yaw, float pitch) {
        // Test coordinates are relative to the structure, so they are turned into world
        // coordinates before the move.
        Vec3 at = helper.absoluteVec(new Vec3(x, y, z));
        player.moveTo(at.x, at.y, at.z, yaw, pitch);
    }

    /**
     * Walk by one step per tick: from + step·t, facing the direction of travel (yaw 0 faces +Z,
     * +90° faces -X).
     */
    private static void walk(GameTestHelper helper, ServerPlayer player, Vec3 from, Vec3 step, int ticks) {
        // For a step of (0.12, 0, 0), atan2(-0.12, 0) gives -90°, which faces +X. A step along +Z
        // gives 0°.
        float yaw = (float) Math.toDegrees(Math.atan2(-step.x, step.z));
        stand(helper, player, from.x, from.y, from.z, yaw, 0.0f);   // start position before the first step
        // Each position is worked out from the start, not added up step by step, so no rounding
        // drift builds up. With ticks at 0, only the start position is set.
        for (int t = 1; t <= ticks; t++) {
            // A fresh local for each iteration, so each scheduled lambda captures its own
            // position.
            Vec3 at = from.add(step.scale(t));
            helper.runAfterDelay(t, () -> stand(helper, player, at.x, at.y, at.z, yaw, 0.0f));
        }
    }

    private static void set(ServerLevel level, Map<BlockPos, BlockState> saved, BlockPos pos, BlockState state) {
        // putIfAbsent keeps the earliest state, so a cell set twice, like the knock door, is
        // restored to its state before the test. immutable() matters because betweenClosed hands
        // out a reused mutable position.
        saved.putIfAbsent(pos.immutable(), level.getBlockState(pos));
        level.setBlock(pos, state, 18);   // 2 send to client | 16 known shape, no neighbour shape updates
    }

    private static void rock(GameTestHelper helper, ServerLevel level, Map<BlockPos, BlockState> saved,
                             BlockPos min, BlockPos max) {
        // betweenClosed includes both corners, so every cell of the box is filled.
        for (BlockPos rel : BlockPos.betweenClosed(min, max)) {
            set(level, saved, helper.absolutePos(rel), Blocks.STONE.defaultBlockState());
        }
    }

    private static void carve(GameTestHelper helper, ServerLevel level, Map<BlockPos, BlockState> saved,
                              BlockPos min, BlockPos max) {
        // Usually called after rock, so the air replaces stone that set has already saved. The
        // saved map therefore keeps the original state, not the stone.
        for (BlockPos rel : BlockPos.betweenClosed(min, max)) {
            set(level, saved, helper.absolutePos(rel), Blocks.AIR.defaultBlockState());
        }
    }

    /** Restores the test's own blocks, removes the mock player, then reports. */
    private static void done(GameTestHelper helper, ServerPlayer player, ServerLevel level,
                             Map<BlockPos, BlockState> saved, List<String> problems) {

        // Cleared again here, for tests that set the override through farHearth and never clear it
        // themselves.
        player.getData(ModAttachments.LEDGER).home().setHearthOverride(null);
        // Unpaused before the player is removed, so the director's pause for this player is lifted
        // first.
        StageManager.setPaused(player, false);
        removePlayer(player);
        // Restored with the same flags used to set them. A HashMap gives no set order, so the
        // restore order is arbitrary.
        saved.forEach(((pos, state) -> level.setBlock(pos, state, 18)));

        if (problems.isEmpty()) {
            helper.succeed();
        } else {
            // Every problem goes to the log, even those beyond the five shown in the failure
            // message.
            problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
            // The failure message shows at most the first five problems.
            helper.fail(problems.size() + " problem(s): "
                    + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
        }
    }

    /**
     * Records the message when the condition is false and never throws, so later checks still run.
     */
    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) {
            problems.add(message);
        }
    }

    /**
     * A fake survival server player on an embedded connection, with the stage director paused for it.
     */
    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {

        // The UUID is a name-based hash of the name's bytes, so the same name always gives the
        // same UUID.
        MinecraftServer server = helper.getLevel().getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // The overrides report neither spectator nor creative, so the player is seen as a survival
        // player.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
                cookie.clientInformation()) {
            @Override
            public boolean isSpectator() {
                return false;
            }

            @Override
            public boolean isCreative() {
                return false;
            }
        };

        // The connection gets an in-memory EmbeddedChannel, so packets sent to the player go
        // nowhere.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Set up before placeNewPlayer, so NeoForge's network registry already knows the
        // connection when the player joins.
        NetworkRegistry.configureMockConnection(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Paused only after the player is listed, and the pause stays until done lifts it.
        StageManager.setPaused(player, true);
        // This starting spot is replaced by each test's own stand or walk.
        stand(helper, player, 2.5, 2.0, 2.5, 0.0f, 0.0f);
        return player;
    }

    /** Removes the player if still listed; a failure is only logged. */
    private static void removePlayer(ServerPlayer player) {
        try {
            // Looked up by UUID first, so a player that is already gone is not removed twice.
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            // Only a RuntimeException is caught. It is logged, so done still goes on to restore
            // blocks and report.
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), e);
        }
    }
}
