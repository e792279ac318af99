/*
 * Game tests for the fourth-wall meta kit. One test works only on language texts and the payload
 * builders. The others build a stone platform, join a mock player, fire stages through
 * StageManager, and then inspect shields, the director attachment and MetaRecords. Each test
 * collects failure messages in a list that finish turns into one pass or fail. The order is always
 * platform, then mockPlayer, and at the end removePlayer before the restore runnable; when checks
 * are delayed with runAfterDelay, that cleanup runs inside the callback.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.command.MetaCommand;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.PendingShield;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.events.meta.LongSaveEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.meta.MetaRecords;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaArg;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaEventPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** What the Fourth Wall stages promise: that its texts are real and safe, that every
 *  kind of meta event actually reaches the client, and what the long save does to you. */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class FourthWallGameTests {
    /**
     * Structure template name that every test in this class loads.
     */
    private static final String EMPTY = "empty";
    private static final String LONG_NAME = "abcdefghijklmnopqrstuvwxyzABCDEF";

    /** Every kind and every text used by the kit exists, filled out it is safe, and the
     *  builders refuse anything unsafe. Pure text and id work, no world. */
    @GameTest(template = EMPTY, batch = "sfo_fourthwall_text", timeoutTicks = 100)
    public static void templatesAreSafe(GameTestHelper helper) {
        // Problems are collected rather than thrown so that one run reports every bad key and
        // builder case at once.
        List<String> problems = new ArrayList<>();
        Language language = Language.getInstance();
        List<String> keys = new ArrayList<>();
        // This title key comes from no template enum, so it is added by hand.
        keys.add("miralia.fourthwall.native.title");
        for (MetaTemplates.Native template : MetaTemplates.Native.values()) {
            keys.add(template.langKey());
            checkPayload(problems, template.kind(), template.id(), template.args());
        }
        for (MetaTemplates.Title template : MetaTemplates.Title.values()) {
            keys.add(template.langKey());
            checkPayload(problems, MetaKind.WINDOW_TITLE, template.id(), template.args());
        }
        for (MetaTemplates.Toast template : MetaTemplates.Toast.values()) {
            keys.add(template.langKey());
            keys.add(template.descKey());
            // Toasts are built with no arguments, unlike the other kinds, and both their title and
            // description keys are checked.
            checkPayload(problems, MetaKind.FAKE_TOAST, template.id(), List.of());
        }
        for (MetaTemplates.Clipboard template : MetaTemplates.Clipboard.values()) {
            keys.add(template.langKey());
            checkPayload(problems, MetaKind.CLIPBOARD, template.id(), template.args());
        }
        // Splash texts are only checked as language keys; they are never built into a payload.
        for (MetaTemplates.Splash template : MetaTemplates.Splash.values()) {
            keys.add(template.langKey());
        }
        // Every text the kit can show, filled out with worst-case arguments.
        for (String key : keys) {
            // A missing key skips the text checks below, which would otherwise run on an absent
            // value.
            if (!language.has(key)) {
                problems.add("missing lang " + key);
                continue;
            }
            String raw = language.getOrDefault(key);
            // Only positional placeholders such as %1$s are filled, so any other % left over (a
            // bare %s or %%) is caught by the character scan. Example: "Saved %1$s" becomes "Saved
            // " plus the 32-character name, 38 characters in all.
            String filled = raw.replaceAll("%\\d+\\$s", LONG_NAME);
            // Quotes, backtick, dollar, backslash, percent and line breaks all count as failures
            // once the placeholders are filled.
            for (String bad : new String[]{"'", "\"", "`", "$", "\\", "%", "\n", "\r"}) {
                if (filled.contains(bad)) problems.add(key + " contains " + bad);
            }
            // The length check uses the filled text, so each placeholder adds 28 characters (a
            // 4-character %1$s becomes 32).
            if (filled.length() > 200) {
                problems.add(key + " is longer than 200 characters with long arguments");
            }
        }
        // The builders refuse anything outside the boxes.
        check(problems, MetaArg.name("rm -rf $(home)").isEmpty(), "a name with shell characters was accepted");
        // One character past LONG_NAME, so this checks the exact upper bound of name length.
        check(problems, MetaArg.name("x".repeat(33)).isEmpty(), "a 33-character name was accepted");
        // create returns an Optional that is empty when the builder refuses, and each of these
        // cases must come back empty.
        check(problems, MetaEventPayload.create(MetaKind.NATIVE_MESSAGE, 99, 0, 0, 0, List.of()).isEmpty(),
                "an unknown native template was accepted");
        // The SELF argument is deliberately the wrong type for this clipboard template.
        check(problems, MetaEventPayload.create(MetaKind.CLIPBOARD, MetaTemplates.Clipboard.LOOKED_BEHIND.id(),
                0, 0, 0, List.<MetaArg>of(MetaArg.self())).isEmpty(),
                "a clipboard line with the wrong argument type was accepted");
        check(problems, MetaEventPayload.create(MetaKind.FREEZE, 0, 0, 140, 0, List.of()).isEmpty(),
                "a freeze without a shield id was accepted");
        // Pure text work needs no waiting, so the result is reported in the same tick.
        finish(helper, problems);
    }

    /**
     * Builds one sample argument for each declared type, in the declared order, and expects create
     * to accept the template with exactly those arguments. Refusal is recorded as a problem
     * instead of ending the test.
     */
    private static void checkPayload(List<String> problems, MetaKind kind, int id, List<MetaArg.Type> types) {
        List<MetaArg> args = new ArrayList<>();
        for (MetaArg.Type type : types) {
            // The switch expression has no default, so adding a MetaArg.Type constant stops this
            // from compiling until a sample is given for it.
            args.add(switch (type) {
                case SELF -> MetaArg.self();
                case WORLD -> MetaArg.world();
                case VERSION -> MetaArg.version();
                case COUNT -> MetaArg.count(3);
                case DAY -> MetaArg.day(12L);
                // If the builder refused this name, orElseThrow would throw out of the test method
                // instead of adding a problem.
                case NAME -> MetaArg.name("Pet Name").orElseThrow();
            });
        }
        if (MetaEventPayload.create(kind, id, 1, 0, 0, args).isEmpty()) {
            problems.add(kind + " template " + id + " refused with its own argument types");
        }
    }

    /** Every kind of meta event is delivered: titles, a retitled twin, the debug feed, a
     *  native message, a clipboard line, the shielded ones (fake disconnect and long save),
     *  the freeze and the fake crash. */
    @GameTest(template = EMPTY, batch = "sfo_fourthwall_events", timeoutTicks = 200)
    public static void everyMetaEventDelivers(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        // The platform is laid before the player joins, so the player lands on stone.
        Runnable restore = platform(helper);
        ServerPlayer player = mockPlayer(helper, "sfo-fourthwall");
        // These stages leave no shield to check, so DELIVERED is all that is asked of them.
        String[] unshielded = {
                "window_title", "tab_double", "debug_plus_one", "native_warning", "clipboard_note"};
        try {
            for (String id : unshielded) {
                StageManager.TriggerResult result = StageManager.trigger(player, id, true);
                check(problems, result == StageManager.TriggerResult.DELIVERED, id + ": " + result);
            }
            // Each shielded stage has its shield ended before the next trigger, so only one shield
            // is open at a time.
            shielded(problems, player, "fake_disconnect", ShieldReason.FAKE_DISCONNECT);
            shielded(problems, player, "long_save", ShieldReason.LONG_SAVE);
            // The freeze is triggered last and its shield is left open for the delayed check.
            StageManager.TriggerResult freeze = StageManager.trigger(player, "freeze", true);
            check(problems, freeze == StageManager.TriggerResult.DELIVERED, "freeze: " + freeze);
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] Fourth Wall events failed", t);
        }

        // The freeze shield is checked a few ticks later, then dropped before the fake crash.
        helper.runAfterDelay(3, () -> {
            try {
                check(problems, ShieldManager.has(player, ShieldReason.FREEZE),
                        "freeze: no FREEZE shield after the save");
                // The freeze shield is ended before the crash so that the FAKE_CRASH shield is the
                // one checked below.
                ShieldManager.endAll(player, ShieldReason.FREEZE);
                StageManager.TriggerResult crash = StageManager.trigger(player, "fake_crash", true);
                check(problems, crash == StageManager.TriggerResult.DELIVERED, "fake_crash: " + crash);
                check(problems, ShieldManager.has(player, ShieldReason.FAKE_CRASH), "fake_crash: no shield");
                // The fake crash is counted right away but only recorded at the logout.
                check(problems, player.getData(ModAttachments.DIRECTOR).fakeCrashCount() >= 1,
                        "fake_crash: not counted");
                check(problems, !MetaRecords.fakeCrashHappened(player), "fake_crash recorded before the logout");
            } catch (Throwable t) {
                problems.add("threw " + t);
                MiraLia.LOGGER.error("[SFO gametest] Fourth Wall crash step failed", t);
            } finally {
                // Removal and restore sit in finally so the player and platform are cleaned up
                // even when a check throws.
                removePlayer(player);
                restore.run();
            }
            // Removing the player is the logout that records the fake crash.
            check(problems, MetaRecords.fakeCrashHappened(player),
                    "fake_crash: the logout did not record it");
            finish(helper, problems);
        });
    }

    /**
     * Triggers a stage, requires both DELIVERED and an open shield of the given reason, then ends
     * every shield of that reason.
     */
    private static void shielded(List<String> problems, ServerPlayer player, String id, ShieldReason reason) {
        StageManager.TriggerResult result = StageManager.trigger(player, id, true);
        check(problems, result == StageManager.TriggerResult.DELIVERED, id + ": " + result);
        check(problems, ShieldManager.has(player, reason), id + ": no " + reason + " shield");
        ShieldManager.endAll(player, reason);
    }

    /** Closing the long save shield moves the player back and turns them around; a CLOSED
     *  for another shield does nothing. */
    @GameTest(template = EMPTY, batch = "sfo_fourthwall_longsave", timeoutTicks = 100)
    public static void longSaveMovesYouBack(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        Runnable restore = platform(helper);
        ServerPlayer player = mockPlayer(helper, "sfo-longsave");
        try {
            // Position and yaw are taken before the trigger so that the move and turn can be
            // measured against them.
            Vec3 start = player.position();
            float yaw = player.getYRot();
            StageManager.TriggerResult result = StageManager.trigger(player, "long_save", true);
            check(problems, result == StageManager.TriggerResult.DELIVERED, "long_save: " + result);
            // Picks the first open LONG_SAVE shield; its id is what a matching CLOSED must carry.
            Optional<PendingShield> shield = ShieldManager.active(player).stream()
                    .filter(s -> s.reason() == ShieldReason.LONG_SAVE).findFirst();
            check(problems, shield.isPresent(), "long_save: no shield");
            // A foreign CLOSED must not move the player.
            LongSaveEvent.onClosed(player, 987654);
            check(problems, player.position().distanceTo(start) < 0.01, "a foreign CLOSED moved the player");
            shield.ifPresent(s -> LongSaveEvent.onClosed(player, s.id()));
            // Horizontal distance only, so a change in Y does not count. Example: a player moved
            // from z=2.5 to z=-2.5 gives 5.0, inside the 4 to 6 window.
            double moved = Math.sqrt(Math.pow(player.getX() - start.x, 2) + Math.pow(player.getZ() - start.z, 2));
            // About five blocks back, straight back, turned around.
            check(problems, moved > 4.0 && moved < 6.0,
                    "long_save moved " + String.format("%.2f", moved) + " blocks");
            // The player was placed with yaw 0, which faces +Z, so moving back means a smaller Z.
            // This is why the platform reaches to z=-4.
            check(problems, player.getZ() < start.z, "long_save moved forward instead of back");
            // The yaw difference minus 180, wrapped, must be near zero. Example: 0 to 180 gives 0,
            // and 0 to -180 wraps from -360 to 0.
            check(problems, Math.abs(Mth.wrapDegrees(player.getYRot() - yaw - 180.0f)) < 1.0f,
                    "long_save did not turn around");
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] long save failed", t);
        } finally {
            // Ends the shield even when onClosed was never reached, so it does not outlive the
            // test.
            ShieldManager.endAll(player, ShieldReason.LONG_SAVE);
            removePlayer(player);
            restore.run();
        }
        finish(helper, problems);
    }

    /** A declined fake crash withdraws its expectation with the shield. */
    @GameTest(template = EMPTY, batch = "sfo_fourthwall_crash_decline", timeoutTicks = 100)
    public static void declinedCrashIsWithdrawn(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        Runnable restore = platform(helper);
        ServerPlayer player = mockPlayer(helper, "sfo-crashdecline");
        try {
            StageManager.TriggerResult crash = StageManager.trigger(player, "fake_crash", true);
            check(problems, crash == StageManager.TriggerResult.DELIVERED, "fake_crash: " + crash);
            // The trigger marks the director attachment as expecting a logout.
            check(problems, player.getData(ModAttachments.DIRECTOR).expectedLogout(),
                    "fake_crash: no expected logout");
            // Stands in for a client that declines the crash.
            ShieldManager.endAll(player, ShieldReason.FAKE_CRASH);
        } catch (Throwable t) {
            problems.add("threw " + t);
        }
        // Thirty ticks give the withdrawal time to take effect before the expectation is checked.
        helper.runAfterDelay(30, () -> {
            try {
                check(problems, !player.getData(ModAttachments.DIRECTOR).expectedLogout(),
                        "a declined crash still expects a logout");
            } finally {
                removePlayer(player);
                restore.run();
            }
            // Checked after removePlayer, because the logout is where a crash would be recorded.
            check(problems, !MetaRecords.fakeCrashHappened(player), "a declined crash was recorded at the logout");
            finish(helper, problems);
        });
    }

    /** Every sfo meta subcommand parses and runs. */
    @GameTest(template = EMPTY, batch = "sfo_fourthwall_commands", timeoutTicks = 100)
    public static void metaCommandsRun(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        Runnable restore = platform(helper);
        ServerPlayer player = mockPlayer(helper, "sfo-metacmd");
        MinecraftServer server = helper.getLevel().getServer();
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // Level 4 lets the sfo commands run, and suppressed output keeps command feedback out of
        // the log.
        CommandSourceStack source = player.createCommandSourceStack()
                .withPermission(4).withSuppressedOutput();
        List<String> commands = new ArrayList<>();
        // Each name in MetaCommand.KINDS becomes its own subcommand, so new kinds are covered
        // without editing this list.
        for (String kind : MetaCommand.KINDS) commands.add("sfo meta " + kind);
        // The toast subcommand is aimed at the mock player by name.
        commands.add("sfo meta toast sfo-metacmd");
        // The fake crash confirmation only has to parse and run; whether it refuses doesn't matter here.
        commands.add("sfo meta crash confirm sfo-metacmd");
        try {
            for (String command : commands) {
                try {
                    // CommandSyntaxException means the text did not parse; any other throwable
                    // came from running the command.
                    dispatcher.execute(command, source);
                } catch (CommandSyntaxException e) {
                    problems.add("/" + command + ": does not parse (" + e.getMessage() + ")");
                } catch (Throwable t) {
                    problems.add("/" + command + ": threw " + t);
                    MiraLia.LOGGER.error("[SFO gametest] /{} failed", command, t);
                }
                // Clear up any shields the command started.
                for (ShieldReason reason : ShieldReason.values()) ShieldManager.endAll(player, reason);
            }
        } finally {
            removePlayer(player);
            restore.run();
        }
        finish(helper, problems);
    }

    /** A stone floor with clear air above for the test player, reaching back past the
     *  structure; the blocks outside the structure are restored by the returned runnable. */
    private static Runnable platform(GameTestHelper helper) {
        // Holds the original states of the platform blocks at z below zero (5 by 4 by 4, 80
        // positions), read before they are overwritten.
        Map<BlockPos, BlockState> outside = new HashMap<>();
        // x 0 to 4, y 0 to 3 and z -4 to 4 relative to the structure, with stone only at y 0 and
        // air above it.
        for (int x = 0; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = 0; y <= 3; y++) {
            BlockPos rel = new BlockPos(x, y, z);
            if (z < 0) {
                outside.put(rel, helper.getBlockState(rel));
            }
            helper.setBlock(rel, y == 0 ? Blocks.STONE : Blocks.AIR);
        }
        // The runnable writes back only the saved negative-z blocks.
        return () -> outside.forEach(helper::setBlock);
    }

    /** A connected mock player that is never in spectator or creative mode, standing on the
     *  platform with its meta flags cleared. */
    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        // nameUUIDFromBytes gives the same UUID for the same name on every run, so attachment data
        // can carry over between tests that use that name.
        MinecraftServer server = helper.getLevel().getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // Spectator and creative are forced off so the player always counts as playing normally.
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
        // The connection is put into an in-memory EmbeddedChannel and set up as a mock, so
        // placeNewPlayer can join the player and the server can send to it with no client.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // The center of block (2, 1, 2), standing on the stone floor at y 0.
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        // Yaw and pitch are zeroed so longSaveMovesYouBack knows which way is back.
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0.0f, 0.0f);
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Clear meta flags left over from earlier tests.
        for (String flag : new String[]{
                "META_FAKE_CRASH", "META_CLIPBOARD", "META_NATIVE_ANSWER", "META_DOOR_WATCH"}) {
            // The same name gives the same player, so these ledger flags are cleared to keep one
            // test from seeing another's flags.
            ledger.clearFlag(flag);
        }
        return player;
    }

    /**
     * Removes the player only if it is still in the player list.
     */
    private static void removePlayer(ServerPlayer player) {
        try {
            // Leaving this out could remove a player who already logged out.
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), e);
        }
    }

    /**
     * Records the message only when the condition is false.
     */
    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }

    /**
     * Reports success when no problems were found; otherwise it logs every problem and fails with
     * a count and at most five messages.
     */
    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
        // Example: with 7 problems the message is "7 problem(s): a | b | c | d | e | ...".
        helper.fail(problems.size() + " problem(s): "
                + String.join(" | ", problems.subList(0, Math.min(5, problems.size())))
                + (problems.size() > 5 ? " | ..." : ""));
    }
}
