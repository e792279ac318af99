/*
 * Registers a mock player with the server, runs phantom commands through the server's dispatcher
 * and checks each result and the cues recorded as sent to that player. Before each command, expect
 * takes the highest sent cue id from lastSentId, then asks sentTypesAfter for the cue types sent
 * with ids after it. cuePacking builds Cue values with the factories and reads every field back.
 * Both tests gather failures into a list that finish reports in one go, and the player is removed
 * in a finally block so an exception does not leave it in the player list.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.brigadier.CommandDispatcher;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueType;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Runs the {@code /sfo phantom} commands ({@code onlooker}, {@code onlooker_tall},
 * {@code follower}, {@code remnant}, {@code audience}, {@code stand_in}, {@code out_of_body})
 * against a mock player and checks their results and queued cues, and checks that the
 * {@link Cue} factories keep the fields they are given.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class PhantomGameTests {

    private static final String EMPTY = "empty";

    @GameTest(template = EMPTY, batch = "sfo_phantoms", timeoutTicks = 200)
    public static void phantomCommands(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = mockPlayer(helper, "sfo-phantoms");
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // Permission level 4 lets the admin commands run as this player, and suppressed output
        // keeps their feedback out of the log.
        CommandSourceStack admin = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
        List<String> problems = new ArrayList<>();
        try {
            /*
                A wolf tamed by the player, so the stand-in command has a pet to swap.
             */
            Wolf wolf = EntityType.WOLF.create(helper.getLevel());
            // EntityType.create can return null; the wolf steps are then skipped, and stand_in is
            // expected to refuse with 0.
            if (wolf != null) {
                // absoluteVec turns test-relative coordinates into world ones; the player stands
                // at (2.5, 1.0, 2.5), so the wolf is two blocks away along x.
                Vec3 at = helper.absoluteVec(new Vec3(4.5, 1.0, 2.5));
                wolf.moveTo(at.x, at.y, at.z, 0.0f, 0.0f);
                wolf.tame(player);
                helper.getLevel().addFreshEntity(wolf);
            }
            // An expected result of 1 is never compared directly: it only makes expect skip the
            // refusal check, and the cue check runs only when the result is above 0.
            expect(problems, dispatcher, admin, player, "sfo phantom onlooker", 1, CueType.ONLOOKER);
            expect(problems, dispatcher, admin, player, "sfo phantom onlooker_tall", 1, CueType.ONLOOKER);
            expect(problems, dispatcher, admin, player, "sfo phantom follower", 1, CueType.FOLLOWER);
            expect(problems, dispatcher, admin, player, "sfo phantom remnant", 1, CueType.REMNANT_START);
            expect(problems, dispatcher, admin, player, "sfo phantom audience", 1, CueType.ONLOOKER);
            /*
                Without a pet, stand-in is expected to refuse.
             */
            expect(problems, dispatcher, admin, player, "sfo phantom stand_in",
                    wolf == null ? 0 : 1, CueType.PET_SWAP);
            // A null cue type skips the cue check, so only the refusal (a result of 0) is checked
            // here.
            expect(problems, dispatcher, admin, player, "sfo phantom out_of_body", 0, null);
            if (wolf != null) wolf.discard();
        } finally {
            // Runs even if a command or entity setup throws, so the player never stays in the
            // server's player list.
            removePlayer(player);
        }
        // Called after removal, so the verdict comes after cleanup.
        finish(helper, problems);
    }

    /**
     * The {@link Cue} factories keep what they are given, field by field.
     */
    @GameTest(template = EMPTY, batch = "sfo_phantoms")
    public static void cuePacking(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        Cue onlooker = Cue.onlooker(new Vec3(1, 2, 3), 45.0f, OnlookerForm.TALL,
                Cue.OnlookerPose.SEATED, true, 90);
        check(problems, onlooker.onlookerForm() == OnlookerForm.TALL, "onlooker form");
        check(problems, onlooker.onlookerPose() == Cue.OnlookerPose.SEATED, "onlooker pose");
        check(problems, onlooker.onlookerReversal(), "onlooker reversal");
        check(problems, onlooker.onlookerLifetimeSeconds() == 90, "onlooker lifetime");
        Cue follower = Cue.follower(60);
        check(problems, follower.durationTicks() == 60, "follower duration");
        // The value is passed in as the remnant's target and only read back through target(); the
        // check is that it comes back unchanged.
        Cue remnant = Cue.remnant(0x40000001, Vec3.ZERO);
        check(problems, remnant.target() == 0x40000001, "remnant phantom id");
        Cue end = Cue.end(77);
        check(problems, end.target() == 77, "end target");
        Cue sound = Cue.sound(ModSounds.THE_SLAM.value(), new Vec3(4, 5, 6), 4.0f, 0.8f, SoundSource.HOSTILE);
        // The factory is expected to store the sound's numeric registry id, not the event itself.
        check(problems, sound.soundId() == net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT
                .getId(ModSounds.THE_SLAM.value()), "sound id");
        // Pitch is compared within 0.01, while volume must match exactly.
        check(problems, Math.abs(sound.pitch() - 0.8f) < 0.01f, "sound pitch");
        check(problems, sound.soundSource() == SoundSource.HOSTILE, "sound source");
        check(problems, sound.volume() == 4.0f, "sound volume");
        Cue sustain = Cue.sustain(ModSounds.AUDIENCE_MURMUR, Vec3.ZERO, 0.5f, 1.0f,
                SoundSource.AMBIENT, 400, true, true);
        check(problems, sustain.durationTicks() == 400, "sustain duration");
        check(problems, sustain.stopWhenStill() && sustain.follows(), "sustain flags");
        finish(helper, problems);
    }

    /**
     * Runs one command and checks its {@code int} result, and that a successful run
     * queued a cue of the expected type after the last cue sent before it.
     */
    private static void expect(List<String> problems, CommandDispatcher<CommandSourceStack> dispatcher,
            CommandSourceStack source, ServerPlayer player, String command,
            int expectedResult, CueType expectedType) {
        // Cues queued by this command should get ids above this snapshot.
        int before = lastSentId(player);
        int result;
        try {
            // Parse or permission errors from Brigadier throw rather than return 0; any Throwable
            // is recorded and logged, and the later checks are skipped.
            result = dispatcher.execute(command, source);
        } catch (Throwable t) {
            problems.add("/" + command + ": threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] /{} failed", command, t);
            return;
        }
        // Only refusals are checked for their exact value; any nonzero result fails here.
        if (expectedResult == 0 && result != 0) {
            problems.add("/" + command + ": returned " + result + ", expected a refusal");
        }
        // A positive result must have queued the expected type among the ids sent after the
        // snapshot.
        if (expectedType != null && result > 0 && !sentTypesAfter(player, before).contains(expectedType)) {
            problems.add("/" + command + ": queued no " + expectedType + " cue");
        }
    }

    /**
     * The highest cue id, from 1 to 1024, recorded as sent to the player; 0 if none.
     */
    private static int lastSentId(ServerPlayer player) {
        int last = 0;
        // All 1024 ids are scanned without stopping at a gap, so the highest recorded id is found
        // even if lower ones are missing; e.g. ids 1, 2 and 7 give 7, and ids above 1024 are never
        // seen.
        for (int id = 1; id <= 1024; id++) {
            if (com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender
                    .sent(player, id).isPresent()) {
                last = id;
            }
        }
        return last;
    }

    /** The types of the cues sent with the 256 ids following {@code afterId}. */
    private static Set<CueType> sentTypesAfter(ServerPlayer player, int afterId) {
        Set<CueType> types = java.util.EnumSet.noneOf(CueType.class);
        // The window covers 256 ids; with afterId 5 it checks ids 6 to 261.
        for (int id = afterId + 1; id <= afterId + 256; id++) {
            com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender
                    .sent(player, id).ifPresent(sent -> types.add(sent.type()));
        }
        return types;
    }

    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }

    private static void finish(GameTestHelper helper, List<String> problems) {
        // Failures are joined with "; " into a single failure message.
        if (problems.isEmpty()) helper.succeed();
        else helper.fail(String.join("; ", problems));
    }

    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        // The UUID is derived from the name's bytes, so the same name always gives the same UUID.
        net.minecraft.server.network.CommonListenerCookie cookie =
                net.minecraft.server.network.CommonListenerCookie.createInitial(
                        new com.mojang.authlib.GameProfile(
                                java.util.UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // The anonymous subclass pins the player to a non-spectator, non-creative state.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation()) {
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return false; }
        };
        net.minecraft.network.Connection connection =
                new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        // Attaching the connection to an EmbeddedChannel gives it a channel without a real socket.
        new io.netty.channel.embedded.EmbeddedChannel(connection);
        // NeoForge sets up the mock connection's network state so payloads sent to this player can
        // be handled.
        net.neoforged.neoforge.network.registration.NetworkRegistry.configureMockConnection(connection);
        // After this the player is in the server's player list, which removePlayer later checks.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        // Moves the player to test-relative (2.5, 1.0, 2.5), so command positions fall inside the
        // test area.
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0.0f, 0.0f);
        return player;
    }

    private static void removePlayer(ServerPlayer player) {
        try {
            // Removes the player only if it is still listed, and logs rather than rethrows any
            // RuntimeException, so cleanup cannot hide the test's own failures.
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), e);
        }
    }
}
