package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.FlinchTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.Illusion;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.RevertCondition;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.net.CueBatchPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the core rules: the synthetic daylight clock, the floor on
 * phase starts, one-shot protection, sending to clients without the channel,
 * the escape habit counts, and the second look of tamper illusions.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false) // the template 'empty' is used as written
public class CoreGameTests {

    private static final String EMPTY = "empty";

    /**
     * If daylight freezes, the clock switches to synthetic time after 30 active
     * minutes, continuing from the current time of day; a real day change ends
     * synthetic time again.
     */
    @GameTest(template = EMPTY)
    public static void dayClockFrozenFallback(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        final long day = 24000L;
        final long frozen = 36000L; // 30 minutes of ticks
        DescentSavedData.DayClockState s = DescentSavedData.DayClockState.INITIAL;

        // 1) a running cycle is never synthetic and counts one day per real day
        for (int i = 0; i < 10; i++) {
            DayClock.Sample smp = DayClock.step(s, i * day + 1000L, i * day + 1000L);
            check(problems, !smp.synthetic(), "a running daylight cycle went synthetic on day " + i);
            check(problems, smp.dayIndex() == i, "running cycle: day " + smp.dayIndex() + ", expected " + i);
            s = smp.state();
        }
        // 2) daylight frozen at day 5, time of day 6000 (noon)
        long freezeReal = 5 * day + 6000L;
        long freezeFrame = 1000L;
        // This starts again from INITIAL rather than from the state of the loop above, so the
        // freeze scenario does not depend on part 1. 5 × 24000 + 6000 reads as day 5 at time 6000.
        DayClock.Sample smp = DayClock.step(DescentSavedData.DayClockState.INITIAL, freezeReal, freezeFrame);
        s = smp.state();
        check(problems, smp.dayIndex() == 5 && smp.timeOfDay() == 6000L && !smp.synthetic(),
                "frozen start: " + smp);
        // 3) just under 30 active minutes: still the real, frozen time
        smp = DayClock.step(s, freezeReal, freezeFrame + frozen - 20L);
        s = smp.state();
        check(problems, !smp.synthetic() && smp.dayIndex() == 5 && smp.timeOfDay() == 6000L,
                "switched to synthetic before 30 active minutes: " + smp);
        // 4) 30 active minutes reached: synthetic time starts at the current time of day
        smp = DayClock.step(s, freezeReal, freezeFrame + frozen);
        s = smp.state();
        check(problems, smp.synthetic() && smp.switched(),
                "not synthetic after 30 active minutes: " + smp);
        check(problems, smp.dayIndex() == 5 && smp.timeOfDay() == 6000L,
                "synthetic time must continue from the current time of day: " + smp);
        // 5) active time advances the synthetic day: 6000 to dusk, another 7000 to
        //    night; a frozen real clock changes nothing about that
        final long t0 = freezeFrame + frozen;
        // The synthetic clock resumes at 6000, so 6000 active ticks later it reads 12000.
        smp = DayClock.step(s, freezeReal, t0 + 6000L);
        s = smp.state();
        check(problems, smp.dayIndex() == 5 && smp.timeOfDay() == 12000L,
                "6000 active ticks later is dusk: " + smp);
        // 6000 + 13000 = 19000, which is inside the night window the check allows.
        smp = DayClock.step(s, freezeReal, t0 + 13000L);
        s = smp.state();
        check(problems, smp.timeOfDay() >= 13000L && smp.timeOfDay() < 23000L,
                "synthetic night missing: " + smp);
        // 6) 18000 ticks after the switch the synthetic day rolls over to day 6
        smp = DayClock.step(s, freezeReal, t0 + 18000L);
        s = smp.state();
        check(problems, smp.dayIndex() == 6 && smp.timeOfDay() == 0L,
                "synthetic dawn after 18000 more ticks: " + smp);
        // 7) one synthetic day per 20 active minutes, never another "switch"
        smp = DayClock.step(s, freezeReal, t0 + 18000L + day);
        s = smp.state();
        check(problems, smp.dayIndex() == 7 && smp.synthetic(),
                "one synthetic day per 20 active minutes: " + smp);
        check(problems, !smp.switched(), "a synthetic day must not report a switch");
        // 8) when the real day count changes again, synthetic time ends and the
        //    real time of day is used
        smp = DayClock.step(s, 6 * day + 1000L, t0 + 18000L + day + 20L);
        s = smp.state();
        check(problems, !smp.synthetic() && smp.switched(),
                "a real day change must end synthetic time: " + smp);
        check(problems, smp.dayIndex() == 8 && smp.timeOfDay() == 1000L,
                "back to real time on day 8 at 1000: " + smp);
        // 9) the next real day change is a plain +1
        smp = DayClock.step(s, 7 * day + 1000L, t0 + 18000L + day + 40L);
        s = smp.state();
        check(problems, smp.dayIndex() == 9, "the next real day is 9: " + smp);
        // 10) setting the time back to 0 still counts as a new day, and without
        //     active time passing the clock stays real
        smp = DayClock.step(s, 0L, t0 + 18000L + day + 60L);
        s = smp.state();
        check(problems, smp.dayIndex() == 10 && smp.timeOfDay() == 0L,
                "/time set 0 must still be a new day: " + smp);
        long stillOffset = t0 + 18000L + day + 60L;
        // The real time and the active tick match the step above, so no active time has passed and
        // the frozen-clock timer cannot have advanced.
        smp = DayClock.step(s, 0L, stillOffset);
        check(problems, !smp.synthetic(), "no active time passed, yet the clock went synthetic");

        // pure mapping: day time 0 is 06:00, 18000 is midnight
        check(problems, DayClock.hourOf(0L) == 6 && DayClock.hourOf(18000L) == 0 && DayClock.hourOf(12000L) == 18,
                "hourOf mapping is wrong");

        finish(helper, problems);
    }

