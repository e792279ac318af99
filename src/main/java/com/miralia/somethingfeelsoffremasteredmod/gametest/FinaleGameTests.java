/*
 * Exercises the finale through the game test framework: one test calls the decision functions and
 * the saved-data codec directly, and the others drive ClosingNight, LastLooks and PerformanceRoute
 * with mock players in the test level. Each test collects failed expectations as strings through
 * check and reports them together through finish, so one run shows every broken rule and not only
 * the first. Tests that change server state (the descent phase, the finale session, the player
 * list) undo it in finally blocks or before finishing, because the same server goes on to run the
 * rest of the batch. Mock players get fixed UUIDs derived from their names.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.Decision.POSTPONE;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.Decision.START;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.Decision.START_FORCED_HOLDOVER;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.Warning.NOT_DELIVERED;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.Warning.SATISFIED;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.Warning.UNREAD;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.Warning.WAITING;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.decide;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.strikeMode;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions.warning;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep.CURTAIN_CALL;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep.CURTAIN_UP;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep.GALLERY;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep.LIES_DOWN;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep.OFF_BOOK_TRIAL;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep.PERFORMANCE;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep.THE_DOOR;
import static com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep.THE_SLAM;
import static com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode.DRY_RUN;
import static com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode.NONE;
import static com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode.REAL;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.finale.ClosingNight;
import com.miralia.somethingfeelsoffremasteredmod.finale.CurtainCallCredits;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleSavedData;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStage;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep;
import com.miralia.somethingfeelsoffremasteredmod.finale.HoldoverEnding;
import com.miralia.somethingfeelsoffremasteredmod.finale.HoldoverTabEntries;
import com.miralia.somethingfeelsoffremasteredmod.finale.LastLooks;
import com.miralia.somethingfeelsoffremasteredmod.finale.PerformanceRoute;
import com.miralia.somethingfeelsoffremasteredmod.finale.StageDirections;
import com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode;
import com.miralia.somethingfeelsoffremasteredmod.net.FinaleChoicePayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Game tests for the finale.
 *
 * <p>{@link #finaleRules} checks the finale's rules without a world: the
 * warning predicate, the start decision, the strike gates, the checkpoint map,
 * the credits codec, the sign wrapping, the script, the save and the Encore
 * reset.
 *
 * <p>The others check the bow ending in the Holdover, the whole sequence one
 * step at a time followed by an abort, the Last Looks skip and deferral, and
 * the performer giving up a watched home.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class FinaleGameTests {

    /**
     * Name of the structure template every test loads; with the class prefix turned off by the
     * annotation, the template is looked up under this bare name.
     */
    private static final String EMPTY = "empty";

    /* ── the laws ─────────────────────────────────────────────────────── */

    @GameTest(template = EMPTY, batch = "sfo_finale")
    public static void finaleRules(GameTestHelper helper) {
        // Holds the message of every failed check; the test keeps going after a failure and
        // reports them all in finish.
        List<String> problems = new ArrayList<>();

        /* The warning: 2 active hours and 2 nights after delivery. The floor
           is the delivery day. */
        Ledger ledger = new Ledger();
        // The arguments after the ledger are a time, a day and a day floor, judging by how the
        // calls below vary them; -1 lies below the delivery day of 4, so the delivery day governs.
        check(problems, warning(ledger, 0, 0, -1) == NOT_DELIVERED, "a fresh Ledger is not NOT_DELIVERED");
        // Delivery is recorded at time 1000 on day 4, and the thresholds below are placed relative
        // to these two numbers.
        ledger.setFlag("PLAYBILL_CLOSING_DELIVERED", new Ledger.Flag(1000, 4, "", ""));
        check(problems, warning(ledger, 1000, 4, -1) == UNREAD, "delivered but unopened is not UNREAD");
        // With the read flag set, the same ledger reports WAITING until both the time threshold
        // and the night count are reached.
        ledger.setFlag("STRIKE_WARNING_READ", 2000);
        /* Two hours in ticks. */
        long twoHours = FinaleConditions.WARNING_ACTIVE_TICKS;
        // One tick short of the threshold still waits even on day 9, so the time rule holds on its
        // own, whatever the nights.
        check(problems, warning(ledger, 1000 + twoHours - 1, 9, -1) == WAITING, "less than 2 active hours was accepted");
        // Day 5 is one night after delivery day 4, so reaching the time threshold alone still
        // waits.
        check(problems, warning(ledger, 1000 + twoHours, 5, -1) == WAITING, "less than 2 nights was accepted");
        // Day 6 minus day 4 gives two nights, and the time sits exactly on the threshold, so the
        // boundary itself counts as satisfied.
        check(problems, warning(ledger, 1000 + twoHours, 6, -1) == SATISFIED,
                "2 hours and 2 nights did not satisfy the warning");
        // A floor of 5 takes the place of delivery day 4: 6 minus 5 is one night, so inputs that
        // were satisfied drop back to WAITING.
        check(problems, warning(ledger, 1000 + twoHours, 6, 5) == WAITING, "the delivery-day floor was ignored");

        /* Holdover waits for nothing; the willed path waits for all. */
        check(problems, decide(false, NOT_DELIVERED, 0, false) == START,
                "the Holdover path waited for a warning");
        // With the first argument false the start happens even on NOT_DELIVERED; with it true,
        // SATISFIED is the only warning that gives a plain START in these cases.
        check(problems, decide(true, SATISFIED, 0, false) == START,
                "a satisfied warning did not start");
        check(problems, decide(true, UNREAD, 0, false) == POSTPONE,
                "an unread warning was not postponed");
        // A count of 9 in the third argument does not force anything while a read warning is
        // WAITING.
        check(problems, decide(true, WAITING, 9, false) == POSTPONE,
                "a read warning in its waiting period ran anyway");
        // With UNREAD, a count of 3 is enough to force the Holdover start instead of postponing
        // again.
        check(problems, decide(true, UNREAD, 3, false) == START_FORCED_HOLDOVER,
                "3 unread nights did not force the Holdover");
        // The last argument true keeps an already forced Holdover even with a count of 0 and a
        // warning still WAITING.
        check(problems, decide(true, WAITING, 0, true) == START_FORCED_HOLDOVER,
                "a forced Holdover was not kept");

        /* The Strike gates: any failed gate means NONE; a command dry run or a
           development environment only rehearses. */
        check(problems, strikeMode(true, true, true, false, false, true, false, true) == NONE,
                "a dedicated server could strike");
        // Reading the cases pairwise against their messages, the eight flags are: deletion allowed
        // by config, dedicated server, not a LAN guest, declined before, forced Holdover, warning
        // satisfied, command dry run, and a flag whose false value acts as a development
        // environment. A dedicated server stays NONE even with the dry-run flag set.
        check(problems, strikeMode(true, true, true, false, false, true, true, true) == NONE,
                "a dedicated server got the Strike screens");
        check(problems, strikeMode(true, false, false, false, false, true, false, true) == NONE,
                "a LAN guest could strike");
        check(problems, strikeMode(true, false, true, true, false, true, false, true) == NONE,
                "a declined Strike was offered again");
        check(problems, strikeMode(true, false, true, false, true, true, false, true) == NONE,
                "a forced Holdover could strike");
        check(problems, strikeMode(true, false, true, false, false, false, false, true) == NONE,
                "a world was struck without the warning");
        check(problems, strikeMode(false, false, true, false, false, true, false, true) == NONE,
                "finale.deleteWorld = false could strike");
        // Only the dry-run flag differs from the REAL case at the end, and it turns REAL into
        // DRY_RUN.
        check(problems, strikeMode(true, false, true, false, false, true, true, true) == DRY_RUN,
                "a command dry run was not DRY_RUN");
        // The dry run needs no satisfied warning: the sixth flag is false here and the result is
        // still DRY_RUN.
        check(problems, strikeMode(true, false, true, false, false, false, true, true) == DRY_RUN,
                "a command dry run needed the warning (nothing can be deleted in one)");
        // The config flag set to false beats the dry run, so the result is NONE, not DRY_RUN.
        check(problems, strikeMode(false, false, true, false, false, true, true, true) == NONE,
                "a dry run rehearsed a Strike that finale.deleteWorld = false forbids");
        // The eighth flag false gives DRY_RUN with every other gate open, the same result as a
        // command dry run.
        check(problems, strikeMode(true, false, true, false, false, true, false, false) == DRY_RUN,
                "a development environment could strike for real");
        check(problems, strikeMode(true, false, true, false, false, true, false, true) == REAL,
                "everything held and it was not REAL");
        // Expects a real Strike to be allowed in a production FML environment or when the JVM was
        // started with the system property sfo.allowRealStrike=true, which is what
        // Boolean.getBoolean reads.
        check(problems, FinaleConditions.realStrikeAllowedHere()
                        == (FMLEnvironment.production || Boolean.getBoolean("sfo.allowRealStrike")),
                "realStrikeAllowedHere is wrong");

        /* The checkpoints a resumed finale restarts from. */
        check(problems, FinaleStep.STRIKING.resumeCheckpoint() == CURTAIN_CALL, "STRIKING must resume at CURTAIN_CALL");
        // A resumed step goes back to an earlier checkpoint, not to itself: the Trial restarts at
        // GALLERY and the Slam all the way back at CURTAIN_UP.
        check(problems, FinaleStep.OFF_BOOK_TRIAL.resumeCheckpoint() == GALLERY, "the Trial must resume at GALLERY");
        check(problems, FinaleStep.THE_SLAM.resumeCheckpoint() == CURTAIN_UP, "the Slam must resume at CURTAIN_UP");

        /* The credits codec. */
        CurtainCallCredits.Line line = CurtainCallCredits.line(CurtainCallCredits.Kind.PET, "a pet name");
        // Round trip: the string from encode must decode back to the same kind with the same first
        // value.
        Optional<CurtainCallCredits.Line> back = CurtainCallCredits.decode(line.encode());
        check(problems, back.isPresent()
                        && back.get().kind() == CurtainCallCredits.Kind.PET
                        && back.get().value(0).equals("a pet name"),
                "a credits line did not round-trip");
        // decode must answer empty instead of throwing, both for a control line and for text that
        // names no Kind.
        check(problems, CurtainCallCredits.decode("!resume").isEmpty(), "a control line decoded");
        check(problems, CurtainCallCredits.decode("NOT_A_KIND").isEmpty(), "an unknown kind decoded");
        // 5,414,400 is 75 × 72,000 plus 12 × 1,200, so the expected split counts 72,000 per hour
        // and 1,200 per minute, the game tick counts at 20 ticks per second.
        long[] hm = CurtainCallCredits.hoursMinutes(5_414_400L);
        check(problems, hm[0] == 75 && hm[1] == 12, "75 hours 12 minutes came out as " + hm[0] + ":" + hm[1]);

        /* Sign wrapping: at most 4 lines of 15 characters. */
        List<String> wrapped = FinaleStage.wrap("You always check this chest first.", FinaleStage.SIGN_LINE_CHARS, 4);
        // Only the number and length of lines are bounded; where the text breaks, and whether any
        // of it was dropped, is not checked.
        check(problems, wrapped.size() <= 4 && wrapped.stream().allMatch(l -> l.length() <= FinaleStage.SIGN_LINE_CHARS),
                "sign wrap overflowed: " + wrapped);

        /* The script: always 10, never the same kind twice in a row. */
        List<StageDirections.Direction> script = StageDirections.predict(new Ledger(), true, true, true, true, false,
                RandomSource.create(7L));
        // The seed 7 fixes the random source, so the script predicted here comes out the same from
        // run to run.
        check(problems, script.size() == 10, "the script has " + script.size() + " directions");
        // Each direction is compared only with the one before it, so a kind may come back later in
        // the script without failing.
        for (int i = 1; i < script.size(); i++)
            check(problems, script.get(i).kind() != script.get(i - 1).kind(), "a direction repeated itself");

        /* The save, completely — including the stage slot counter. */
        FinaleSavedData data = new FinaleSavedData();
        // nameUUIDFromBytes gives the same UUID for the same string every run, so the session key
        // is fixed.
        UUID id = UUID.nameUUIDFromBytes("sfo-finale-codec".getBytes());
        FinaleSavedData.Session session = data.sessionFor(id);
        // begin with true is expected below to put the step at CURTAIN_UP and mark the session as
        // a dry run.
        session.begin(123, true);
        session.setStageSlot(4);
        session.setGalleryBuilt(true);
        session.countUnscripted("chat");
        // The argument 9 is not the stored count: after this single call postponedNights reads
        // back as 1.
        session.postpone(9);
        session.addPendingPage(new FinaleSavedData.Page("miralia.finale.page.never_read", List.of()));
        // The route holds one position in the test level's dimension; only its size is compared
        // after loading.
        session.setResidentRoute(List.of(GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(BlockPos.ZERO))));
        // The same registry lookup is passed to save and to load.
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        CompoundTag tag = data.save(new CompoundTag(), registries);
        // Loading goes into a separate object, so every value read back below comes from the tag
        // and none from data.
        FinaleSavedData loaded = FinaleSavedData.load(tag, registries);
        Optional<FinaleSavedData.Session> copy = loaded.session(id);
        check(problems, copy.isPresent()
                        && copy.get().step().orElse(null) == CURTAIN_UP
                        && copy.get().dryRun()
                        && copy.get().stageSlot() == 4
                        && copy.get().galleryBuilt()
                        && copy.get().unscriptedActs() == 1
                        && copy.get().postponedNights() == 1
                        && copy.get().pendingPages().size() == 1
                        && copy.get().residentRoute().size() == 1,
                "the finale session did not survive a save");
        // Each object is asked for its next slot once; equal answers show that the counter came
        // through the save.
        check(problems, loaded.allocateStageSlot() == data.allocateStageSlot(),
                "the stage slot counter was not saved");

        /* The Encore wipes what is finished, never what is running. */
        FinaleSavedData encore = new FinaleSavedData();
        UUID running = UUID.nameUUIDFromBytes("sfo-finale-running".getBytes());
        UUID done = UUID.nameUUIDFromBytes("sfo-finale-done".getBytes());
        // running gets a step from begin but no outcome; done gets an outcome and the HOLDOVER
        // step.
        encore.sessionFor(running).begin(1, false);
        encore.sessionFor(done).setOutcome(FinaleSavedData.Outcome.HOLDOVER);
        encore.sessionFor(done).setStep(FinaleStep.HOLDOVER, 2);
        // The reset must tell the two apart by their state, dropping the finished session and
        // keeping the running one.
        encore.resetForNewDescent();
        check(problems, encore.session(running).isPresent(), "the Encore cleared a running finale");
        check(problems, encore.session(done).isEmpty(), "the Encore kept a finished finale");

        // Reports everything gathered; nothing here changed the world or the server's saved data,
        // so nothing needs undoing.
        finish(helper, problems);
    }

    /* ── bowing with no curtain ───────────────────────────────────────── */

    @GameTest(template = EMPTY, batch = "sfo_finale", timeoutTicks = 200)
    public static void holdoverOnDedicated(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = mockPlayer(helper, "sfo-finale-holdover");
        List<String> problems = new ArrayList<>();
        // The phase is kept so the cleanup can put it back after the bow moves the world on.
        DescentPhase before = DescentManager.phase(server);

        // A throw in the immediate part is recorded as a problem instead of failing the test, so
        // the delayed block still runs and cleans up.
        try {
            /* Only the world's owner may take the Strike path. */
            check(problems, !FinaleConditions.strikePath(player),
                    "a player who does not own the world was offered the Strike");

            // Starts directly at CURTAIN_CALL; the choices below are sent while the session is at
            // this step.
            ClosingNight.start(player, true, false, CURTAIN_CALL);
            // The reference kept here is read again after each choice below.
            FinaleSavedData.Session session = FinaleSavedData.get(server).sessionFor(player.getUUID());
            check(problems, session.step().orElse(null) == CURTAIN_CALL, "the finale did not start at CURTAIN_CALL");
            check(problems, session.strikeMode() == StrikeMode.NONE,
                    "strike mode on a dedicated server: " + session.strikeMode());
            check(problems, ClosingNight.isRunning(player), "the finale is not running");
            check(problems, ShieldManager.has(player, ShieldReason.FINALE), "the FINALE shield is missing");

            /* A forged Strike on a dedicated server must do nothing. */
            ClosingNight.onChoice(player, new FinaleChoicePayload(FinaleChoicePayload.Choice.STRIKE_SIGNED, true));
            // A signed Strike must leave the step unchanged, since this session's strike mode is
            // NONE.
            check(problems, session.step().orElse(null) == CURTAIN_CALL,
                    "a forged STRIKE_SIGNED was accepted");
            // With false the choice stops a Strike, which the message ties to STRIKING; at
            // CURTAIN_CALL it must not move the step either.
            ClosingNight.onChoice(player, new FinaleChoicePayload(FinaleChoicePayload.Choice.STRIKE_SIGNED, false));
            check(problems, session.step().orElse(null) == CURTAIN_CALL,
                    "a stopped Strike outside STRIKING changed the step");

            // The bow is only requested here; its outcome is checked ten ticks later.
            ClosingNight.onChoice(player, new FinaleChoicePayload(FinaleChoicePayload.Choice.BOW, true));

            // Builds a player list packet for a fake entry and only inspects it; the name and the
            // latency of 42 just have to come back unchanged in a single listed entry.
            ClientboundPlayerInfoUpdatePacket packet =
                    HoldoverTabEntries.addPacket(server, HoldoverTabEntries.fakeId(player.getUUID()),
                            "sfo-hold", "", "", 42);
            check(problems,
                    packet.entries().size() == 1
                            && packet.entries().get(0).listed()
                            && packet.entries().get(0).profile() != null
                            && "sfo-hold".equals(packet.entries().get(0).profile().getName())
                            && packet.entries().get(0).latency() == 42,
                    "the fake Tab entry is malformed");
        } catch (Throwable t) {
            // Records the throw and logs its stack trace; the delayed checks and the cleanup still
            // run.
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] holdover failed", t);
        }

        /* Give the bow a few ticks to reach its outcome. */
        helper.runAfterDelay(10, () -> {
            try {
                FinaleSavedData.Session session = FinaleSavedData.get(server).sessionFor(player.getUUID());
                // Either outcome passes; the phase and resident checks apply only when the outcome
                // is HOLDOVER.
                check(problems, session.outcome() == FinaleSavedData.Outcome.HOLDOVER
                                || session.outcome() == FinaleSavedData.Outcome.ENCORE,
                        "the bow did not end in the Holdover: " + session.outcome());
                check(problems, !ClosingNight.isRunning(player), "the finale still runs after the Holdover");
                check(problems, !ShieldManager.has(player, ShieldReason.FINALE), "the FINALE shield outlived the finale");
                if (session.outcome() == FinaleSavedData.Outcome.HOLDOVER) {
                    check(problems, DescentManager.phase(server) == DescentPhase.HOLDOVER, "the world is not in phase 8");
                    check(problems, DescentManager.data(server).holdoverResidents().stream()
                            .anyMatch(r -> r.uuid().equals(player.getUUID())), "no Holdover resident");
                }
            } finally {
                // Runs whether the checks passed or threw: remove the resident, wipe the session,
                // restore the phase and take the mock player off the list, so later tests in the
                // batch find the earlier state.
                HoldoverEnding.removeResident(server, player.getUUID());
                FinaleSavedData.get(server).reset(player.getUUID());
                // A kept phase of HOLDOVER is written back as HOUSE_LIGHTS; any other phase is
                // restored as it was.
                DescentManager.setPhase(server, before == DescentPhase.HOLDOVER ? DescentPhase.HOUSE_LIGHTS : before);
                removePlayer(player);
            }
            finish(helper, problems);
        });
    }

    /* ── the whole sequence, one step at a time ───────────────────────── */

    @GameTest(template = EMPTY, batch = "sfo_finale", timeoutTicks = 1200)
    public static void sequenceSmoke(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = mockPlayer(helper, "sfo-finale-smoke");
        List<String> problems = new ArrayList<>();

        // Eight steps, each started fresh on the same player, 60 ticks apart.
        FinaleStep[] steps = {
                CURTAIN_UP, PERFORMANCE, THE_SLAM, LIES_DOWN, GALLERY, THE_DOOR, OFF_BOOK_TRIAL, CURTAIN_CALL
        };
        // The delay is read when a task is scheduled, not when it runs, so the tasks fire at ticks
        // 1, 61, 121 and so on up to 421.
        int[] delay = {0};
        for (FinaleStep step : steps) {
            // Each task captures its own step from the loop variable.
            helper.runAfterDelay(1 + delay[0], () -> {
                try {
                    /* Start the finale at this step; it only has to come up. */
                    ClosingNight.start(player, true, false, step);
                    // Only the presence of a step is checked, not which one; each start just has
                    // to come up without throwing.
                    FinaleSavedData.Session session = FinaleSavedData.get(server).sessionFor(player.getUUID());
                    check(problems, session.step().isPresent(), step + ": no step after start");
                } catch (Throwable t) {
                    problems.add(step + ": threw " + t);
                    MiraLia.LOGGER.error("[SFO gametest] finale step {} failed", step, t);
                }
            });
            // After the loop delay[0] is 480, so the abort runs at tick 482, after the last start
            // and inside the 1200-tick timeout.
            delay[0] += 60;
        }

        /* Abort from the last step started: one call, everything undone. */
        helper.runAfterDelay(2 + delay[0], () -> {
            try {
                // A single abort must undo everything: the player leaves the Wings dimension and
                // the finale stops running.
                ClosingNight.abort(player);
                check(problems, !ModDimensions.isWings(player.level()), "abort left the player in the Wings");
                check(problems, !ClosingNight.isRunning(player), "abort left the finale running");
                Vec3 pos = player.position();
                // A finite x coordinate is the check that the player was put at a real position.
                check(problems, Double.isFinite(pos.x), "the player is nowhere");
            } catch (Throwable t) {
                problems.add("abort threw " + t);
                MiraLia.LOGGER.error("[SFO gametest] finale abort failed", t);
            } finally {
                // The session is reset and the player removed even if abort threw, so the batch
                // continues from a clean player list.
                FinaleSavedData.get(server).reset(player.getUUID());
                removePlayer(player);
            }
            finish(helper, problems);
        });
    }

    /* ── the lights learn when a place is unplaceable ─────────────────── */

    /**
     * A place that can never be placed is recorded once as a skip and never
     * attempted again, also after a save and load. A place someone was
     * watching is deferred to the next day and leaves no marker.
     */
    @GameTest(template = EMPTY, batch = "sfo_finale")
    public static void lastLooksSkipAndDefer(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        // The session lives in a standalone FinaleSavedData, not in the server's saved data.
        FinaleSavedData data = new FinaleSavedData();
        UUID owner = UUID.nameUUIDFromBytes("sfo-finale-last-looks".getBytes());
        FinaleSavedData.Session session = data.sessionFor(owner);
        // These positions are only passed to recordFailure and never visited.
        GlobalPos ocean = GlobalPos.of(helper.getLevel().dimension(), new BlockPos(4000, 62, 4000));
        GlobalPos home = GlobalPos.of(helper.getLevel().dimension(), new BlockPos(4100, 70, 4000));
        long day = 40;

        // Before anything is recorded, a place is pending on the given day.
        check(problems, LastLooks.pending(session, owner, "death", day),
                "a fresh place is not pending");

        /* An unplaceable place is skipped and frees today's slot, and the skip
           is saved the way a placed light is: once done, never retried. */
        session.setLastLooksDay(day);
        // The day slot was taken just before, so the check below can see the skip release it to
        // -1.
        LastLooks.recordFailure(session, owner, "death", "3", ocean,
                "no floor near 4000, 62, 4000", day);
        check(problems, session.lastLooksDay() == -1,
                "a skipped place kept today's slot");
        // Pending stays false on the same day and five days later, so the skip is permanent and
        // not a deferral.
        check(problems, !LastLooks.pending(session, owner, "death", day)
                        && !LastLooks.pending(session, owner, "death", day + 5),
                "an unplaceable place is retried");
        // The skip is kept in the list as a LastLook whose placed flag is false.
        check(problems, session.lastLooks().stream().noneMatch(FinaleSavedData.LastLook::placed),
                "the skip marker counts as a placed light");

        /* The skip does not block other places. */
        check(problems, LastLooks.pending(session, owner, "haunt", day),
                "a skipped place blocks the next one");

        /* A place someone was watching retries tomorrow and never leaves a
           marker; the day still passes. */
        session.setLastLooksDay(day);
        // This case uses the reason "observed" for a watched place, which must defer instead of
        // skipping.
        LastLooks.recordFailure(session, owner, "bed", "2", home, "observed", day);
        check(problems, session.lastLooksDay() == -1,
                "a watched place kept today's slot");
        // Not pending on day 40 but pending on day 41: the deferral lasts until the next day.
        check(problems, !LastLooks.pending(session, owner, "bed", day),
                "a watched place was retried the same day");
        check(problems, LastLooks.pending(session, owner, "bed", day + 1),
                "a watched place is never retried");
        // The list still holds only the earlier death skip; the deferral added no entry.
        check(problems, session.lastLooks().size() == 1,
                "a watched place left a marker");

        /* The skip survives a save. */
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        // Saves and loads in one expression, then asks the loaded copy about the skipped place
        // nine days on.
        FinaleSavedData loaded = FinaleSavedData.load(data.save(new CompoundTag(), registries), registries);
        // orElse(false) makes a session missing after load count as a failure.
        check(problems, loaded.session(owner).map(s -> !LastLooks.pending(s, owner, "death", day + 9)).orElse(false),
                "the skip marker did not survive a save");

        /* Clearing the deferrals makes the watched place pending again. */
        LastLooks.clearDeferred();
        // clearDeferred takes no session and the deferral left no list entry, yet afterwards the
        // original session reports bed pending on day 40 again.
        check(problems, LastLooks.pending(session, owner, "bed", day),
                "clearDeferred kept a deferral");

        finish(helper, problems);
    }

    /* ── the Performance gives up ─────────────────────────────────────── */

    /**
     * With the player standing right at the home spot, the performer must give
     * up going home instead of reaching it, and must stay in the world.
     */
    @GameTest(template = "empty", batch = "sfo_finale_performer", timeoutTicks = 1400)
    public static void performerGivesUpWatchedHome(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The home spot is 11 blocks above the level where the actor is placed.
        BlockPos homeSpot = helper.absolutePos(new BlockPos(2, 12, 2));
        ServerPlayer player = mockPlayer(helper, "sfo-finale-performer");

        /* Stand the player so their eyes are just below the home spot. */
        Vec3 stand = Vec3.atBottomCenterOf(homeSpot).subtract(0, player.getEyeHeight() - 0.1, 0);
        // The stand y is the home spot's bottom minus the eye height plus 0.1, so the eyes end up
        // 0.1 above the home spot's lower face, at its horizontal centre.
        player.teleportTo(level, stand.x, stand.y, stand.z, 0, 0);

        // spawnActor answers empty when the performer cannot be placed; the test then removes the
        // player and fails at once.
        Optional<UnderstudyEntity> actor = PerformanceRoute.spawnActor(player, level,
                helper.absoluteVec(new Vec3(2.5, 1.0, 3.5)), 180.0F, false);
        if (actor.isEmpty()) {
            removePlayer(player);
            helper.fail("the performer could not appear");
            return;
        }
        // The performance is built by hand, so this test calls its tick itself.
        PerformanceRoute.Performance performance = new PerformanceRoute.Performance(player.getUUID(), level,
                helper.absolutePos(new BlockPos(2, 1, 2)), homeSpot, List.of(), actor.get());

        /* The walk has this many ticks to end. */
        int limit = 688;
        // One-element arrays give the tick lambda counters it can change.
        int[] ticks = {0};
        boolean[] done = {false};
        helper.onEachTick(() -> {
            // Once the walk has ended, thrown or judged, every later call returns at once, so the
            // performance is never ticked after discard.
            if (done[0]) {
                return;
            }
            ticks[0]++;
            boolean ended;
            try {
                // The server's tick count is passed as the current time.
                ended = performance.tick(player, level.getServer().getTickCount());
            } catch (Throwable t) {
                // The throw path cleans up and fails directly instead of going through finish.
                done[0] = true;
                performance.discard();
                removePlayer(player);
                helper.fail("the Performance threw " + t);
                return;
            }
            // Keeps going while the walk runs and the budget lasts; at tick 689 a walk still
            // running falls through with ended false and fails the first check.
            if (!ended && ticks[0] <= limit) {
                return;
            }
            done[0] = true;

            List<String> problems = new ArrayList<>();
            check(problems, ended, "the Performance was still going home after " + ticks[0] + " ticks");
            // The actor must still exist: vanishing does not count as giving up.
            check(problems, !performance.actor().isRemoved(),
                    "the performer vanished instead of giving up");
            // Anything within 2.6 blocks of the home spot's bottom centre counts as having reached
            // it; the message prints both positions.
            check(problems, performance.actor().position().distanceTo(Vec3.atBottomCenterOf(homeSpot)) > 2.6,
                    "the performer reached an unreachable home after " + ticks[0] + " ticks "
                            + "(teleported while watched?): " + performance.actor().position()
                            + ", player eyes " + player.getEyePosition());

            // Discards the performance and removes the player before reporting.
            performance.discard();
            removePlayer(player);
            finish(helper, problems);
        });
    }

    /* ── helpers ──────────────────────────────────────────────────────── */

    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        // The profile UUID comes from the name, so each name always maps to the same UUID, and the
        // tests reset sessions keyed on it.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // The anonymous subclass reports neither spectator nor creative whatever the game mode, so
        // code that checks those sees an ordinary player.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation()) {
            @Override
            public boolean isSpectator() {
                return false;
            }

            @Override
            public boolean isCreative() {
                return false;
            }
        };
        // A serverbound connection on an in-memory EmbeddedChannel lets placeNewPlayer run without
        // a socket; the channel joins the connection through its constructor, so it is not kept.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Sets up NeoForge's network registration on the mock connection before the player joins.
        NetworkRegistry.configureMockConnection(connection);
        // Adds the player to the server's player list as a login would; removePlayer undoes this.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        /* Stand on the structure's floor. */
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        // Moves the player onto the structure's floor after joining.
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0, 0);
        return player;
    }

    private static void removePlayer(ServerPlayer player) {
        try {
            // Removes only while the list still holds this UUID, so a second call does nothing.
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), e);
        }
    }

    private static void check(List<String> problems, boolean condition, String message) {
        // Appends the message only when the condition is false.
        if (!condition) problems.add(message);
    }

    private static void finish(GameTestHelper helper, List<String> problems) {
        // Succeeds when nothing failed; otherwise every message is logged and at most five go into
        // the failure text, so seven problems give "7 problem(s): " with five messages joined by "
        // | " and a trailing " | ...".
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
        helper.fail(problems.size() + " problem(s): " + String.join(" | ",
                problems.subList(0, Math.min(5, problems.size())))
                + (problems.size() > 5 ? " | ..." : ""));
    }
}
