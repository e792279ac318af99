package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.director.FlinchTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.SignWatch;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Edge-case guards for AFK holds, the day clock, sign recording, and shutdown attribution.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class CoreGuardGameTests {

    /**
     * With the class prefix turned off, this names the shared "empty" structure directly.
     */
    private static final String EMPTY = "empty";

    /** The AFK slice: filters, Breathe, False Dawn, Closing Night and the Intermission. */
    @GameTest(template = EMPTY, batch = "sfo_core_guard", timeoutTicks = 100)
    public static void afkRespectsHoldsAndPhase(final GameTestHelper helper) {
        // Problems are collected rather than failing at once, so one run reports every broken
        // guard.
        final List<String> problems = new ArrayList<>();

        final MinecraftServer server = helper.getLevel().getServer();
        // This is the server's shared saved data, so the phase, pending phase and False Dawn are
        // captured here and restored in the finally block. Otherwise later tests in the batch
        // would start from whatever phase this test left.
        final DescentSavedData data = DescentManager.data(server);
        final int phaseBefore = data.currentPhase().id();
        final int pendingBefore = data.pendingPhase();
        final long dawnUntilBefore = data.falseDawnUntilTick();
        final long dawnDayBefore = data.falseDawnDayIndex();

        final HorrorEvent away = EventRegistry.byId("while_you_were_away").orElse(null);
        final ServerPlayer player = mockPlayer(helper, "sfo-guard-afk");
        try {
            check(problems, away != null && away.whileAfk(),
                    "while_you_were_away is not an AFK event");

            // Phase 3 with no Breathe or False Dawn: AFK events are not held.
            final Ledger ledger = new Ledger();
            ledger.setActiveTicks(500_000L);
            player.setData(ModAttachments.LEDGER, ledger);
            player.setData(ModAttachments.DIRECTOR, new PlayerDirectorState());
            data.setPendingPhase(-1);
            data.endFalseDawn();
            data.setPhase(DescentPhase.REHEARSAL.id());

            EventContext ctx = EventContext.of(player, false);
            check(problems, !StageManager.afkHeld(ctx),
                    "phase 3 without Breathe or a False Dawn must not hold");
            // A config-disabled event may legitimately be unpickable, so the positive pick check
            // runs only when the event is enabled.
            if (away != null && !ServerConfig.isEventDisabled(away.id())) {
                check(problems, StageManager.afkMayPick(away, ctx),
                        "while_you_were_away may not be picked in phase 3");
            }

            // Breathe holds AFK events.
            player.getData(ModAttachments.DIRECTOR).recordBreathe(ctx.now(), 12_000L);
            check(problems, StageManager.afkHeld(EventContext.of(player, false)),
                    "Breathe does not hold AFK events");
            // A fresh director state drops the Breathe just recorded, so the False Dawn check
            // below can only pass because of the False Dawn itself.
            player.setData(ModAttachments.DIRECTOR, new PlayerDirectorState());

            // A False Dawn holds them too.
            data.startFalseDawn(data.activeTicks() + 12_000L, DayClock.dayIndex());
            check(problems, StageManager.afkHeld(EventContext.of(player, false)),
                    "a False Dawn does not hold AFK events");
            // The False Dawn is ended before the phase checks, so neither Closing Night nor the
            // Intermission is tested while it is still holding.
            data.endFalseDawn();

            // Closing Night is sound-only, so while_you_were_away must not be pickable.
            data.setPhase(DescentPhase.CLOSING_NIGHT.id());
            EventContext closing = EventContext.of(player, false);
            if (away != null) {
                check(problems, !StageManager.afkMayPick(away, closing),
                        "while_you_were_away (CHANGE, REAL) may be picked in sound-only Closing Night");
            }
            // No non-SOUND event of any kind may be pickable in Closing Night.
            for (HorrorEvent e : EventRegistry.all()) {
                // Only events that are both pickable and not SOUND are reported. Unpickable events
                // of any family are fine.
                if (StageManager.afkMayPick(e, closing) && e.family() != EventFamily.SOUND) {
                    problems.add("AFK event " + e.id() + " is not SOUND but may be picked in Closing Night");
                }
            }

            // Breathe and the False Dawn are both cleared at this point, so the hold must come
            // from the Intermission phase alone.
            data.setPhase(DescentPhase.INTERMISSION.id());
            check(problems, StageManager.afkHeld(EventContext.of(player, false)),
                    "the Intermission does not hold AFK events");
        } finally {
            data.setPhase(phaseBefore);
            data.setPendingPhase(pendingBefore);
            // A stored until-tick of zero or less is treated as no False Dawn running, so only a
            // positive one is restarted.
            if (dawnUntilBefore > 0L) data.startFalseDawn(dawnUntilBefore, dawnDayBefore);
            else data.endFalseDawn();
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /**
     * Lowering the active ticks, or resetting the world, must never move the synthetic day clock
     * backwards or make the time of day jump.
     */
    @GameTest(template = EMPTY, batch = "sfo_core_guard", timeoutTicks = 100)
    public static void dayClockSurvivesLowerActiveTicks(final GameTestHelper helper) {
        final List<String> problems = new ArrayList<>();
        final long frozenDayTime = 30_000L; // a world whose day time never moves

        // A standalone instance rather than the server's data, so this test touches no shared
        // state.
        final DescentSavedData data = new DescentSavedData();
        long t = 5_000_000L;
        data.setActiveTicks(t);
        data.setDayClock(DayClock.step(data.dayClock(), frozenDayTime, t).state());

        // Let the day time stay frozen for 30 active minutes.
        t += 36_000L;
        data.setActiveTicks(t);
        DayClock.Sample s = DayClock.step(data.dayClock(), frozenDayTime, t);
        data.setDayClock(s.state());
        check(problems, s.synthetic(), "30 frozen active minutes did not switch to synthetic time");

        // Several synthesized days later.
        t += 245_000L;
        data.setActiveTicks(t);
        DayClock.Sample late = DayClock.step(data.dayClock(), frozenDayTime, t);
        data.setDayClock(late.state());

        // Now lower the active ticks.
        data.setActiveTicks(1_200_000L); // lower than anything seen so far
        DayClock.Sample after = DayClock.step(data.dayClock(), frozenDayTime, data.activeTicks());
        check(problems, after.dayIndex() >= late.dayIndex(),
                "dayIndex went back from " + late.dayIndex() + " to " + after.dayIndex()
                        + " after lowering active ticks");
        // The time of day must not jump either.
        check(problems, after.timeOfDay() == late.timeOfDay(),
                "time of day jumped from " + late.timeOfDay() + " to " + after.timeOfDay());

        // And time still runs from there: a synthetic day later is one day later.
        data.setDayClock(after.state());
        // Expecting exactly late + 1 also requires the lowered sample to have kept late's day
        // index, not merely to have stayed at or above it. 24,000 ticks is one Minecraft day.
        DayClock.Sample nextDay = DayClock.step(data.dayClock(), frozenDayTime, data.activeTicks() + 24_000L);
        check(problems, nextDay.dayIndex() == late.dayIndex() + 1L,
                "one synthetic day later: " + nextDay.dayIndex() + ", expected " + (late.dayIndex() + 1L));

        // A world reset must keep the day index from going back too.
        data.resetWorld();
        DayClock.Sample reset = DayClock.step(data.dayClock(), frozenDayTime, data.activeTicks());
        check(problems, reset.dayIndex() >= late.dayIndex(),
                "dayIndex went back from " + late.dayIndex() + " to " + reset.dayIndex()
                        + " after a world reset");

        finish(helper, problems);
    }

    /**
     * The sign watch's authorship rule: a sign edit becomes a ledger record only with the lines
     * the player wrote. Checked first as pure decisions, then once on a live sign.
     */
    @GameTest(template = EMPTY, batch = "sfo_core_guard", timeoutTicks = 120)
    public static void signWatchRecordsOnlyOwnEdits(final GameTestHelper helper) {
        final List<String> problems = new ArrayList<>();

        final List<String> blank8 = List.of("", "", "", "", "", "", "", "");
        final List<String> theirs = List.of("theirs", "", "", "", "", "", "", "");
        final List<String> edited = List.of("theirs", "mine", "", "", "", "", "", "");

        // 1. Unchanged: nothing was authored.
        check(problems, SignWatch.authored(theirs, theirs, List.of()).isEmpty(),
                "an unchanged sign was authored");

        // 2-3. Another player's line never ends up in what this player authored.
        final List<String> onlyMine = List.of("", "mine", "", "", "", "", "", "");
        // The arguments are the text before, the text after, and the lines this player wrote
        // earlier. Case 4 passes "theirs" as the player's own earlier line.
        check(problems, SignWatch.authored(theirs, edited, List.of())
                        .map(onlyMine::equals).orElse(false),
                "only the changed line is the player's: " + SignWatch.authored(theirs, edited, List.of()));
        check(problems, SignWatch.authored(blank8, theirs, List.of())
                        .map(theirs::equals).orElse(false),
                "a new sign's text is all the player's");

        // 4. The player's own earlier line stays theirs on a later edit.
        check(problems, SignWatch.authored(theirs, edited, theirs)
                        .map(edited::equals).orElse(false),
                "the player's own earlier line is kept on a re-edit");

        // The same rule on a live sign, only when sign recording is on.
        if (!ServerConfig.ledgerRecordSigns()) { finish(helper, problems); return; }
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = mockPlayer(helper, "sfo-guard-signs");
        final BlockPos pos = helper.absolutePos(new BlockPos(3, 2, 3));
        player.setData(ModAttachments.LEDGER, new Ledger());
        // Flag 3 sends a block update and syncs the change to clients. The stone gives the
        // standing sign a block to stand on.
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3); // something to mount on
        level.setBlock(pos, Blocks.OAK_SIGN.defaultBlockState(), 3);
        // The delayed cleanup never runs on this path, so the player is removed here before
        // failing.
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
            removePlayer(player); helper.fail("no sign block entity"); return;
        }
        // Another player's text goes down first, before the player edits.
        sign.setText(new SignText().setMessage(0, Component.literal("theirs")), true);
        SignWatch.watch(player, pos);
        // Five ticks on, the player becomes the sign's editor and the watch is armed again.
        helper.runAfterDelay(5L, () -> {
            sign.setAllowedPlayerEditor(player.getUUID());
            SignWatch.watch(player, pos);
        });
        helper.runAfterDelay(12L, () -> {
            // Only front line 1 changes. Line 0 keeps the other player's "theirs", so the record
            // must leave it out.
            sign.setText(sign.getFrontText().setMessage(1, Component.literal("mine")), true);
            // Clearing the editor ends the edit, as happens when a player closes the sign screen.
            sign.setAllowedPlayerEditor(null);
        });
        // Runs at tick 60, inside the 120-tick timeout. The finally block clears the blocks and
        // the player even when a check throws.
        helper.runAfterDelay(60L, () -> {
            try {
                List<Ledger.SignRecord> signs = player.getData(ModAttachments.LEDGER).signs();
                // Exactly one record for the one edit.
                check(problems, signs.size() == 1, "sign records: " + signs.size());
                if (!signs.isEmpty()) {
                    List<String> lines = signs.get(0).lines();
                    // The other player's line was on the sign the whole time and isn't in the record.
                    check(problems, lines.contains("mine") && !lines.contains("theirs"),
                            "the record holds another player's words: " + lines);
                    // Line 0 of the sign still reads "theirs", so firstLine has to come from the
                    // authored lines, not from the sign's top line.
                    check(problems, signs.get(0).firstLine().equals("mine"),
                            "firstLine: " + signs.get(0).firstLine());
                }
            } finally {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), 3);
                removePlayer(player);
            }
            finish(helper, problems);
        });
    }

    /**
     * A server stop kicks everyone; that must not be read as an escape attempt.
     */
    @GameTest(template = EMPTY, batch = "sfo_core_guard", timeoutTicks = 40)
    public static void shutdownIsNotAnEscape(final GameTestHelper helper) {
        final List<String> problems = new ArrayList<>();
        // Of the three flag pairs, only (false, false) counts as a shutdown kick.
        check(problems, FlinchTracker.shutdownKick(false, false), "a server stop must not count as a scare logoff");
        check(problems, !FlinchTracker.shutdownKick(true, false), "a normal logout is not a shutdown");
        check(problems, !FlinchTracker.shutdownKick(false, true), "the singleplayer owner's own quit still counts");
        finish(helper, problems);
    }

    /**
     * Adds a fake player through the real player list, so player lookups and attachments behave as
     * for a joined player. It is never spectator or creative, whatever its game mode. The
     * name-based UUID is the same for the same name on every run.
     */
    private static ServerPlayer mockPlayer(final GameTestHelper helper, final String name) {
        final MinecraftServer server = helper.getLevel().getServer();
        final CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        final ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
                cookie.clientInformation()) {
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return false; }
        };
        final Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Registering the connection as a handler gives it a channel with no socket. The channel
        // object itself is not kept.
        new EmbeddedChannel(new ChannelHandler[]{connection});
        // Prepares NeoForge's network state for the mock connection before placeNewPlayer sends
        // anything over it.
        NetworkRegistry.configureMockConnection(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Stand the player in the test cell.
        final Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0f, 0f);
        return player;
    }

    private static void removePlayer(final ServerPlayer player) {
        try {
            // Removal happens only while the player is still listed, so a second call does
            // nothing. Failures are logged rather than thrown, so cleanup inside finally cannot
            // hide the test's own result.
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (final RuntimeException cleanupProblem) {
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), cleanupProblem);
        }
    }

    private static void check(final List<String> problems, final boolean condition, final String message) {
        if (!condition) problems.add(message);
    }

    /**
     * Every problem is logged, and the failure message carries the count and the first one.
     */
    private static void finish(final GameTestHelper helper, final List<String> problems) {
        if (problems.isEmpty()) helper.succeed();
        else {
            problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
            helper.fail(problems.size() + " problem(s): " + problems.get(0));
        }
    }
}