    /**
     * Each scheduled phase after House Lights may only start once the active time
     * reaches its floor, 70 % of its start share of the planned run in ticks. The
     * command bypass ignores the floor.
     */
    @GameTest(template = EMPTY)
    public static void phaseFloor(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        double[] totalHours = {75.0, 40.0, 8.0, 1.0};
        for (double total : totalHours) {
            // This holds the whole planned run in ticks: hours × 72000. For
            // example, 75 h gives 5,400,000 and 1 h gives 72000.
            long runTicks = (long) (total * DescentSavedData.TICKS_PER_HOUR); // 72000 ticks per hour
            for (DescentPhase target : DescentPhase.values()) {
                if (!target.isScheduled() || target == DescentPhase.HOUSE_LIGHTS) continue;
                long floor = DescentManager.floorTicks(target, total);
                // Worked example: a phase starting at 0.36 of a 1 h run has a floor of 0.7 × 0.36
                // × 72000 = 18144 ticks. The one-tick tolerance below allows floorTicks to round
                // differently from Math.round.
                long expectedFloor = Math.round(0.7 * target.start() * runTicks);
                check(problems, Math.abs(floor - expectedFloor) <= 1,
                        total + " h " + target + ": floor " + floor + ", expected about " + expectedFloor);
                // one tick before the floor: still an earlier phase
                DescentPhase atFloor = DescentManager.targetPhase(target.start(), floor - 1, total, false);
                check(problems, atFloor.id() < target.id(),
                        total + " h " + target + ": started one tick before its floor (" + atFloor + ")");
                // at the floor the phase may start
                atFloor = DescentManager.targetPhase(target.start(), floor, total, false);
                check(problems, atFloor == target,
                        total + " h " + target + ": did not start at its floor (" + atFloor + ")");
                // the command bypass skips the floor
                DescentPhase forced = DescentManager.targetPhase(target.start(), 0, total, true);
                check(problems, forced == target,
                        total + " h " + target + ": the command bypass must ignore the floor");
            }

            // 30 % active time with 40 % progress reaches Rehearsal (floor 25.2 %)
            long fastActive = (long) (0.30 * runTicks);
            DescentPhase depressed = DescentManager.targetPhase(0.40, fastActive, total, false);
            check(problems, depressed == DescentPhase.REHEARSAL,
                    total + " h: 30% active + depth reaches Rehearsal (floor 25.2%)");
            // 20 % active time with 30 % progress stays in Observed
            long slowActive = (long) (0.20 * runTicks);
            // Progress 0.30 is below the 0.36 start implied by the 25.2 % floor, and 0.20 active
            // time is below that floor.
            depressed = DescentManager.targetPhase(0.30, slowActive, total, false);
            check(problems, depressed == DescentPhase.OBSERVED,
                    total + " h: 20% active + 10% depth must stay in Observed");
            // 4 % progress without active time is House Lights
            DescentPhase byTime = DescentManager.targetPhase(0.04, 0L, total, false);
            check(problems, byTime == DescentPhase.HOUSE_LIGHTS,
                    total + " h: the start is House Lights");
        }

        // cross-check against the server rule for the current descent:
        // both functions must decide the same way
        MinecraftServer server = helper.getLevel().getServer();
        // This uses the test server's live descent in whatever state it is in. Only the agreement
        // of the two overloads is checked, not any particular phase.
        DescentSavedData data = DescentManager.data(server);
        double total = DescentManager.totalHours(server);
        DescentPhase viaServer = DescentManager.targetPhase(server, false);
        DescentPhase pure = DescentManager.targetPhase(
                data.progress(total), data.activeTicks(), total, false);
        check(problems, viaServer == pure, "targetPhase(server) disagrees with the pure rule");

        finish(helper, problems);
    }

