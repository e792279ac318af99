/*
 * Game tests that run the mod's sound events and their helper rules on a live server: the staging
 * table, holding and releasing mobs, the echo-mining timing rule, door sides, stage-bell tiers and
 * the events that need a door. Each test collects failure messages in a list through check, and
 * finish turns that list into success or one failure that names every problem. Tests that need a
 * player build one with mockPlayer and connect it to a mock connection. Each of these tests
 * removes its player with removePlayer before it calls finish.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.EchoMiningEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.HeldBreathEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.HeldMobs;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.HomeSoundsEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.HomeSpots;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.KnockEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.SoundStaging;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.StageBellEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The sound events, against a real server.
 *
 * <p>Everything here talks to the events directly - their own
 * {@code canRun}/{@code run} - and to the pure choices they made, so the
 * natural roll never decides whether a test passes.</p>
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("miralia")
public class SoundEventGameTests {

    /**
     * The template all tests here use; with template prefixing turned off, this plain name is
     * looked up as is.
     */
    private static final String EMPTY = "empty";
    /**
     * Shared batch for most tests; the pet test further down runs in its own batch instead.
     */
    private static final String BATCH = "sfo_sound_events";

    // ==================================================================
    // The table the sounds were made against
    // ==================================================================

    @GameTest(template = EMPTY, batch = BATCH)
    public static void soundStaging(GameTestHelper helper) {
        // Failures are collected instead of thrown, so one run reports every wrong entry in the
        // table.
        List<String> problems = new ArrayList<>();
        // Below volume 4, the gain heard at the distance must match the
        // gain the staging table asked for.
        for (double distance : new double[]{0.5, 2, 8, 12, 20, 30, 44}) {
            // Seven distances times three gains gives 21 round trips from volumeFor through
            // gainAt.
            for (float gain : new float[]{0.1F, 0.3F, 0.6F}) {
                float volume = SoundStaging.volumeFor(distance, gain);
                float heard = SoundStaging.gainAt(volume, distance);
                // Pairs whose computed volume reaches 4 or more are not checked, so only quieter
                // settings must land within 0.01 of the requested gain.
                if (volume < 4.0F && Math.abs(heard - gain) > 0.01F) {
                    problems.add("volumeFor(" + distance + ", " + gain
                            + ") = " + volume + " arrives at " + heard);
                }
            }
        }
        // A sound far away must still arrive loud enough to be heard.
        check(problems, SoundStaging.gainAt(
                SoundStaging.volumeFor(30, 0.3F), 30) > 0.2F,
                "a clap 30 blocks away must still be heard");

        // Footsteps by material; a material nobody taught us about falls
        // back to the stone voice.
        check(problems, SoundStaging.honestFootsteps(SoundType.WOOD)
                == ModSounds.HONEST_FOOTSTEPS_WOOD, "wood steps");
        // The comparisons use ==, so each mapping must return the same registered sound object,
        // not an equal copy.
        check(problems, SoundStaging.honestFootsteps(SoundType.CHERRY_WOOD)
                == ModSounds.HONEST_FOOTSTEPS_WOOD, "cherry wood steps");
        check(problems, SoundStaging.honestFootsteps(SoundType.STONE)
                == ModSounds.HONEST_FOOTSTEPS_STONE, "stone steps");
        check(problems, SoundStaging.honestFootsteps(SoundType.DEEPSLATE)
                == ModSounds.HONEST_FOOTSTEPS_DEEPSLATE, "deepslate steps");
        check(problems, SoundStaging.honestFootsteps(SoundType.GRASS)
                == ModSounds.HONEST_FOOTSTEPS_GRASS, "grass steps");
        check(problems, SoundStaging.honestFootsteps(SoundType.GRAVEL)
                == ModSounds.HONEST_FOOTSTEPS_GRAVEL, "gravel steps");
        check(problems, SoundStaging.honestFootsteps(SoundType.SAND)
                == ModSounds.HONEST_FOOTSTEPS_SAND, "sand steps");
        check(problems, SoundStaging.honestFootsteps(SoundType.WOOL)
                == ModSounds.HONEST_FOOTSTEPS_WOOL, "wool steps");
        check(problems, SoundStaging.honestFootsteps(SoundType.SNOW)
                == ModSounds.HONEST_FOOTSTEPS_SNOW, "snow steps");
        check(problems, SoundStaging.honestFootsteps(SoundType.MOSS_CARPET)
                == ModSounds.HONEST_FOOTSTEPS_GRASS, "moss carpet steps are soft ground, not wool");
        check(problems, SoundStaging.honestFootsteps(SoundType.METAL)
                == ModSounds.HONEST_FOOTSTEPS_STONE, "unknown materials fall back to stone");

        // Mining: deepslate and stone each get their own sound.
        check(problems, SoundStaging.honestMining(
                        Blocks.DEEPSLATE.defaultBlockState().getSoundType())
                == ModSounds.HONEST_MINING_DEEPSLATE, "deepslate mining");
        // These two read the sound type from real block states rather than the SoundType
        // constants, so the mapping is tested on what a mined block reports.
        check(problems, SoundStaging.honestMining(
                        Blocks.STONE.defaultBlockState().getSoundType())
                == ModSounds.HONEST_MINING_STONE, "stone mining");

        // Armour by chestplate material - and the limits: an elytra is not
        // armour, a helmet is not a chestplate, and none at all is the exhale.
        check(problems, SoundStaging.honestArmor(new ItemStack(Items.DIAMOND_CHESTPLATE)).orElse(null)
                == ModSounds.HONEST_ARMOR_DIAMOND, "diamond chestplate");
        check(problems, SoundStaging.honestArmor(new ItemStack(Items.CHAINMAIL_CHESTPLATE)).orElse(null)
                == ModSounds.HONEST_ARMOR_CHAIN, "chainmail chestplate");
        check(problems, SoundStaging.honestArmor(new ItemStack(Items.LEATHER_CHESTPLATE)).orElse(null)
                == ModSounds.HONEST_ARMOR_LEATHER, "leather chestplate");
        check(problems, SoundStaging.honestArmor(new ItemStack(Items.NETHERITE_CHESTPLATE)).orElse(null)
                == ModSounds.HONEST_ARMOR_NETHERITE, "netherite chestplate");
        // honestArmor returns an Optional. The empty cases cover an item that is not a chestplate,
        // a piece of armour in the wrong slot, and an empty stack.
        check(problems, SoundStaging.honestArmor(new ItemStack(Items.ELYTRA)).isEmpty(),
                "an elytra is not armour");
        check(problems, SoundStaging.honestArmor(new ItemStack(Items.IRON_HELMET)).isEmpty(),
                "a helmet is not a chestplate");
        check(problems, SoundStaging.honestArmor(ItemStack.EMPTY).isEmpty(),
                "no chestplate: the exhale");
        finish(helper, problems);
    }

    // ==================================================================
    // held_breath - freezes, then lets go
    // ==================================================================

    @GameTest(template = EMPTY, batch = BATCH, timeoutTicks = 300)
    public static void heldBreathHoldsAndReleases(GameTestHelper helper) {
        // The mock player stands at relative (2.5, 1, 2.5), close to both pigs, so both are within
        // the event's reach.
        ServerPlayer player = mockPlayer(helper, "sfo-held-breath");
        Pig free = helper.spawn(EntityType.PIG, 3, 1, 3);
        // One already frozen by something else: it must not be touched.
        Pig alreadyStill = helper.spawn(EntityType.PIG, 1, 1, 3);
        // NoAI set from outside, before the event runs; after the release it must still be set.
        alreadyStill.setNoAi(true);

        List<String> problems = new ArrayList<>();
        HeldBreathEvent event = new HeldBreathEvent();
        // The second argument forces the context, so the canRun and run results do not depend on a
        // random roll.
        EventContext ctx = EventContext.of(player, true);
        check(problems, event.canRun(ctx), "forced held_breath must be runnable");
        check(problems, event.run(ctx), "held_breath must deliver");
        check(problems, free.isNoAi() && free.getTags().contains("sfo_held_breath"),
                "the pig is not held");
        check(problems, alreadyStill.isNoAi()
                        && !alreadyStill.getTags().contains("sfo_held_breath"),
                "a mob that was already NoAI must not be taken over");
        // If the hold already failed there is nothing to release, so the test ends at once instead
        // of waiting.
        if (!problems.isEmpty()) {
            removePlayer(player);
            finish(helper, problems);
            return;
        }

        // After 90 ticks the held pig must be free again, so any hold the event sets must end
        // within that time. The timeout of 300 leaves room for this.
        helper.runAfterDelay(60L + 30L, () -> {
            check(problems, !free.isNoAi() && !free.getTags().contains("sfo_held_breath"),
                    "the pig was not released");
            check(problems, alreadyStill.isNoAi(), "the NoAI pig must stay NoAI");
            removePlayer(player);
            finish(helper, problems);
        });
    }

    /**
     * Pets and mobs in danger must be left alone entirely, while a free
     * mob standing on the floor is still held and later released.
     */
    @GameTest(template = EMPTY, batch = "sfo_sound_held_pets", timeoutTicks = 100)
    public static void heldBreathSparesPetsAndMobsInDanger(GameTestHelper helper) {
        // Every check before the hold runs on the same tick the mobs are spawned.
        ServerPlayer player = mockPlayer(helper, "sfo-held-pets");
        List<String> problems = new ArrayList<>();

        // A pet, tamed for real by the test player.
        Wolf pet = helper.spawn(EntityType.WOLF, 1, 1, 1);
        // Taming for real gives the wolf an owner UUID, which the next checks verify before
        // relying on it.
        pet.tame(player);

        // On fire.
        Pig burning = helper.spawn(EntityType.PIG, 3, 1, 1);
        // 200 fire ticks keep the pig burning well past the checks on this tick.
        burning.setRemainingFireTicks(200);
        // Clear a shaft so the pig spawned above it is in mid-fall.
        for (int y = 1; y <= 3; y++) {
            // Empties the column at relative (1, 1..3, 3) so nothing supports the pig spawned at
            // height 3.
            helper.setBlock(new BlockPos(1, y, 3), Blocks.AIR);
        }
        Pig falling = helper.spawn(EntityType.PIG, 1, 3, 3);
        // A downward push on the spawn tick, so onGround is false when the checks run.
        falling.setDeltaMovement(0, -0.5, 0);
        // The control: free, standing on the floor. This one must freeze.
        Pig free = helper.spawn(EntityType.PIG, 3, 1, 3);

        check(problems, pet.isTame() && pet.getOwnerUUID() != null,
                "the test wolf must be tamed");
        check(problems, !HeldMobs.eligible(pet), "a tamed pet must never be held");
        check(problems, burning.isOnFire() && !HeldMobs.eligible(burning),
                "a burning mob must never be held");
        check(problems, !falling.onGround() && !HeldMobs.eligible(falling),
                "a mob in mid-fall must never be held");
        check(problems, HeldMobs.eligible(free),
                "a mob standing on the floor must still be held");

        // hold acts at once: the checks right after it see its effect without waiting a tick.
        HeldMobs.hold(helper.getLevel(), player.position(), 16, 20);

        // The pet must end with neither NoAI nor the tag, not just be skipped by eligible.
        check(problems, !pet.isNoAi() && !pet.getTags().contains("sfo_held_breath"),
                "held_breath took the pet's AI");
        check(problems, !burning.isNoAi(),
                "held_breath froze a burning mob");
        check(problems, free.isNoAi() && free.getTags().contains("sfo_held_breath"),
                "the free pig is not held");
        // The free pig must be let go within 40 ticks of the direct hold call above.
        helper.runAfterDelay(40L, () -> {
            check(problems, !free.isNoAi() && !free.getTags().contains("sfo_held_breath"),
                    "the free pig was not released");
            removePlayer(player);
            finish(helper, problems);
        });
    }

    // ==================================================================
    // echo_mining - the late answer
    // ==================================================================

    @GameTest(template = EMPTY, batch = BATCH)
    public static void echoMiningAnswersInTime(GameTestHelper helper) {
        // Timing cases only; no world state is used.
        List<String> problems = new ArrayList<>();
        // Window 100 (5 s), cadence 16: the stop lands at +40.
        check(problems, EchoMiningEvent.answersInTime(5L, 16),
                "a break 5 ticks ago is answered");
        // The cases for cadence 16 place the cut-off between 29 ticks (answered) and 35 ticks
        // (not).
        check(problems, EchoMiningEvent.answersInTime(16L, 16),
                "a break one beat ago is answered");
        check(problems, EchoMiningEvent.answersInTime(29L, 16),
                "a break 29 ticks ago still gets a hit before the 40-tick stop");
        check(problems, !EchoMiningEvent.answersInTime(35L, 16),
                "a break 35 ticks ago would stop before the first hit");
        check(problems, !EchoMiningEvent.answersInTime(60L, 16),
                "a 3 s pause must not be delivered as a silent echo");
        // The window alone is not the whole story - the cadence is.
        check(problems, !EchoMiningEvent.answersInTime(100L, 6),
                "the 5 s mining window alone is not enough");
        // With cadence 60 a break 100 ticks old is still answered, while with cadence 6 it is not,
        // so the cadence decides the result, not a fixed window.
        check(problems, EchoMiningEvent.answersInTime(100L, 60),
                "a slow miner's 150-tick stop still answers a 100-tick-old break");
        // A negative age is rejected even though it is small.
        check(problems, !EchoMiningEvent.answersInTime(-1L, 16),
                "a break in the future is not a break");
        finish(helper, problems);
    }

    // ==================================================================
    // Doors - direction and sides
    // ==================================================================

    @GameTest(template = EMPTY, batch = BATCH)
    public static void doorSides(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        // No world is touched; HearthDoor is tested as a plain value.
        BlockPos doorPos = new BlockPos(0, 64, 0);
        // Facing north: the south of the doorway is the inside.
        HomeSpots.HearthDoor door = new HomeSpots.HearthDoor(
                GlobalPos.of(Level.OVERWORLD, doorPos), false, false, true, Direction.NORTH);
        // Listeners are placed 3 blocks from the centre along z: +z is south and counts as inside,
        // −z is north and counts as outside.
        Vec3 centre = door.centre();
        check(problems, door.isInside(centre.add(0, 0, 3)), "south of a north-facing outside is inside");
        check(problems, !door.isInside(centre.add(0, 0, -3)), "north of it is outside");

        // The knock comes from the outside.
        Vec3 knock = door.outsidePoint(centre.add(0, 0, 3), 0.45);
        check(problems, knock.z < centre.z, "the knock must be on the outside");

        // An unknown side must never gate anything.
        HomeSpots.HearthDoor unknown = new HomeSpots.HearthDoor(
                GlobalPos.of(Level.OVERWORLD, doorPos), false, false, false, null);
        // A point 5 blocks east, on neither side along z, must still count as inside.
        check(problems, unknown.isInside(centre.add(5, 0, 0)),
                "an unknown side never blocks the knock");
        // With no known side, a listener to the south still gets a knock point to the north, on
        // the opposite side of the centre.
        check(problems, unknown.outsidePoint(centre.add(0, 0, 3), 0.45).z < centre.z,
                "without a side, the knock is on the far side from the listener");
        finish(helper, problems);
    }

    // ==================================================================
    // Stage bell
    // ==================================================================

    @GameTest(template = EMPTY, batch = BATCH)
    public static void stageBellTiers(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        StageBellEvent bell = new StageBellEvent();
        // Checks the tier mapping by phase id for the two phases named here, and that the bell
        // starts at the lower one.
        check(problems, bell.tierIn(DescentPhase.UNDERSTUDY.id()) == EventTier.MINOR,
                "phase 6: minor");
        check(problems, bell.tierIn(DescentPhase.CLOSING_NIGHT.id()) == EventTier.SPECIAL,
                "phase 7: special");
        check(problems, bell.minPhase() == DescentPhase.UNDERSTUDY.id(), "from phase 6");
        finish(helper, problems);
    }

    // ==================================================================
    // The doors have to find one
    // ==================================================================

    @GameTest(template = EMPTY, batch = BATCH)
    public static void doorEventsNeedADoor(GameTestHelper helper) {
        // The fresh mock player has no door recorded, which is the case under test.
        ServerPlayer player = mockPlayer(helper, "sfo-no-door");
        List<String> problems = new ArrayList<>();
        // The try/finally removes the player even if a call in the checks throws, so no mock
        // player is left on the shared server.
        try {
            // Even a forced context must not let these events run.
            EventContext ctx = EventContext.of(player, true);
            check(problems, !new KnockEvent().canRun(ctx), "knock without a Hearth door");
            check(problems, !new HomeSoundsEvent().canRun(ctx),
                    "home_sounds without a Hearth door");
            // A player who never died hears one knock.
            check(problems, KnockEvent.knocksFor(player) == 1,
                    "a player who never died hears it knock once");
        } finally {
            removePlayer(player);
        }
        finish(helper, problems);
    }

    // ==================================================================
    // Plumbing
    // ==================================================================

    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        // Builds a survival-like player that joins through the normal player list, with no real
        // client behind it.
        MinecraftServer server = helper.getLevel().getServer();
        // nameUUIDFromBytes gives a name-based UUID, so the same name always produces the same
        // UUID.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // An anonymous subclass pins isSpectator and isCreative to false, whatever game mode the
        // server assigns.
        ServerPlayer player = new ServerPlayer(
                server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation()) {
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return false; }
        };
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel is created only to give the connection a channel to write to; the
        // reference is not kept.
        new EmbeddedChannel(connection);
        // Sets up NeoForge's network state on the fake connection before the player is placed with
        // it.
        NetworkRegistry.configureMockConnection(connection);
        // Adds the player to the server's player list, which is why removePlayer must take it off
        // again.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // absoluteVec turns the relative spot into world coordinates: the centre of block (2, 2)
        // at height 1 in the test area.
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0f, 0f);
        return player;
    }

    /**
     * Removes the player from the list only if it is still listed, so calling this twice is
     * harmless.
     */
    private static void removePlayer(ServerPlayer player) {
        // Take the mock player off the server's list if it is still there.
        try {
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
     * Ends the test: it succeeds on an empty list. Otherwise it logs each problem and fails once
     * with the count and all messages joined by " | ".
     */
    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
        } else {
            problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
            helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems));
        }
    }
}
