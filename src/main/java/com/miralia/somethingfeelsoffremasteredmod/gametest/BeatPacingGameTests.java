/*
 * Game tests that check when signature beats become due around a phase opener, and in what order
 * the rehearsal beat is tried. Each test first runs SignatureBeats and StageManager rules as pure
 * functions on a bare PlayerDirectorState. It then runs the same rules against the live server's
 * DescentSavedData, using a mock player that carries a fresh Ledger and director attachment. The
 * live part records the server's active ticks, phase, pending phase and phase commit before
 * writing its own values, and restores them in a finally block along with the opener hook and the
 * mock player. Failures are collected in a list rather than thrown, so one run reports every
 * broken rule.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.SignatureBeats;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Scheduling checks for the rehearsal beat and for the opener gate in front of {@code fake_crash}.
 *
 * The time checks write the phase and the phase commit and restore them, and go through the opener gate with a
 * deterministic hook, so they also pass in a world where an opener really is pending.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class BeatPacingGameTests {

    /**
     * Template for both tests; mockPlayer stands the player at the relative point (2.5, 1, 2.5)
     * inside it.
     */
    private static final String EMPTY = "empty";
    private static final String FAKE_CRASH = "fake_crash";

    // ==================== FAKE_CRASH ====================

    /**
     * Nothing is due while the phase 6 opener is pending, and {@code fake_crash} keeps five active minutes of quiet
     * after the opener has ended.
     */
    @GameTest(template = EMPTY, batch = "sfo_beat_pacing", timeoutTicks = 100)
    public static void fakeCrashWaitsForOpener(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        MinecraftServer server = helper.getLevel().getServer();

        // The phase-relative share is computed from the commit, not from the nominal phase start.
        double nominal = SignatureBeats.phaseFraction(DescentPhase.UNDERSTUDY, 0.855);
        // With the commit at 0.850 and the next phase expected at 0.960, progress 0.855 gives
        // (0.855 - 0.850) / 0.110 ≈ 0.045, below the 0.1 that the nominal start already exceeds.
        double fromCommit = SignatureBeats.phaseFraction(DescentPhase.UNDERSTUDY, 0.855, 0.850);
        check(problems, nominal > 0.1, "setup: from 0.80 the phase looks " + nominal + " done");
        check(problems, Math.abs(fromCommit - (0.855 - 0.850) / (0.960 - 0.850)) < 1.0e-6 && fromCommit < 0.1,
                "phaseFraction from the commit (0.85 to 0.96) at 0.855 = " + fromCommit);
        check(problems, SignatureBeats.phaseFraction(DescentPhase.UNDERSTUDY, 0.850, 0.850) == 0.0,
                "the phase must be at 0 the moment it commits");
        // A commit of -1.0 and a commit of 0.3 must both give 0.5 at progress 0.46; the rehearsal
        // test's numbers fit a span of 0.36 to 0.56, where (0.46 - 0.36) / 0.2 = 0.5.
        check(problems, Math.abs(SignatureBeats.phaseFraction(DescentPhase.REHEARSAL, 0.46, -1.0) - 0.5) < 1.0e-6
                && Math.abs(SignatureBeats.phaseFraction(DescentPhase.REHEARSAL, 0.46, 0.3) - 0.5) < 1.0e-6,
                "an unknown or earlier commit falls back to the nominal start");
        // 0.965 is past the 0.960 the test treats as the next phase's start, and the expected
        // result is exactly 1.0.
        check(problems, SignatureBeats.phaseFraction(DescentPhase.UNDERSTUDY, 0.97, 0.965) == 1.0,
                "a commit after the next phase's start leaves the phase at 1");

        // ---- the gate rule as a pure function ----
        check(problems, !SignatureBeats.openerGateOpen(true, 0.30) && SignatureBeats.openerGateOpen(false, 0.0)
                && SignatureBeats.openerGateOpen(true, 0.50), "openerGateOpen");

        // ---- only fake_crash keeps the quiet time ----
        PlayerDirectorState pure = new PlayerDirectorState();
        pure.scopeBeats(7L, 0L);
        long activated = 50_000L;
        // With no opener use recorded, fake_crash is held back at tick 50,000, while stage_bell is
        // not held by the opener at all.
        check(problems, !SignatureBeats.clearOfOpener(pure, "fake_crash", 6, activated),
                "fake_crash before the phase 6 opener settled");
        check(problems, SignatureBeats.clearOfOpener(pure, "stage_bell", 6, activated),
                "only fake_crash keeps the quiet time");

        // the quiet time counts from the opener's recorded use
        pure.recordBeat(SignatureBeats.openerKey(6));
        pure.recordSpecialUse(SignatureBeats.openerKey(6), activated);
        // Five active minutes are 5 × 60 × 20 = 6,000 ticks, and the bound is inclusive: 55,999 is
        // still quiet and 56,000 is clear.
        check(problems, !SignatureBeats.clearOfOpener(pure, "fake_crash", 6, activated + 5_999L)
                        && SignatureBeats.clearOfOpener(pure, "fake_crash", 6, activated + 6_000L),
                "fake_crash must keep exactly 5 active minutes after the opener");

        // ---- the commit has to survive the save ----
        DescentSavedData fresh = new DescentSavedData();
        fresh.setPhaseCommit(6, 0.85);
        // Saves into a new tag and loads a new instance, so the commit's phase and progress must
        // both be written to and read back from NBT.
        DescentSavedData loaded = DescentSavedData.load(fresh.save(new CompoundTag(), server.registryAccess()),
                server.registryAccess());
        check(problems, loaded.phaseCommitPhase() == 6 && loaded.phaseCommitProgress() == 0.85,
                "phase commit after a save: " + loaded.phaseCommitPhase() + " at " + loaded.phaseCommitProgress());

        // ---- the real test ----
        DescentSavedData data = DescentManager.data(server);
        // These values are written back in the finally block, because the test overwrites them in
        // the server's shared saved data.
        long ticksBefore = data.activeTicks();
        int phaseBefore = data.phase();
        int pendingBefore = data.pendingPhase();
        int commitPhaseBefore = data.phaseCommitPhase();
        double commitProgressBefore = data.phaseCommitProgress();

        // The opener's pending state is driven by a hook for the test player; every other player gets the real
        // manager's answer.
        boolean[] pending = new boolean[]{true};
        // A one-element array lets the lambda, which can only capture effectively final variables,
        // read the value the test flips later.
        ServerPlayer player = mockPlayer(helper, "sfo-beat-opener");
        UUID id = player.getUUID();
        // Only the mock player's UUID gets the scripted answer. The finally block reinstalls
        // UnderstudyManager.openerPending so later tests see the real rule.
        SignatureBeats.setOpenerPending(DescentPhase.UNDERSTUDY,
                p -> p.getUUID().equals(id) ? pending[0] : UnderstudyManager.openerPending(p));
        try {
            Ledger ledger = new Ledger();
            // The player's own Ledger supplies the active ticks that opener timing reads; 100,000
            // is the value the opener's end is expected to carry below.
            ledger.setActiveTicks(100_000L);
            player.setData(ModAttachments.LEDGER, ledger);
            player.setData(ModAttachments.DIRECTOR, new PlayerDirectorState());
            data.setPendingPhase(-1);
            data.setPhase(DescentPhase.UNDERSTUDY.id());
            data.setPhaseCommit(DescentPhase.UNDERSTUDY.id(), 0.85);
            // Committing UNDERSTUDY at 0.85 and setting progress 0.87 gives (0.87 - 0.85) / 0.11 ≈
            // 0.18, inside the 0.1 to 0.5 range checked next.
            data.setProgress(0.87, DescentManager.totalHours(server));
            // a little way into the phase, measured from the commit
            double fraction = SignatureBeats.phaseFraction(server);
            check(problems, Math.abs(DescentManager.phaseCommitProgress(server) - 0.85) < 1e-9
                            && fraction >= 0.1 && fraction < 0.5,
                    "setup: commit " + DescentManager.phaseCommitProgress(server) + ", fraction " + fraction);

            // orElseThrow aborts the test if fake_crash is not registered; the finally block still
            // restores the shared state.
            HorrorEvent fakeCrash = EventRegistry.byId("fake_crash").orElseThrow();

            // ---- opener pending: nothing is due ----
            EventContext ctx = context(player);
            // noteOpener is called on each new context before due, openerAllows or the major
            // checks. Once the hook reports the opener no longer pending, the opener's end gets
            // its timestamp here.
            SignatureBeats.noteOpener(ctx);
            check(problems, SignatureBeats.due(ctx).isEmpty(),
                    "due while the phase 6 opener is pending: " + keys(SignatureBeats.due(ctx)));
            check(problems, !SignatureBeats.openerAllows(fakeCrash, ctx), "fake_crash may be picked before the opener");
            check(problems, !SignatureBeats.majorDue(ctx) && !SignatureBeats.lastCallDue(ctx),
                    "a major beat counts as due before the opener");

            // ---- the opener is through: timed from its end ----
            pending[0] = false;
            ctx = context(player);
            SignatureBeats.noteOpener(ctx);
            List<SignatureBeats.Due> after = SignatureBeats.due(ctx);
            // The opener's lastUse must equal the ledger's 100,000 active ticks at the moment the
            // hook turned false.
            check(problems, ctx.director().lastUse(SignatureBeats.openerKey(6)) == 100_000L,
                    "the opener's end was not timed: " + ctx.director().lastUse(SignatureBeats.openerKey(6)));
            // stage_bell, which the quiet time does not hold, is due at once, and freeze must
            // appear flagged as carried from an earlier phase.
            check(problems, after.stream().anyMatch(d -> d.beat().eventId().equals("stage_bell"))
                            && after.stream().anyMatch(d -> d.carried() && d.beat().eventId().equals("freeze")),
                    "after the opener stage_bell and the carried freeze are due: " + keys(after));
            check(problems, after.stream().noneMatch(d -> d.beat().eventId().equals("fake_crash"))
                            && !SignatureBeats.openerAllows(fakeCrash, ctx),
                    "fake_crash right after the opener: " + keys(after));

            // ---- 1 s short of 5 active minutes ----
            ledger.setActiveTicks(100_000L + 5 * 60 * 20L - 20L);
            ctx = context(player);
            SignatureBeats.noteOpener(ctx);
            check(problems, SignatureBeats.due(ctx).stream().noneMatch(d -> d.beat().eventId().equals("fake_crash"))
                            && !SignatureBeats.openerAllows(fakeCrash, ctx),
                    "fake_crash 1 s before its 5 minutes are up");

            // ---- exactly 5 active minutes after the opener ----
            ledger.setActiveTicks(100_000L + 5 * 60 * 20L);
            // At 106,000 ticks the inclusive 6,000-tick bound is reached, so fake_crash must be
            // both due and allowed.
            ctx = context(player);
            SignatureBeats.noteOpener(ctx);
            check(problems, SignatureBeats.due(ctx).stream().anyMatch(d -> d.beat().eventId().equals("fake_crash"))
                            && SignatureBeats.openerAllows(fakeCrash, ctx),
                    "fake_crash is not due 5 minutes after the opener: " + keys(SignatureBeats.due(ctx)));

            // ---- a pending opener does not stall the phase forever ----
            player.setData(ModAttachments.DIRECTOR, new PlayerDirectorState());
            ledger.setActiveTicks(200_000L);
            pending[0] = true;
            // 40% of the phase
            data.setProgress(0.894, DescentManager.totalHours(server));
            ctx = context(player);
            SignatureBeats.noteOpener(ctx);
            check(problems, SignatureBeats.due(ctx).isEmpty(), "due at 40% with the opener pending");
            // at 60% of the phase a still pending opener is given up
            data.setProgress(0.9159999999999999, DescentManager.totalHours(server));
            ctx = context(player);
            SignatureBeats.noteOpener(ctx);
            check(problems, !SignatureBeats.due(ctx).isEmpty()
                            && ctx.director().hasBeat(SignatureBeats.openerKey(6)),
                    "at 60% the pending opener counts as impossible: " + keys(SignatureBeats.due(ctx)));

            // ---- once the opener was given up, the crash may fire ----
            ledger.setActiveTicks(207_000L);
            ctx = context(player);
            check(problems, SignatureBeats.openerAllows(fakeCrash, ctx),
                    "fake_crash after the opener was given up");

            // ---- a late opener restarts the quiet time ----
            pending[0] = false;
            // The context from the previous step is reused. noteOpener now sees the hook turn
            // false after the give-up and must restart the quiet time from the current 207,000
            // ticks.
            SignatureBeats.noteOpener(ctx);
            check(problems, !SignatureBeats.openerAllows(fakeCrash, ctx),
                    "a late opener must restart fake_crash's 5 minutes");
        } finally {
            // Runs even when a check or lookup throws, so the hook, the saved fields read above
            // and the player list are put back for other tests in the batch.
            SignatureBeats.setOpenerPending(DescentPhase.UNDERSTUDY, UnderstudyManager::openerPending);
            data.setActiveTicks(ticksBefore);
            data.setPhase(phaseBefore);
            data.setPendingPhase(pendingBefore);
            data.setPhaseCommit(commitPhaseBefore, commitProgressBefore);
            removePlayer(player);
        }

        // Called after the finally block, so the world is restored before the test is marked
        // passed or failed.
        finish(helper, problems);
    }

    // ==================== REHEARSAL ====================

    @GameTest(template = EMPTY, batch = "sfo_beat_pacing", timeoutTicks = 100)
    public static void rehearsalGoesFirst(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        MinecraftServer server = helper.getLevel().getServer();

        // ---- the rules ----
        PlayerDirectorState pure = new PlayerDirectorState();
        pure.scopeBeats(9L, 0L);

        // phase 3 at 75%
        List<SignatureBeats.Due> due = SignatureBeats.due(pure, 3, 0.75);
        SignatureBeats.Due rehearsal = find(due, "rehearsal@3");
        SignatureBeats.Due heldBreath = find(due, "held_breath");
        SignatureBeats.Due somnambulist = find(due, "somnambulist");
        // The carried beat is picked by flag rather than key, since the checks only need some beat
        // that came over from an earlier phase.
        SignatureBeats.Due carried = due.stream().filter(SignatureBeats.Due::carried).findFirst().orElse(null);
        // If any of the four beats is missing, the rank checks would hit null. One setup problem
        // is reported instead of a chain of failures.
        if (rehearsal == null || heldBreath == null || somnambulist == null || carried == null) {
            problems.add("setup: phase 3 at 75% should have rehearsal@3, held_breath, somnambulist and a carried "
                    + "beat due: " + keys(due));
        } else {
            check(problems, SignatureBeats.phaseBound(rehearsal) && SignatureBeats.phaseBound(carried)
                            && !SignatureBeats.phaseBound(heldBreath) && !SignatureBeats.phaseBound(somnambulist),
                    "phase-bound: rehearsal@3 and carried beats; held_breath and somnambulist can still be carried");
            // rank order: the bound rehearsal, then carried beats, then carryable ones
            check(problems,
                    SignatureBeats.rank(rehearsal, false) < SignatureBeats.rank(carried, false)
                            && SignatureBeats.rank(carried, false) < SignatureBeats.rank(heldBreath, false)
                            && SignatureBeats.rank(heldBreath, false) == SignatureBeats.rank(somnambulist, false),
                    "rank: rehearsal " + SignatureBeats.rank(rehearsal, false)
                            + ", carried " + SignatureBeats.rank(carried, false)
                            + ", held_breath " + SignatureBeats.rank(heldBreath, false));
        }

        // phase 6: own majors go first only at a peak
        List<SignatureBeats.Due> six = SignatureBeats.due(pure, 6, 0.50);
        SignatureBeats.Due ownCrash = find(six, "fake_crash");
        SignatureBeats.Due carriedSix = six.stream().filter(SignatureBeats.Due::carried).findFirst().orElse(null);
        // The boolean passed to rank is the peak flag. At a peak fake_crash must rank before the
        // carried beat, and otherwise after it.
        check(problems, ownCrash != null && carriedSix != null
                        && SignatureBeats.rank(ownCrash, true) < SignatureBeats.rank(carriedSix, true)
                        && SignatureBeats.rank(carriedSix, false) < SignatureBeats.rank(ownCrash, false),
                "phase 6 order: own majors first at a PEAK, carried first otherwise: " + keys(six));

        // ---- which beats are exempt from the rest ----
        // a phase-bound major is exempt
        check(problems, StageManager.restExempt(EventTier.MAJOR, false, true),
                "a phase-bound major rested after its watch");
        // the curtain's own beat keeps its rest
        check(problems, !StageManager.restExempt(EventTier.MAJOR, true, true),
                "the curtain's watch must keep its rest");
        // carryable majors and minors keep the rest
        check(problems, !StageManager.restExempt(EventTier.MAJOR, false, false)
                        && !StageManager.restExempt(EventTier.MINOR, false, true),
                "carryable beats and minors keep the rest");

        // The threshold is inclusive at 0.90, so 0.89 is not yet a last call.
        check(problems, !SignatureBeats.lastCall(0.89) && SignatureBeats.lastCall(0.90),
                "the last call starts at 90% of the phase");

        HorrorEvent rehearsalEvent = EventRegistry.byId("rehearsal").orElseThrow();
        // guaranteeOrder below is asked for the MAJOR tier, so rehearsal has to be MAJOR in phase
        // 3 to appear in its groups.
        check(problems, rehearsalEvent.tierIn(3) == EventTier.MAJOR, "rehearsal is not MAJOR in phase 3");

        // ---- the real test: rehearsal first, held_breath and somnambulist last ----
        DescentSavedData data = DescentManager.data(server);
        long ticksBefore = data.activeTicks();
        int phaseBefore = data.phase();
        int pendingBefore = data.pendingPhase();
        int commitPhaseBefore = data.phaseCommitPhase();
        double commitProgressBefore = data.phaseCommitProgress();
        ServerPlayer player = mockPlayer(helper, "sfo-beat-rehearsal");
        try {
            Ledger ledger = new Ledger();
            ledger.setActiveTicks(80_000L);
            player.setData(ModAttachments.LEDGER, ledger);
            PlayerDirectorState director = new PlayerDirectorState();
            player.setData(ModAttachments.DIRECTOR, director);
            data.setPendingPhase(-1);
            data.setPhase(DescentPhase.REHEARSAL.id());
            // Commit 0.36 and progress 0.510 give 75% of the phase when it ends at 0.56: (0.51 -
            // 0.36) / 0.2 = 0.75.
            data.setPhaseCommit(DescentPhase.REHEARSAL.id(), 0.36);
            // 75% of the phase
            data.setProgress(0.510, DescentManager.totalHours(server));

            EventContext ctx = context(player);
            SignatureBeats.noteOpener(ctx);

            // phase 2's beats count as had
            for (SignatureBeats.Beat beat : SignatureBeats.of(2)) {
                // Without these records, phase 2's beats would also be due as carried beats; the
                // pure check above found a carried beat for a fresh state.
                director.recordBeat(beat.key());
            }

            List<SignatureBeats.Due> now = SignatureBeats.due(ctx);
            // guaranteeOrder splits the due beats into ordered groups; index 3 is the group
            // expected to hold the carryable beats.
            List<List<SignatureBeats.Due>> order = StageManager.guaranteeOrder(ctx, EventTier.MAJOR, now);
            // Empty groups are skipped, so the first group tried is the first non-empty one, and
            // it must hold rehearsal@3 alone.
            List<SignatureBeats.Due> first = order.stream().filter(g -> !g.isEmpty()).findFirst().orElse(List.of());
            check(problems, first.size() == 1 && first.get(0).beat().key().equals("rehearsal@3"),
                    "the rehearsal must be tried alone before the other beats: "
                            + order.stream().map(BeatPacingGameTests::keys).toList());
            check(problems, find(order.get(3), "held_breath") != null
                            && find(order.get(3), "somnambulist") != null,
                    "held_breath and somnambulist go last: "
                            + order.stream().map(BeatPacingGameTests::keys).toList());

            // no last call yet at 75% of the phase
            check(problems, !SignatureBeats.lastCallDue(ctx), "last call at 75% of the phase");
            // at 92% of the phase the rehearsal is a last call
            data.setProgress(0.544, DescentManager.totalHours(server));
            // (0.544 - 0.36) / 0.2 = 0.92, past the 0.90 last-call threshold. The context is
            // rebuilt so it reads the new progress.
            ctx = context(player);
            check(problems, SignatureBeats.lastCallDue(ctx), "rehearsal@3 has no last call at 92% of phase 3");
            // once the rehearsal is had, only carryable beats are left
            director.recordBeat("rehearsal@3");
            // The same director object is still attached to the player, so the rebuilt context
            // sees rehearsal@3 as had. With only carryable beats left, no last call may be due.
            ctx = context(player);
            check(problems, !SignatureBeats.lastCallDue(ctx),
                    "a last call with only carryable beats left: " + keys(SignatureBeats.due(ctx)));
        } finally {
            // Mirrors the fake_crash test's restore, minus the opener hook, which this test never
            // replaces.
            data.setActiveTicks(ticksBefore);
            data.setPhase(phaseBefore);
            data.setPendingPhase(pendingBefore);
            data.setPhaseCommit(commitPhaseBefore, commitProgressBefore);
            removePlayer(player);
        }

        finish(helper, problems);
    }

    // ==================== shared machinery ====================

    private static EventContext context(ServerPlayer player) {
        // The tests call this again after changing ticks or progress, so no query runs on a
        // context built before the change.
        EventContext ctx = EventContext.of(player, false);
        SignatureBeats.scope(ctx);
        return ctx;
    }

    private static SignatureBeats.Due find(List<SignatureBeats.Due> due, String key) {
        // Returns the first due entry with exactly this key, or null, so callers null-check before
        // using it.
        return due.stream().filter(d -> d.beat().key().equals(key)).findFirst().orElse(null);
    }

    private static List<String> keys(List<SignatureBeats.Due> due) {
        // Carried entries get a trailing * so failure messages show which beats came from an
        // earlier phase.
        return due.stream().map(x -> x.beat().key() + (x.carried() ? "*" : "")).toList();
    }

    /** An initialized player with a mock connection. */
    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        // nameUUIDFromBytes yields the same UUID for the same name on every run; the opener hook
        // compares against it.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // The anonymous subclass fixes spectator and creative to false, whatever game mode the
        // player list assigns.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation()) {
            @Override
            public boolean isSpectator() {
                return false;
            }

            @Override
            public boolean isCreative() {
                return false;
            }
        };
        // Wrapping the Connection in an EmbeddedChannel gives it a Netty channel without a socket.
        // NeoForge's mock configuration then prepares it before placeNewPlayer adds the player to
        // the server's list.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelHandler[]{connection});
        NetworkRegistry.configureMockConnection(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // The stand point is relative to the test structure; absoluteVec turns it into world
        // coordinates before the teleport.
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0f, 0f);
        return player;
    }

    private static void removePlayer(ServerPlayer player) {
        // Removal is skipped if the player is already gone. An error is logged instead of thrown,
        // so it does not replace the test's own result.
        try {
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}", player.getGameProfile().getName(), e);
        }
    }

    private static void check(List<String> problems, boolean condition, String message) {
        // Collects instead of asserting, so later checks still run and every failure is reported.
        if (!condition) {
            problems.add(message);
        }
    }

    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        // Every problem goes to the log. The failure message gives the total count and joins at
        // most the first five with " | ".
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
        helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
    }
}