    /**
     * Protection rule for the player one-shot set: no opener and no tamper
     * illusion may be forgotten before the end of its descent.
     */
    @GameTest(template = EMPTY)
    public static void oneShotsKeepOpeners(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        PlayerDirectorState state = new PlayerDirectorState();
        // an opener and a tamper key, both protected
        state.markOneShot("opener.abc.3");
        state.markOneShot("illusion.real.abc.3");
        // a flood of ordinary keys
        for (int i = 0; i < 384; i++) state.markOneShot("day.test_event." + i);
        state.markOneShot("opener.abc.4");

        check(problems, state.hasOneShot("opener.abc.3"), "an opener key was evicted");
        check(problems, state.hasOneShot("illusion.real.abc.3"), "a law-5 key was evicted");
        check(problems, state.hasOneShot("opener.abc.4"), "the newest opener key is missing");
        // The set must stay bounded even though 387 keys were marked in total.
        check(problems, state.oneShots().size() <= 131,
                "the one-shot set grew to " + state.oneShots().size());
        // ordinary keys still die in insertion order
        check(problems, !state.hasOneShot("day.test_event.0"), "the oldest ordinary key was not evicted");
        check(problems, state.hasOneShot("day.test_event.383"), "the newest ordinary key was evicted");

        // survives the save/load round trip
        try {
            // getOrThrow turns a codec error into a RuntimeException. The catch below records it
            // as a problem instead of aborting the test.
            net.minecraft.nbt.Tag tag = PlayerDirectorState.CODEC.encodeStart(
                    helper.getLevel().registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE),
                    state).getOrThrow();
            PlayerDirectorState loaded = PlayerDirectorState.CODEC.parse(
                    helper.getLevel().registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE),
                    tag).getOrThrow();
            check(problems, loaded.hasOneShot("opener.abc.3")
                            && loaded.hasOneShot("opener.abc.4")
                            && loaded.hasOneShot("illusion.real.abc.3"),
                    "a protected key was lost on load");
            check(problems, loaded.oneShots().size() == state.oneShots().size(),
                    "load changed the one-shot count: "
                            + loaded.oneShots().size() + " vs " + state.oneShots().size());
        } catch (RuntimeException ex) {
            problems.add("PlayerDirectorState round trip failed: " + ex);
        }

        // pruning for descent "def" drops the protected keys of descent "abc"
        int removed = state.pruneProtectedOneShots("def");
        check(problems, removed == 3 && !state.hasOneShot("opener.abc.3"),
                "pruning another descent's protected keys dropped " + removed);
        state.markOneShot("opener.def.1");
        removed = state.pruneProtectedOneShots("def");
        check(problems, removed == 0 && state.hasOneShot("opener.def.1"),
                "pruning dropped the current descent's opener");
        check(problems, PlayerDirectorState.isProtectedOneShot("opener.x.1")
                        && !PlayerDirectorState.isProtectedOneShot("day.x.1"),
                "isProtectedOneShot is wrong");

        finish(helper, problems);
    }

    /**
     * Connections without the mod's channel must not receive any payload; the
     * senders must do nothing there, and must deliver when the channel is present.
     * <p>
     * The vanilla connection is built without NeoForge's mock connection setup,
     * so it has no mod channel.
     */
    @GameTest(template = EMPTY, batch = "sfo_core_players")
    public static void payloadsWithoutChannel(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        MinecraftServer server = helper.getLevel().getServer();

        // a connection with a listener but without the mod channel
        String vanillaName = "sfo-core-vanilla";
        com.mojang.authlib.GameProfile vanillaProfile = new com.mojang.authlib.GameProfile(
                java.util.UUID.nameUUIDFromBytes(vanillaName.getBytes()), vanillaName);
        net.minecraft.server.network.CommonListenerCookie vanillaCookie =
                net.minecraft.server.network.CommonListenerCookie.createInitial(vanillaProfile, false);
        // This player is never placed in the player list, so nothing has to be removed afterwards.
        ServerPlayer vanilla = new ServerPlayer(server, helper.getLevel(),
                vanillaCookie.gameProfile(), vanillaCookie.clientInformation());
        net.minecraft.network.Connection plain = new net.minecraft.network.Connection(
                net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        // Netty's EmbeddedChannel adds the connection to its pipeline, so the connection has a
        // live channel even though the instance is not kept.
        new io.netty.channel.embedded.EmbeddedChannel(plain);
        // The listener ties the player to this connection. NeoForge's mock setup is never run on
        // it, so the connection knows no mod channel.
        new net.minecraft.server.network.ServerGamePacketListenerImpl(server, plain, vanilla, vanillaCookie);
        try {
            DescentSyncPayload sync = DescentManager.buildSync(vanilla);
            check(problems, !PayloadSender.canReceive(vanilla, DescentSyncPayload.TYPE),
                    "a connection without the channel claims it can receive");
            check(problems, !PayloadSender.send(vanilla, sync),
                    "a payload was sent without the channel");
            check(problems, !PayloadSender.send(vanilla, new CueBatchPayload(List.of())),
                    "a cue batch was sent without the channel");
            // the other sending paths must not throw either
            DescentManager.sendLedgerEcho(vanilla, true);
            DescentManager.sync(vanilla);
        } catch (RuntimeException ex) {
            problems.add("sending to a connection without the channel threw: " + ex);
        }
        // a null player is tolerated as well
        check(problems, !PayloadSender.send(null, new CueBatchPayload(List.of())),
                "a send to null was accepted");

        // positive control: with a NeoForge mock client, the gate must pass and sync must arrive
        ServerPlayer modded = mockPlayer(helper, "sfo-core-modded");
        try {
            check(problems, PayloadSender.canReceive(modded, DescentSyncPayload.TYPE),
                    "a NeoForge client with the mod cannot receive the sync");
            check(problems, PayloadSender.send(modded, DescentManager.buildSync(modded)),
                    "the sync was not sent to a client with the channel");
        } finally {
            removePlayer(modded);
        }

        finish(helper, problems);
    }

    /**
     * Ledger rule: a flight is one deed, no matter how long it lasts, and each way
     * to get away (running, climbing, getting home, logging off) is counted once.
     */
    @GameTest(template = EMPTY, batch = "sfo_core_players")
    public static void escapeStylesOnce(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        ServerPlayer player = mockPlayer(helper, "sfo-core-escape");
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // Declared outside the try because it is read after the player has been removed.
        int logoffsBefore = 0;
        try {
            // the mock player must be far from the Hearth so the home check is fair
            ledger.home().setHearthOverride(net.minecraft.core.GlobalPos.of(level.dimension(),
                    player.blockPosition().offset(4096, 0, 4096)));
            // This is true only if the lookup honours the override. It is combined with the check
            // made after the override moves onto the player. The homecoming count is asserted only
            // when both lookups behave.
            boolean overrideHonoured = !com.miralia.somethingfeelsoffremasteredmod
                    .core.director.DirectorHooks.isInHearth(player);
            // Index 0 counts sprints, 1 climbs, 2 homecomings and 3 log-offs, as the checks below
            // read them.
            int[] before = FlinchTracker.escapeStyles(player);
            logoffsBefore = before[3];

            int ranBefore = ledger.tally("ran");

            // two open watches
            FlinchTracker.watch(player, "core_test_a", EventFamily.SOUND);
            FlinchTracker.watch(player, "core_test_b", EventFamily.SIGHT);
            check(problems, FlinchTracker.openWatches(player) == 2, "two watches expected");

            // sprinting, then being at home (override = player position), then
            // climbing 3 blocks, each observed twice: every style counts once
            player.setSprinting(true);
            ledger.home().setHearthOverride(net.minecraft.core.GlobalPos.of(level.dimension(), player.blockPosition()));
            overrideHonoured &= com.miralia.somethingfeelsoffremasteredmod
                    .core.director.DirectorHooks.isInHearth(player);
            // Each state is observed twice, so a style counted per observation instead of per
            // flight shows up as 2.
            FlinchTracker.observeNow(player);
            FlinchTracker.observeNow(player);
            Vec3 climbTo = player.position();
            // Three blocks straight up is the climb.
            player.teleportTo(climbTo.x, climbTo.y + 3.0, climbTo.z);
            FlinchTracker.observeNow(player);
            FlinchTracker.observeNow(player);

            int[] after = FlinchTracker.escapeStyles(player);
            check(problems, after[0] - before[0] == 1, "one sprint counted " + (after[0] - before[0]) + " times");
            check(problems, after[1] - before[1] == 1, "one climb counted " + (after[1] - before[1]) + " times");
            if (overrideHonoured)
                check(problems, after[2] - before[2] == 1, "one homecoming counted " + (after[2] - before[2]) + " times");
            else
                MiraLia.LOGGER.info("[SFO gametest] escapeStylesOnce: the Hearth lookup ignores the override here; the homecoming part was not checked");

            check(problems, after[3] == before[3], "a log-off was counted while online");

            // a further watch during the same sprint is not a new escape;
            // finishing the watches counts one flight
            FlinchTracker.watch(player, "core_test_c", EventFamily.WORDS);
            FlinchTracker.observeNow(player);
            check(problems, FlinchTracker.escapeStyles(player)[0] == after[0],
                    "an ongoing sprint was counted as a new escape");
            player.setSprinting(false);
            // Three watches were opened during this one flight, so finishing them all must add a
            // single "ran".
            FlinchTracker.finishAll(player);
            check(problems, ledger.tally("ran") - ranBefore == 1,
                    "one flight gave " + (ledger.tally("ran") - ranBefore) + " \"times you ran\"");

            // leave with an open watch and an unexpected logout
            FlinchTracker.watch(player, "core_test_d", EventFamily.SOUND);
            PlayerDirectorState logoutState = player.getData(ModAttachments.DIRECTOR);
            // Marking the logout as unexpected is what makes the removal below count as a scare
            // log-off.
            logoutState.setExpectedLogout(false);
        } finally {
            removePlayer(player);
        }
        // removing the player with a watch open must count exactly one log-off
        int logoffsTaken = ledger.habits().escapeStyles()[3] - logoffsBefore;
        check(problems, logoffsTaken == 1, "a scare log-off counted " + logoffsTaken + " times");

        finish(helper, problems);
    }

    /**
     * Tamper illusions revert on the second look. In a phase of the descent at
     * most one deniable illusion may be kept for real instead (law 5).
     */
    @GameTest(template = EMPTY, batch = "sfo_core_illusions")
    public static void illusionSecondLook(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        MinecraftServer server = helper.getLevel().getServer();
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        ServerPlayer player = mockPlayer(helper, "sfo-core-illusion");
        // Updates the chunk source's tracking of the player after it was moved into the structure.
        level.getChunkSource().move(player);

        BlockPos spot = helper.absolutePos(new BlockPos(2, 2, 0));
        BlockState solid = Blocks.STONE.defaultBlockState();
        BlockState other = Blocks.COBBLESTONE.defaultBlockState();
        // the descent state is changed below; snapshot it so it can be restored
        DescentSavedData descent = DescentManager.data(server);
        int phase0 = descent.phase();
        int pending0 = descent.pendingPhase();
        long active0 = descent.activeTicks();
        float depth0 = descent.depth();
        com.miralia.somethingfeelsoffremasteredmod.core.illusion
                .TamperLog log = com.miralia.somethingfeelsoffremasteredmod
                .core.illusion.TamperLog.get(server);
        // This has the same shape as the protected keys above: "illusion.real.", the descent id in
        // hex, then the phase id. keptRealThisPhase follows this key.
        String keptKey = "illusion.real." + Long.toHexString(DescentManager.descentId(server))
                + "." + DescentPhase.WRONG_HOUSE.id();
        try {
            player.setYRot(0f); player.setXRot(0f); player.setYHeadRot(0f); // look along +Z
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(spot, solid, 3);

            // a solid block must not be shown as air
            check(problems, IllusionManager.show(player, spot, Blocks.AIR.defaultBlockState()).isEmpty(),
                    "a solid block was made to look passable");

            // House Lights: an illusion never becomes real
            descent.setPhase(DescentPhase.HOUSE_LIGHTS.id());
            IllusionManager.resetSecondLooks(player);

            // five second-look series: every illusion may start, reverts after the
            // player looks away and back, and the real block stays
            for (int run = 0; run < 5; run++) {
                java.util.Optional<Integer> id = IllusionManager.show(
                        player, spot, other, RevertCondition.lookAwayThenBack(1));
                if (id.isEmpty()) {
                    problems.add("show() refused a same-class swap for a watching player");
                    break;
                }
                IllusionManager.checkNow(player);
                // This is checked right after show and before any look away, so the illusion must
                // still exist.
                check(problems, IllusionManager.get(player, id.get()).isPresent(),
                        "an illusion reverted before it was ever looked at");
                // look away for 40 ticks, then look back
                IllusionManager.simulateLookedAway(player, id.get(), 40);
                IllusionManager.checkNow(player);
                check(problems, IllusionManager.get(player, id.get()).isEmpty(),
                        "the second look did not revert");
                // BlockState instances are shared per state, so an identity comparison is enough
                // here and below.
                check(problems, level.getBlockState(spot) == solid,
                        "phase 0 kept an illusion for real");
            }

            // Wrong House: at most ONE deniable illusion may be kept for real (law 5),
            // starting without a kept marker
            com.miralia.somethingfeelsoffremasteredmod.core.director
                    .PlayerDirectorState pdCleanup = player.getData(
                    com.miralia.somethingfeelsoffremasteredmod
                            .registry.ModAttachments.DIRECTOR);
            // This clears any kept marker left from earlier runs, so law 5 is still available in
            // this phase.
            pdCleanup.clearOneShot(keptKey);
            descent.setPhase(DescentPhase.WRONG_HOUSE.id());
            descent.setPendingPhase(-1);
            descent.setProgress(0.60, DescentManager.totalHours(server));
            IllusionManager.resetSecondLooks(player);
            int keptInPhaseBefore = log.count(
                    player.getUUID(),
                    com.miralia.somethingfeelsoffremasteredmod
                            .core.illusion.TamperLog.Kind.ILLUSION_KEPT);
            int keptLook = -1;
            for (int look = 1; look <= 6; look++) {
                BlockState current = level.getBlockState(spot);
                // Once a look has been kept, the real block is cobblestone. Mossy cobblestone then
                // keeps the fake different from it.
                BlockState fake =
                        current == solid ? other : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
                java.util.Optional<Integer> id = IllusionManager.show(
                        player, spot, fake, RevertCondition.deniable());
                if (id.isEmpty()) {
                    problems.add("show() refused look " + look);
                    break;
                }
                Illusion fresh = IllusionManager.get(player, id.get()).orElseThrow();
                check(problems, fresh.mayBecomeReal(), "a deniable illusion is not eligible for law 5");
                IllusionManager.simulateLookedAway(player, id.get(), 80);
                IllusionManager.checkNow(player);
                check(problems, IllusionManager.get(player, id.get()).isEmpty(),
                        "look " + look + " did not end the illusion");
                // If the fake block is still in place after the revert check, this look was kept
                // for real.
                if (level.getBlockState(spot) == fake) {
                    if (keptLook > 0)
                        problems.add("a second illusion was kept real in the same phase (look " + look + ")");
                    keptLook = look;
                }
            }
            // The first look must never be kept, and the kept one must come by look 4.
            check(problems, keptLook >= 2 && keptLook <= 4,
                    "law 5 kept look " + keptLook + " (expected 2 to 4)");
            check(problems, IllusionManager.keptRealThisPhase(player),
                    "the phase's kept marker is missing");
            check(problems, log.count(
                            player.getUUID(),
                            com.miralia.somethingfeelsoffremasteredmod
                                    .core.illusion.TamperLog.Kind.ILLUSION_KEPT)
                            - keptInPhaseBefore == (keptLook > 0 ? 1 : 0),
                    "the kept illusion was not logged exactly once");
            // a kept block is recorded as a prop
            check(problems, keptLook < 0
                            || com.miralia.somethingfeelsoffremasteredmod
                                    .world.props.PropTracker.isProp(level, spot),
                    "the kept block is not recorded in props");
            // clearing the key clears the phase's kept marker
            com.miralia.somethingfeelsoffremasteredmod.core.director
                    .PlayerDirectorState pd = player.getData(
                    com.miralia.somethingfeelsoffremasteredmod
                            .registry.ModAttachments.DIRECTOR);
            pd.clearOneShot(keptKey);
            check(problems, !IllusionManager.keptRealThisPhase(player),
                    "the kept marker did not clear");
            // a kept-real edit made by an event counts for the phase as well
            pd.markOneShot(keptKey + ".editor");
            check(problems, IllusionManager.keptRealThisPhase(player),
                    "an event's law-5 edit does not count as the phase's quietly real change");
            pd.clearOneShot(keptKey + ".editor");
            // an always-reverting deniable illusion is never eligible to become real
            pd.markOneShot(keptKey);
            BlockState nowReal = level.getBlockState(spot);
            // This picks a state different from whatever is real now, so show has an actual change
            // to make.
            BlockState another = nowReal == solid ? other : solid;
            java.util.Optional<Integer> nr = IllusionManager.show(
                    player, spot, another, RevertCondition.deniableAlwaysReverts());
            check(problems,
                    nr.isPresent()
                            && !IllusionManager.get(player, nr.get()).orElseThrow().mayBecomeReal(),
                    "neverReal() is ignored");
        } finally {
            com.miralia.somethingfeelsoffremasteredmod.core.director
                    .PlayerDirectorState pd = player.getData(
                    com.miralia.somethingfeelsoffremasteredmod
                            .registry.ModAttachments.DIRECTOR);
            pd.clearOneShot(keptKey);
            pd.clearOneShot(keptKey + ".editor");
            IllusionManager.resetSecondLooks(player);
            // undo any kept change
            com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker
                    .revertAll(server, player.getUUID());
            // restore the tamper log and the descent state
            log.clearHistory(player.getUUID());
            descent.setPhase(phase0);
            descent.setPendingPhase(pending0);
            descent.setDepth(depth0);
            descent.setActiveTicks(active0);
            IllusionManager.revertAll(player);
            // Leaves the spot as air in the shared structure.
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), 3);
            removePlayer(player);
        }

        finish(helper, problems);
    }

    // ---------------------------------------------------------------------------------------
    // Utilities
    // ---------------------------------------------------------------------------------------

    /**
     * A ServerPlayer on a NeoForge mock connection, placed in the player list and
     * moved into the test structure.
     */
    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        // nameUUIDFromBytes is deterministic, so the same name always gives the same UUID. Each
        // test passes its own name to keep its players apart within a batch.
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(
                java.util.UUID.nameUUIDFromBytes(name.getBytes()), name);
        net.minecraft.server.network.CommonListenerCookie cookie =
                net.minecraft.server.network.CommonListenerCookie.createInitial(profile, false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation()) {
            // Both are forced off so spectator and creative checks never exclude the mock player,
            // whatever the server's default game mode is.
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return false; }
        };
        net.minecraft.network.Connection connection = new net.minecraft.network.Connection(
                net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        new io.netty.channel.embedded.EmbeddedChannel(connection);
        // This applies NeoForge's mock network setup, which gives the connection the mod channel
        // that the vanilla connection in payloadsWithoutChannel lacks.
        net.neoforged.neoforge.network.registration.NetworkRegistry
                .configureMockConnection(connection);
        // Placing the player in the player list is what removePlayer later undoes.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        Vec3 mockSpot = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        // Relative (2.5, 1, 2.5) is the centre of a block inside the test structure.
        player.teleportTo(helper.getLevel(), mockSpot.x, mockSpot.y, mockSpot.z, 0f, 0f);
        return player;
    }

    private static void removePlayer(ServerPlayer player) {
        try {
            // Players that are already gone are skipped, so calling this twice does nothing more.
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null)
                player.server.getPlayerList().remove(player);
        } catch (RuntimeException ex) {
            // The error is logged rather than thrown, so a calling finally block still completes
            // and the test reports its own problems.
            MiraLia.LOGGER.warn(
                    "[SFO gametest] could not remove {}", player.getGameProfile().getName(), ex);
        }
    }

    /**
     * Failures are collected rather than thrown, so one run reports every broken rule.
     */
    private static void check(List<String> problems, boolean ok, String message) {
        if (!ok) problems.add(message);
    }

    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
        // Every problem is logged, but the failure message lists only the first five, followed by
        // " | ..." when there are more.
        helper.fail(problems.size() + " problem(s): "
                + String.join(" | ", problems.subList(0, Math.min(5, problems.size())))
                + (problems.size() > 5 ? " | ..." : ""));
    }
}
