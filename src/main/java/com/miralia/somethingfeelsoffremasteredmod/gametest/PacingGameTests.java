/*
 * Game tests for the pacing rules. They cover signature beats (which beats are due, carrying,
 * urgency, last chances, guarantee blocking, saving, rescoping), deliveries that must not move the
 * gap tick, the preset scale curve, dreams in Closing Night, and torch_shift moving a placed torch
 * or sparing the Hearth. Each test gathers failed conditions through check into a list, and finish
 * turns that list into one pass or fail. Tests that change the server's shared descent data read
 * the old values first and write them back in finally. Every mock player from mockPlayer is
 * removed in finally.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.serialization.DynamicOps;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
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
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamManager;
import com.miralia.somethingfeelsoffremasteredmod.events.change.TorchShiftEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Signature beats, peak pacing and night pacing.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class PacingGameTests {

    /**
     * Template name shared by every test here. With template prefixing turned off on the class,
     * the name is used as given.
     */
    private static final String EMPTY = "empty";

    // ---- Signature beats ------------------------------------------------

    @GameTest(template = EMPTY, batch = "sfo_pacing", timeoutTicks = 100)
    public static void signatureBeats(GameTestHelper helper) {
        // Failures are collected instead of failing at the first one, so one run reports every
        // broken rule at once.
        List<String> problems = new ArrayList<>();

        // 0. Every beat must be firable for real: a beat resolving to a
        //    SPECIAL (=> never) would pass everything below and never play.
        for (SignatureBeats.Beat beat : SignatureBeats.all()) {
            // A beat whose event id is unknown is reported and skipped. The tier and curve checks
            // below would otherwise dereference null.
            var event = EventRegistry.byId(beat.eventId()).orElse(null);
            if (event == null) { problems.add("beat " + beat.key() + " has no event"); continue; }
            // The beat's tier is read for its own phase, not the event's default. A SPECIAL tier
            // there would make the beat unreachable.
            var tier = event.tierIn(beat.phase());
            check(problems, tier != EventTier.SPECIAL,
                    beat.key() + " is SPECIAL in its phase");
            // If the event's minimum phase were above the beat's phase, the event would be gated
            // out exactly where the beat expects it.
            check(problems, event.minPhase() <= beat.phase(),
                    beat.key() + " starts in phase " + event.minPhase());
            // A zero curve value in the beat's phase gives it no weight there, so it is reported.
            check(problems, event.phaseCurve(beat.phase()) > 0f,
                    beat.key() + " has phaseCurve 0 in its phase");
            // An event that only runs while the player is AFK could never land as a beat for an
            // active player.
            check(problems, !event.whileAfk(),
                    beat.key() + " is AFK-only");
        }

        // The beats of phases 3, 4 and 6.
        var three = SignatureBeats.of(3).stream().map(SignatureBeats.Beat::key).toList();
        // Keys with an "@phase" suffix such as "rehearsal@3" are per-phase beats (see the
        // lastChance check further down). Plain keys are event ids.
        var four = SignatureBeats.of(4).stream().map(SignatureBeats.Beat::key).toList();
        var six = SignatureBeats.of(6).stream().map(SignatureBeats.Beat::key).toList();
        // These use contains, not equality, so adding more beats to a phase does not break the
        // test. Removing one of the named keys does.
        check(problems, three.contains("rehearsal@3") && three.contains("knock") && three.contains("window_title"),
                "phase 3 beats: " + three);
        check(problems, four.containsAll(java.util.List.of("rehearsal@4", "second_bed", "stand_in", "misremembering", "freeze")),
                "phase 4 beats: " + four);
        check(problems, six.contains("fake_crash"), "phase 6 beats: " + six);
        // Phase 5 is the Intermission and phase 7 is Closing Night. Beats there would contradict
        // the nothing-due checks below.
        check(problems, SignatureBeats.of(0).isEmpty() && SignatureBeats.of(5).isEmpty()
                && SignatureBeats.of(7).isEmpty(), "phases 0, 5 and 7 must have no beats");

        // Fraction and carry targets.
        double half = SignatureBeats.phaseFraction(DescentPhase.REHEARSAL, 0.46);
        // This pins where REHEARSAL starts and ends. An overall progress of 0.46 must land exactly
        // halfway through the phase, within 1e-6. Moving the phase bounds means updating 0.46.
        check(problems, Math.abs(half - 0.5) < 1e-6, "phaseFraction(REHEARSAL, 0.46) = " + half);
        // Carrying skips phase 5, so 4 carries into 6. Phase 6 has no later event phase, which is
        // shown as -1.
        check(problems, SignatureBeats.nextEventPhase(4) == 6 && SignatureBeats.nextEventPhase(6) == -1,
                "carry targets: 4 -> " + SignatureBeats.nextEventPhase(4)
                        + ", 6 -> " + SignatureBeats.nextEventPhase(6));

        // 1. One roll per beat per descent, carried into the next event phase.
        PlayerDirectorState d = new PlayerDirectorState();
        // Scopes the record to descent 42, starting at tick 1000. The round trip below expects 42
        // back, and the later use at tick 2000 falls after this start.
        d.scopeBeats(42L, 1_000L);
        // urgentAt(3) is 0.70, so at 0.50 of phase 3 none of phase 3's own beats are due yet. Only
        // beats carried from phase 2 may appear.
        List<SignatureBeats.Due> early = SignatureBeats.due(d, 3, 0.50);
        check(problems, early.stream().allMatch(x -> x.carried() && x.beat().phase() == 2),
                "at 50% only carried phase 2 beats may be due: " + keys(early));

        // At 0.75 the phase 3 threshold of 0.70 has passed, so its own beats, knock among them,
        // become due.
        List<SignatureBeats.Due> late = SignatureBeats.due(d, 3, 0.75);
        check(problems, late.stream().anyMatch(x -> !x.carried() && x.beat().eventId().equals("knock")),
                "at 75% knock is due: " + keys(late));
        // The due list must put carried beats first. get(0) requires late to be non-empty, which
        // the knock check above already expects.
        check(problems, late.get(0).carried(), "carried beats come first: " + keys(late));

        // Once recorded, knock is delivered. It must vanish from this phase's due list and must
        // not be carried later.
        d.recordBeat("knock");
        check(problems, SignatureBeats.due(d, 3, 0.75).stream()
                .noneMatch(x -> x.beat().eventId().equals("knock")), "a delivered beat is not due");

        // Carry-forward: an undelivered phase 3 beat is due (carried) early
        // in phase 4.
        List<SignatureBeats.Due> inFour = SignatureBeats.due(d, 4, 0.05);
        check(problems, inFour.stream().anyMatch(x -> x.carried() && x.beat().eventId().equals("held_breath")),
                "held_breath is carried into phase 4: " + keys(inFour));
        // Not carried: per-phase beats, delivered beats, two-phase-old beats.
        check(problems, inFour.stream().noneMatch(x -> x.beat().perPhase()
                        || x.beat().phase() == 2 || x.beat().eventId().equals("knock")),
                "per-phase, delivered and two-phase-old beats are never carried: " + keys(inFour));

        // The Intermission is invisible to carrying, and fake_crash is due
        // only from 10% into phase 6, not at its first second.
        List<SignatureBeats.Due> inSix = SignatureBeats.due(d, 6, 0.0);
        check(problems, inSix.stream().anyMatch(x -> x.carried() && x.beat().eventId().equals("freeze")),
                "freeze is carried over the Intermission into phase 6: " + keys(inSix));
        check(problems, inSix.stream().noneMatch(x -> x.beat().eventId().equals("fake_crash")),
                "fake_crash must not be due at phase 6's first second: " + keys(inSix));
        // At exactly 0.10 the threshold is reached, so fake_crash is due as phase 6's own,
        // uncarried beat.
        List<SignatureBeats.Due> earlySix = SignatureBeats.due(d, 6, 0.10);
        check(problems, earlySix.stream().anyMatch(x -> !x.carried() && x.beat().eventId().equals("fake_crash")),
                "fake_crash is due from 10% of phase 6: " + keys(earlySix));

        // 2. When beats turn urgent, and which beats are on their last chance.
        check(problems, SignatureBeats.urgentAt(6) == 0.10 && SignatureBeats.urgentAt(3) == 0.70,
                "urgentAt: 6 -> " + SignatureBeats.urgentAt(6) + ", 3 -> " + SignatureBeats.urgentAt(3));
        // Phase 6 has no next event phase (nextEventPhase(6) is -1), so nothing due there can be
        // carried further. Every entry is on its last chance.
        check(problems, inSix.stream().allMatch(SignatureBeats::lastChance),
                "every beat due in phase 6 is on its last chance");
        // knock in phase 3 could still carry into phase 4, so it is not on its last chance. A
        // carried knock would be a different entry.
        check(problems, late.stream().filter(x -> !x.carried() && x.beat().eventId().equals("knock"))
                        .noneMatch(SignatureBeats::lastChance),
                "phase 3's own knock can still be carried: not its last chance");
        // Per-phase beats are never carried, so whenever rehearsal@3 is due it is already on its
        // last chance.
        check(problems, late.stream().filter(x -> x.beat().key().equals("rehearsal@3"))
                        .allMatch(SignatureBeats::lastChance),
                "a per-phase beat is always on its last chance");

        // Nothing may be due in the Intermission or in Closing Night.
        check(problems, SignatureBeats.due(d, 5, 0.9).isEmpty()
                && SignatureBeats.due(d, 7, 0.99).isEmpty(), "nothing is due in the Intermission or in Closing Night");

        // 3. A recorded use counts the beat as delivered.
        var onlooker = SignatureBeats.of(2).stream()
                .filter(b -> b.eventId().equals("onlooker")).findFirst().orElseThrow();
        // A plain use of the event, at tick 2000, is later than the scope start of 1000 set above.
        // It must count as delivery even though recordBeat was never called for onlooker.
        d.recordUse("onlooker", 2_000L, false, null);
        check(problems, SignatureBeats.delivered(d, onlooker), "a use in this descent counts as delivered");

        // 5. mayGuarantee: never directly after another guaranteed beat; a
        //    minor and a major do not mask each other, but a finale (last
        //    chance) may follow a guaranteed major.
        check(problems, SignatureBeats.mayGuarantee(d), "a fresh record may guarantee");
        // Minor and major have separate flags. A guaranteed minor blocks the next minor and leaves
        // majors free.
        d.setLastGuaranteed(EventTier.MINOR, true);
        check(problems, !SignatureBeats.mayGuarantee(d, EventTier.MINOR)
                && SignatureBeats.mayGuarantee(d, EventTier.MAJOR), "a guaranteed minor blocked the next major beat");
        d.setLastGuaranteed(EventTier.MINOR, false);
        // The same rule mirrored: with only the major flag set, minors are free and majors are
        // blocked.
        d.setLastGuaranteed(EventTier.MAJOR, true);
        check(problems, SignatureBeats.mayGuarantee(d, EventTier.MINOR)
                && !SignatureBeats.mayGuarantee(d, EventTier.MAJOR),
                "a guaranteed major blocked the next minor beat");
        // carriedFreeze comes from the phase 6 list, so it is on its last chance (checked above).
        // ownKnock comes from phase 3 and is not.
        SignatureBeats.Due carriedFreeze = inSix.stream()
                .filter(x -> x.beat().eventId().equals("freeze")).findFirst().orElseThrow();
        SignatureBeats.Due ownKnock = late.stream()
                .filter(x -> x.beat().eventId().equals("knock")).findFirst().orElseThrow();
        // With the major flag set, a last-chance major may still be guaranteed. A major that could
        // wait, such as phase 3's own knock, is held back.
        check(problems, SignatureBeats.mayGuarantee(d, EventTier.MAJOR, carriedFreeze)
                && !SignatureBeats.mayGuarantee(d, EventTier.MAJOR, ownKnock),
                "a carried major may follow a guaranteed major");
        // The minor flag is set again while the major flag stays set. A last-chance beat asked
        // about as MINOR gets no exemption.
        d.setLastGuaranteed(EventTier.MINOR, true);
        check(problems, !SignatureBeats.mayGuarantee(d, EventTier.MINOR, carriedFreeze),
                "the last-chance exemption is for majors only");
        // The one-argument setter sets the overall flag read by mayGuarantee(d). Both tier flags
        // stay set for the round trip below.
        d.setLastGuaranteed(true);
        check(problems, !SignatureBeats.mayGuarantee(d), "a guaranteed beat right after another");

        // 4. The record must round-trip restarts and reset on a new descent.
        d.recordBeat("rehearsal@3");
        // The encode and parse below use NBT ops that carry the level's registry access.
        DynamicOps<Tag> ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // getOrThrow throws on a codec error. Catching it records the failure as one problem, so
        // the remaining checks still run.
        try {
            Tag tag = PlayerDirectorState.CODEC.encodeStart(ops, d).getOrThrow();
            PlayerDirectorState loaded = PlayerDirectorState.CODEC.parse(ops, tag).getOrThrow();
            // Both tier flags were left true at 165 and 176. The descent id 42 and the since tick
            // must come back exactly too.
            check(problems, loaded.hasBeat("knock") && loaded.hasBeat("rehearsal@3")
                            && loaded.lastGuaranteed(EventTier.MINOR) && loaded.lastGuaranteed(EventTier.MAJOR)
                            && loaded.beatsDescent() == 42L
                            && loaded.beatsSince() == d.beatsSince(),
                    "the beat record did not survive a save: " + loaded.beats() + ", " + loaded.lastGuaranteed());
        } catch (RuntimeException e) {
            problems.add("PlayerDirectorState round trip failed: " + e);
        }

        // A different descent id must report a rescope by returning true, and start the record
        // fresh from tick 5000.
        check(problems, d.scopeBeats(43L, 5_000L), "a new descent id must rescope");
        // After rescoping, the earlier beats, the onlooker use and the guarantee flag must all
        // read as gone.
        check(problems, !d.hasBeat("knock") && !SignatureBeats.delivered(d, onlooker) && !d.lastGuaranteed(),
                "the new descent still remembers the old beats");

        // End to end: recordDelivered stores both keys against the real
        // descent id, and pickGuaranteed holds back right after a guaranteed beat.
        ServerPlayer player = mockPlayer(helper, "sfo-pacing-beats");
        try {
            // A fresh director attachment keeps state from other tests or earlier runs out of
            // these checks.
            player.setData(ModAttachments.DIRECTOR, new PlayerDirectorState());
            EventContext ctx = EventContext.of(player, false);
            // recordDelivered must store both the plain id and "id@phase", and stamp the record
            // with the server's current descent id.
            SignatureBeats.recordDelivered(ctx, "knock");
            PlayerDirectorState director = ctx.director();
            check(problems, director.hasBeat("knock") && director.hasBeat("knock@" + ctx.phaseId())
                            && director.beatsDescent() == DescentManager.descentId(helper.getLevel().getServer()),
                    "recordDelivered: " + director.beats());
            // With the overall flag set, pickGuaranteed must return null, whatever minor
            // candidates the budget would allow.
            director.setLastGuaranteed(true);
            check(problems, StageManager.pickGuaranteed(ctx, EventTier.MINOR, StageManager.budget(ctx.phase())) == null,
                    "pickGuaranteed ran right after a guaranteed beat");
        } finally {
            removePlayer(player);
        }

        finish(helper, problems);
    }

    /**
     * Renders due entries for failure messages. A trailing "*" marks a carried beat.
     */
    private static java.util.List<String> keys(java.util.List<SignatureBeats.Due> due) {
        return due.stream().map(x -> x.beat().key() + (x.carried() ? "*" : "")).toList();
    }

    /** Peaks must keep a gap: a SPECIAL may not shift lastEventTick. */
    @GameTest(template = EMPTY, batch = "sfo_pacing", timeoutTicks = 100)
    public static void specialsKeepMinGap(GameTestHelper helper) {
        // Checks that SPECIAL deliveries are remembered as uses without moving lastEventTick. A
        // minor delivery must still move it.
        List<String> problems = new ArrayList<>();
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = mockPlayer(helper, "sfo-pacing-specials");
        try {
            Ledger ledger = new Ledger();
            // Deliveries are stamped with this active tick count. That is why every use recorded
            // through StageManager below reads 50,000.
            ledger.setActiveTicks(50_000L);
            player.setData(ModAttachments.LEDGER, ledger);
            player.setData(ModAttachments.DIRECTOR, new PlayerDirectorState());
            // The director is read back from the attachment so later checks see the same state
            // that StageManager updates.
            PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
            // A minor use at tick 12,000 sets lastEventTick to 12,000. That is the baseline the
            // SPECIAL deliveries must leave untouched.
            director.recordUse("almost_name", 12_000L, false, null); // a minor just fired

            // The context is built after the attachments are set, so it sees this ledger and
            // director.
            EventContext ctx = EventContext.of(player, false);
            var tally = EventRegistry.byId("tally_board").orElseThrow();
            var book = EventRegistry.byId("prompt_book").orElseThrow();
            StageManager.recordDelivery(tally, ctx, false);
            StageManager.recordDelivery(book, ctx, false);
            // lastEventTick must still be the minor's 12,000 after two SPECIAL deliveries.
            check(problems, director.lastEventTick() == 12_000L,
                    "a SPECIAL delivery moved lastEventTick to " + director.lastEventTick());
            // The SPECIAL deliveries are still stamped as uses at the ledger's 50,000 ticks.
            check(problems, director.lastUse("tally_board") == 50_000L
                            && director.lastUse("prompt_book") == 50_000L,
                    "SPECIAL deliveries are still remembered as uses");

            // The Set only delivers when its build is finished; that delivery
            // records a use but leaves the gap alone.
            var set = EventRegistry.byId("set").orElseThrow();
            // Events that deliver later are not recorded when triggered. They are recorded only
            // through deliveredLater.
            check(problems, set.deliversLater(), "the Set must deliver only when its build is finished");
            // Long.MIN_VALUE is the "never used" value, so no use may exist yet.
            check(problems, director.lastUse("set") == Long.MIN_VALUE,
                    "the Set was recorded before its build");
            // The finished build reports back by player UUID and name, not by EventContext.
            StageManager.deliveredLater(server, player.getUUID(),
                    player.getGameProfile().getName(), "set");
            // The late delivery records a use at 50,000 but, like the SPECIALs, leaves
            // lastEventTick at 12,000.
            check(problems, director.lastUse("set") == 50_000L && director.lastEventTick() == 12_000L,
                    "the finished Set: last use " + director.lastUse("set")
                            + ", lastEventTick " + director.lastEventTick());

            // A minor still registers as a delivery for the gap.
            var minor = EventRegistry.byId("almost_name").orElseThrow();
            // The same minor delivered through recordDelivery now moves lastEventTick from 12,000
            // to the current 50,000.
            StageManager.recordDelivery(minor, ctx, false);
            check(problems, director.lastEventTick() == 50_000L, "a minor delivery must set lastEventTick");
        } finally {
            removePlayer(player);
        }

        // presetScale is sqrt(75 / x), clamped to [1, 3].
        double[][] scales = {
                {75, 1.0}, {40, Math.sqrt(1.875)}, {20, Math.sqrt(3.75)},
                {8, 3.0}, {1, 3.0}, {100, 1.0}, {500, 1.0}
        };
        // Each row is an input and its expected scale, sqrt(75 / x) clamped to [1, 3]. For 40 that
        // gives sqrt(1.875), about 1.37. For 8, sqrt(9.375) is about 3.06 and clamps to 3. For
        // 100, sqrt(0.75) is below 1 and clamps to 1. A tolerance of 1e-9 allows rounding.
        for (double[] row : scales) {
            double got = StageManager.presetScale(row[0]);
            check(problems, Math.abs(got - row[1]) < 1e-9,
                    "presetScale(" + row[0] + ") = " + got + ", expected " + row[1]);
        }
        finish(helper, problems);
    }

    /**
     * Dreams stay off in Closing Night, and while Closing Night is pending.
     */
    @GameTest(template = EMPTY, batch = "sfo_pacing", timeoutTicks = 100)
    public static void noDreamsInClosingNight(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        MinecraftServer server = helper.getLevel().getServer();
        // This is the server's shared descent data. The phase and pending phase are saved first
        // and written back in finally so other tests see them unchanged.
        DescentSavedData data = DescentManager.data(server);
        int phaseBefore = data.currentPhase().id();
        int pendingBefore = data.pendingPhase();
        ServerPlayer player = mockPlayer(helper, "sfo-pacing-dreams");
        try {
            data.setPendingPhase(-1); // no phase pending
            data.setPhase(DescentPhase.CLOSING_NIGHT.id());
            // Zero chance is expected whether or not dreams are enabled.
            check(problems, DreamManager.chance(player) == 0f,
                    "dream chance in Closing Night: " + DreamManager.chance(player));
            // The "closing_night" reason is only checked when dreams are enabled in the server
            // config. The chance check above runs either way.
            if (ServerConfig.dreamsEnabled()) {
                check(problems, DreamManager.whyNot(player).equals("closing_night"),
                        "whyNot in Closing Night: " + DreamManager.whyNot(player));
            }

            // A pending Closing Night already counts: it would begin at the
            // committing dawn.
            data.setPhase(DescentPhase.UNDERSTUDY.id());
            data.setPendingPhase(DescentPhase.CLOSING_NIGHT.id());
            check(problems, DreamManager.closingNight(server) && DreamManager.chance(player) == 0f,
                    "no dream while Closing Night is pending (it would begin at the committing dawn)");

            // The mid-descent phases are unaffected.
            data.setPendingPhase(-1);
            data.setPhase(DescentPhase.WRONG_HOUSE.id());
            check(problems, !DreamManager.closingNight(server)
                    && !DreamManager.whyNot(player).equals("closing_night"), "phase 4 is not Closing Night");
            if (ServerConfig.dreamsEnabled()) {
                // A positive chance only follows when dreams are enabled, so the check is skipped
                // otherwise.
                check(problems, DreamManager.chance(player) > 0f, "phase 4 dream chance is 0");
            }
            data.setPhase(DescentPhase.HOLDOVER.id());
            check(problems, !DreamManager.closingNight(server), "the Holdover is not Closing Night");
            if (ServerConfig.dreamsEnabled()) {
                check(problems, DreamManager.chance(player) > 0f, "Holdover dream chance is 0");
            }
        } finally {
            // The restore runs in finally, so a throwing check cannot leave the server in Closing
            // Night.
            data.setPhase(phaseBefore);
            data.setPendingPhase(pendingBefore);
            removePlayer(player);
        }
        finish(helper, problems);
    }

    // ---- torch_shift -----------------------------------------------------

    /** torch_shift moves a placed floor torch to a neighbouring cell, placed-block record included. */
    @GameTest(template = EMPTY, batch = "sfo_pacing", timeoutTicks = 100)
    public static void torchShiftFindsPlacedTorch(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        // Window and relaxed stage bounds, grace included.
        check(problems, TorchShiftEvent.inWindow(0.04) && TorchShiftEvent.inWindow(0.20)
                        && !TorchShiftEvent.inWindow(0.23) && !TorchShiftEvent.inWindow(0.03),
                "the torch_shift window (0.035 to 0.22 with the grace)");
        // 0.05 is before the relaxed stage and 0.13 is inside it.
        check(problems, !TorchShiftEvent.relaxed(0.05) && TorchShiftEvent.relaxed(0.13),
                "the relaxed stage starts at 0.12");

        ServerLevel level = helper.getLevel();
        ServerPlayer player = mockPlayer(helper, "sfo-pacing-torch");
        // The torch cell is relative to the test structure, so parallel tests do not share blocks.
        BlockPos torch = helper.absolutePos(new BlockPos(6, 2, 6));
        try {
            // A stone floor under a cleared 3x3, then a placed torch in the middle.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.setBlock(torch.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
                    level.setBlock(torch.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
            level.setBlock(torch, Blocks.TORCH.defaultBlockState(), 3);
            // Only torches recorded as placed are candidates, so the torch is marked like one
            // placed by a player.
            PlacedBlocks.mark(level, torch);

            // The event is triggered by id through StageManager, so the result includes the
            // manager's own delivery handling.
            StageManager.TriggerResult result =
                    StageManager.trigger(player, "torch_shift", true);

            // One of the four neighbouring cells now holds a TORCH, and the
            // placed-block record followed the torch to its new cell.
            BlockPos movedTo = null;
            // Each horizontal neighbour is scanned. Only one should hold a torch; if several did,
            // the last one found is kept.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (level.getBlockState(torch.relative(side)).is(Blocks.TORCH)) {
                    movedTo = torch.relative(side);
                }
            }
            // A delivered result, an empty original cell and a torch in a neighbour all must hold
            // together.
            check(problems, result == StageManager.TriggerResult.DELIVERED
                            && level.getBlockState(torch).isAir() && movedTo != null,
                    "torch_shift on a placed floor torch: " + result + ", now " + level.getBlockState(torch));
            // When no torch moved, the failure is already reported above, so the record check is
            // skipped instead of reported twice.
            check(problems, movedTo == null
                            || (PlacedBlocks.isPlaced(level, movedTo)
                                && !PlacedBlocks.isPlaced(level, torch)),
                    "the placed-block record did not move with the torch");
        } finally {
            // Both the placed marks and the blocks, torch layer and floor, are cleared for the
            // whole 3x3, wherever the torch ended up.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    PlacedBlocks.clear(level, torch.offset(dx, 0, dz));
                    level.setBlock(torch.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(torch.offset(dx, -1, dz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
            removePlayer(player);
        }
        finish(helper, problems);
    }

    // ---- torch_shift spares the Hearth ------------------------------------

    /**
     * In the relaxed stage a torch inside the Hearth stays put, while the
     * same torch with the Hearth far away moves.
     */
    @GameTest(template = EMPTY, batch = "sfo_torch_hearth", timeoutTicks = 100)
    public static void torchShiftSparesHearth(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        DescentSavedData data = DescentManager.data(server);
        // The shared descent values are saved before any change. finally writes back the active
        // ticks, phase and pending phase.
        long ticksBefore = data.activeTicks();
        int phaseBefore = data.currentPhase().id();
        int pendingBefore = data.pendingPhase();

        ServerPlayer player = mockPlayer(helper, "sfo-pacing-torch-hearth");
        // The Hearth override is set on this ledger, and finally sets it back to null.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        BlockPos torch = helper.absolutePos(new BlockPos(6, 2, 6));
        try {
            // Places the player at a fixed spot inside the structure before the 3x3 is built.
            Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
            player.teleportTo(level, stand.x, stand.y, stand.z, 0f, -90f);
            // Same floor and clearing as the torch_shift test, so a move is possible when the
            // Hearth allows it.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.setBlock(torch.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
                    level.setBlock(torch.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
            level.setBlock(torch, Blocks.TORCH.defaultBlockState(), 3);
            PlacedBlocks.mark(level, torch);

            // No pending phase, phase SOMETHING_FEELS_OFF, and progress 0.15. That is inside the
            // window (up to 0.22) and past the relaxed start of 0.12.
            data.setPendingPhase(-1);
            data.setPhase(DescentPhase.SOMETHING_FEELS_OFF.id());
            data.setProgress(0.15, DescentManager.totalHours(server)); // relaxed stage
            // run is called directly on one instance instead of through StageManager, so its
            // boolean return shows whether the torch moved.
            TorchShiftEvent event = new TorchShiftEvent();

            // The Hearth is set on the torch itself.
            ledger.home().setHearthOverride(GlobalPos.of(level.dimension(), torch));
            // The Hearth is invalidated after each override change so the next lookup sees the new
            // position. The same call is repeated at 443 and in finally.
            HearthManager.invalidate(player);
            EventContext ctx = EventContext.of(player, false);
            // A guard on the setup. If the stage were not relaxed, home tampering had started, or
            // the torch were outside the Hearth, a non-move would prove nothing about the Hearth
            // rule.
            check(problems, TorchShiftEvent.relaxed(ctx.progress())
                            && !ctx.homeTamperingStarted()
                            && HearthManager.inHearth(player, level, torch),
                    "setup: relaxed " + ctx.progress() + ", home tampering "
                            + ctx.homeTamperingStarted() + ", in Hearth " + HearthManager.inHearth(player, level, torch));
            // Inside the Hearth in the relaxed stage, run must return false and the torch must
            // stay.
            boolean movedHome = event.run(ctx);
            check(problems, !movedHome && level.getBlockState(torch).is(Blocks.TORCH),
                    "torch_shift moved a Hearth torch in its relaxed stage: "
                            + movedHome + ", now " + level.getBlockState(torch));

            // With the Hearth far away the same torch may move.
            ledger.home().setHearthOverride(GlobalPos.of(level.dimension(), torch.offset(4000, 0, 4000)));
            // The Hearth now lies 4000 blocks away on both horizontal axes, so the torch is
            // outside it.
            HearthManager.invalidate(player);
            // A new context is built so it reflects the moved Hearth.
            boolean movedAway = event.run(EventContext.of(player, false));
            // The same torch must now move, leaving its cell as air.
            check(problems, movedAway && level.getBlockState(torch).isAir(),
                    "away from the Hearth the same torch should move (relaxed): "
                            + movedAway + ", now " + level.getBlockState(torch));
        } finally {
            // The shared descent data is restored first, then the player's Hearth override.
            data.setActiveTicks(ticksBefore);
            data.setPhase(phaseBefore);
            data.setPendingPhase(pendingBefore);
            // Clearing the override and invalidating again keeps the test's Hearth out of any
            // later lookup for this player.
            ledger.home().setHearthOverride(null);
            HearthManager.invalidate(player);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    PlacedBlocks.clear(level, torch.offset(dx, 0, dz));
                    level.setBlock(torch.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(torch.offset(dx, -1, dz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
            removePlayer(player);
        }
        finish(helper, problems);
    }

    // ---- helpers ---------------------------------------------------------

    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        // Builds a server player without a network client and joins it to the player list, so code
        // that looks players up through the server finds it.
        MinecraftServer server = helper.getLevel().getServer();
        // The UUID comes from the name's bytes, so each name gives a fixed id and the tests, which
        // use different names, do not collide.
        var cookie = CommonListenerCookie.createInitial(
                new com.mojang.authlib.GameProfile(
                        java.util.UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // Spectator and creative are forced off, so any check of these sees an ordinary player
        // whatever game mode is assigned.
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
        // A serverbound Connection attached to an in-memory EmbeddedChannel gives the player a
        // working channel with no socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // NeoForge's network registry is set up for this mock connection so sending payloads to
        // the player does not fail.
        NetworkRegistry.configureMockConnection(connection);
        // Joining through the player list makes the player visible to server lookups by UUID,
        // which deliveredLater uses.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        // Every mock player starts at the same spot inside the test structure.
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0f, 0f);
        return player;
    }

    /**
     * Only a player still in the list is removed. A RuntimeException is logged rather than thrown,
     * so cleanup cannot replace the test's own result.
     */
    private static void removePlayer(ServerPlayer player) {
        try {
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn(
                    "[SFO gametest] could not remove {}", player.getGameProfile().getName(), e);
        }
    }

    /**
     * Records the message only when the condition fails. Evaluation continues either way.
     */
    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }

    /**
     * Every problem is logged in full, but the failure message shows the count and at most the
     * first five, joined by " | ".
     */
    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
        helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
    }
}
