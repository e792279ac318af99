/*
 * Runs in-world game tests for the Sight events. Most tests build a few blocks and mobs inside the
 * empty template, create a mock server player with mockPlayer, and call an event's canRun and run
 * through an EventContext. They then inspect mobs, Ledger data, sent cues, PresenceWatch counts or
 * shields. check gathers every failed expectation into a per-test list instead of stopping at the
 * first, and done removes the mock player and turns that list into a pass or a failure. Tests that
 * need time to pass schedule later checks with runAfterDelay, and each such test sets timeoutTicks
 * above its last delay.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueType;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.DollyZoomEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.FirstOnlooker;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.MobHold;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.NightTerrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.OnlookerEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.OnlookerPlacement;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.PetStareEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.PresenceWatch;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.RemnantEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.SightUtil;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.StillnessEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Game tests for the Sight group — the events that need between-tick work or
 * read blocks around the player.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class SightGameTests {

    /**
     * Template name shared by every test; with PrefixGameTestTemplate(false) it is looked up as
     * written, without the class name in front.
     */
    private static final String EMPTY = "empty";

    /** Holding takes over the husks standing around the anchor and lets go afterwards. */
    @GameTest(template = EMPTY, batch = "sfo_sight_stillness", timeoutTicks = 320)
    public static void stillnessHoldsAndReleases(GameTestHelper helper) {
        // The player stands at relative (2.5, 1, 2.5), so both husks and the floored strip lie
        // within a couple of blocks of it.
        ServerPlayer player = mockPlayer(helper, "sfo-stillness");
        List<String> problems = new ArrayList<>();
        ServerLevel level = helper.getLevel();
        // A floored strip, so the husks stand on solid ground instead of falling into the void.
        floor(helper, -1, 6, 2, 6);

        // A site to anchor on — one your Ledger holds.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The anchor site lies at relative x 16, outside the floored strip, so the husks must turn
        // toward a point well off to one side.
        BlockPos deathSite = helper.absolutePos(new BlockPos(16, 1, 4));
        // The Ending stores the site both as a GlobalPos and as raw coordinates, and it is dated
        // to the current day index with an empty track.
        ledger.addEnding(new Ledger.Ending(GlobalPos.of(level.dimension(), deathSite),
                        "death.attack.generic", "minecraft:generic", DayClock.dayIndex(),
                        ResourceLocation.withDefaultNamespace("air"), "",
                        deathSite.getX(), deathSite.getY(), deathSite.getZ(), List.of()));

        // Two husks: one free, one already standing still on its own.
        Husk free = helper.spawn(EntityType.HUSK, 4, 1, 4);
        // Setting NoAI before the event runs is what makes this husk "already still", so the event
        // has to tell it apart from a husk it put on hold.
        Husk alreadyStill = helper.spawn(EntityType.HUSK, 0, 1, 4);
        alreadyStill.setNoAi(true);

        StillnessEvent event = new StillnessEvent();
        // The true flag marks the run as forced, as the failure message on the next check assumes.
        EventContext ctx = EventContext.of(player, true);
        check(problems, StillnessEvent.anchor(player).isPresent(), "the death site must be an anchor");
        // canRun is checked before run, following the order the director uses.
        check(problems, event.canRun(ctx), "forced stillness must be runnable with a husk nearby");
        check(problems, event.run(ctx), "stillness must deliver");
        // A held husk needs both NoAI and the sfo_held tag; the later release check expects both
        // to be gone.
        check(problems, free.isNoAi() && free.getTags().contains("sfo_held"),
                "the husk is not held");
        // A mob that was ALREADY standing still is not ours to take over — and not ours to release.
        check(problems, !alreadyStill.getTags().contains("sfo_held"),
                "a mob that was already NoAI must not be taken over");

        // Returning here schedules none of the delayed checks, so done runs exactly once and the
        // player is removed right away.
        if (!problems.isEmpty()) {
            done(helper, player, problems);
            return;
        }

        // Partway in, it is turning to the anchor.
        helper.runAfterDelay(20L, () -> {
            // A dot product of two unit vectors above 0.9 means they are less than about 26
            // degrees apart.
            Vec3 look = free.getViewVector(1.0F);
            // If the anchor were gone, the husk's own position would be used, giving a near-zero
            // vector, and the facing check would fail instead of throwing.
            Vec3 toAnchor = StillnessEvent.anchor(player).orElse(free.position())
                    .subtract(free.getEyePosition()).normalize();
            check(problems, look.dot(toAnchor) > 0.9,
                    "the held husk must face its anchor (look " + look + ")");
        });

        // Once the hold is over, the husk must be let go.
        helper.runAfterDelay(220L, () -> {
            // Checked at tick 220, well inside the 320-tick timeout, after the hold should have
            // ended.
            check(problems, !free.isNoAi() && !free.getTags().contains("sfo_held"),
                    "the husk was not released");
            // The husk that was already NoAI must still be NoAI after the release, which shows the
            // release only touches tagged mobs.
            check(problems, alreadyStill.isNoAi(), "the NoAI husk must stay NoAI");
            done(helper, player, problems);
        });
    }

    /** A mob in the air is never held; a mob on the floor can be. */
    @GameTest(template = EMPTY, batch = "sfo_sight_stillness_air", timeoutTicks = 60)
    public static void stillnessSkipsFallingMobs(GameTestHelper helper) {
        // This test makes no mock player, so it reports through helper.succeed or fail directly
        // instead of done.
        List<String> problems = new ArrayList<>();
        floor(helper, 0, 4, 0, 4);
        // Clears y 1 to 7 above the floor cell at (2, 2), so the husk spawned at y 6 has open air
        // beneath it.
        for (int y = 1; y <= 7; y++) helper.setBlock(new BlockPos(2, y, 2), Blocks.AIR);

        // Spawned five blocks above the floor with a downward push of 0.5 blocks per tick, so
        // onGround is false when checked.
        Husk falling = helper.spawn(EntityType.HUSK, 2, 6, 2);
        falling.setDeltaMovement(0, -0.5, 0);
        check(problems, !falling.onGround(), "the test husk must start in the air");
        // Only the on-ground state differs between the two husks, so these two checks pin canHold
        // to it.
        check(problems, !MobHold.canHold(falling), "a falling husk must never be held");

        // (4, 1, 4) is on the floor built from 0 to 4 on both axes.
        Husk standing = helper.spawn(EntityType.HUSK, 4, 1, 4);
        check(problems, MobHold.canHold(standing), "a husk on the floor must be holdable");

        if (problems.isEmpty()) helper.succeed();
        else helper.fail(String.join(" | ", problems));
    }

    /** After the phase 2 opener, the director waits for the opener's first Onlooker. */
    @GameTest(template = EMPTY, batch = "sfo_sight_first_onlooker", timeoutTicks = 40)
    public static void firstOnlookerWaitsForItsDusk(GameTestHelper helper) {
        // The player name feeds nameUUIDFromBytes, so each test gets a distinct but repeatable
        // UUID.
        ServerPlayer player = mockPlayer(helper, "sfo-first-onlooker");
        List<String> problems = new ArrayList<>();

        OnlookerEvent event = new OnlookerEvent();
        // Opens the OBSERVED phase with the false flag, which must leave the first Onlooker
        // waiting.
        FirstOnlooker.open(player, DescentPhase.OBSERVED, false);
        check(problems, FirstOnlooker.pending(player),
                "the phase 2 opener must leave the first Onlooker pending");

        // The director does not send one while the first is pending.
        check(problems, !event.canRun(EventContext.of(player, false)),
                "the director must not send an Onlooker before the opener's first one");
        // A forced run is still allowed.
        check(problems, event.canRun(EventContext.of(player, true)),
                "a forced onlooker must still run");

        // The test relies on the pending wait being stored in the director's oneShots set under
        // keys starting with "sight.first_onlooker.", so removing them is enough to end it.
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        director.oneShots().removeIf(k -> k.startsWith("sight.first_onlooker."));
        check(problems, !FirstOnlooker.pending(player), "clearing the key must end the wait");
        done(helper, player, problems);
    }

    /** The Onlooker stands on a Mark behind the player, and never on one in view. */
    @GameTest(template = EMPTY, batch = "sfo_sight_onlooker", timeoutTicks = 100)
    public static void onlookerStandsOnYourMark(GameTestHelper helper) {
        // The player stands near the template origin, so the Mark at z -28 is about 30 blocks away
        // along negative z.
        ServerPlayer player = mockPlayer(helper, "sfo-onlooker");
        List<String> problems = new ArrayList<>();
        ServerLevel level = helper.getLevel();

        // A cleared line out to the Mark, with stone under the Mark itself.
        BlockPos mark = helper.absolutePos(new BlockPos(2, 1, -28));
        // Air from z -28 to 2 at x 2, three blocks high, gives a clear line of sight from the
        // player to the Mark's head height.
        clearColumnLine(helper, 2, -28, 2);
        // A solid block under the Mark gives the Onlooker something to stand on there.
        level.setBlockAndUpdate(mark.below(), Blocks.STONE.defaultBlockState());
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The 90F is the yaw stored with the Mark; the spot check below expects the Onlooker to
        // take it.
        ledger.routine().addMark(GlobalPos.of(level.dimension(), mark), 120, 90F, DayClock.dayIndex());
        // Adding 180 degrees to the yaw toward the Mark turns the player away, leaving the Mark
        // directly behind.
        face(player, SightUtil.yawToward(player.position(), Vec3.atBottomCenterOf(mark)) + 180F);

        // A fixed seed keeps the choice repeatable, and each call gets a fresh one-element array
        // holding MAX_RAYCASTS, so the two lookups never share one.
        Optional<OnlookerPlacement.Spot> spot =
                OnlookerPlacement.onMark(player, ledger, RandomSource.create(1),
                        OnlookerPlacement.MIN_VIEW_ANGLE, new int[] { OnlookerPlacement.MAX_RAYCASTS });
        // SightUtil.EYE is a standing player's eye height, so this is where the Mark occupant's
        // head would be.
        Vec3 markHead = Vec3.atBottomCenterOf(mark).add(0, SightUtil.EYE, 0);
        // The failure message carries the angle and clear-line result, so a failed run shows which
        // of the two rejected the Mark.
        check(problems, spot.isPresent(), "the Mark behind the player must be chosen"
                + " (angle " + Math.round(Sightlines.angleTo(player, markHead))
                + ", line " + Sightlines.clearLine(level, player.getEyePosition(), markHead, player) + ")");
        spot.ifPresent(s -> {
            check(problems, s.kind() == OnlookerPlacement.Kind.MARK, "the spot must be the Mark");
            check(problems, Math.abs(s.yaw() - 90F) < 0.01F, "it must face the way the player faces there");

            // show returns the id of the cue it sent, which CueSender.sent then looks up to
            // confirm its type.
            int cueId = OnlookerEvent.show(player, s, false, OnlookerEvent.LIFETIME_SECONDS);
            check(problems, CueSender.sent(player, cueId)
                    .map(c -> c.type() == CueType.ONLOOKER).orElse(false), "the ONLOOKER cue was not sent");
            check(problems, PresenceWatch.count(player, "onlooker") == 1,
                    "the silhouette is not tracked");
            // Ending every tracked onlooker here keeps the silhouette from carrying over into the
            // in-view check and the cleanup.
            PresenceWatch.endAll(player, "onlooker");
        });

        // In view, even a Mark must not be used.
        face(player, SightUtil.yawToward(player.position(), Vec3.atBottomCenterOf(mark)));
        // The only change from the first lookup is that the player now faces the Mark (the seed
        // differs too), so a refusal comes from the view cone.
        Optional<OnlookerPlacement.Spot> inView =
                OnlookerPlacement.onMark(player, ledger, RandomSource.create(2),
                        OnlookerPlacement.MIN_VIEW_ANGLE, new int[] { OnlookerPlacement.MAX_RAYCASTS });
        check(problems, inView.isEmpty(), "a Mark in the view cone must be refused");
        done(helper, player, problems);
    }

    /** The Remnant replays a death site once, then waits for the next day at that site. */
    @GameTest(template = EMPTY, batch = "sfo_sight_remnant", timeoutTicks = 120)
    public static void remnantOncePerSiteAndDay(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper, "sfo-remnant");
        List<String> problems = new ArrayList<>();
        ServerLevel level = helper.getLevel();
        // The floor runs out to z 10, covering the site at z 8.
        floor(helper, 0, 4, 0, 10);

        // The site block's centre is (2.5, 8.5), six blocks along z from the player at (2.5, 2.5),
        // which is the distance named in the canRun message.
        BlockPos site = helper.absolutePos(new BlockPos(2, 1, 8));
        // A short recorded track leading up to the death.
        List<Ledger.TrackPoint> track = new ArrayList<>();
        // Thirty track points whose third value climbs by 0.1 each, from 0 up to 2.9, with the
        // other fields fixed.
        for (int i = 0; i < 30; i++) {
            track.add(new Ledger.TrackPoint(0, 0, i * 0.1f, 0, 0, (byte) 8));
        }
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The Ending's raw coordinates are set half a block into x and two and a half blocks short
        // of the site on z, apart from its GlobalPos.
        ledger.addEnding(new Ledger.Ending(GlobalPos.of(level.dimension(), site),
                "death.attack.generic", "minecraft:generic", DayClock.dayIndex(),
                ResourceLocation.withDefaultNamespace("air"), "",
                site.getX() + 0.5, site.getY(), site.getZ() - 2.5, track));

        RemnantEvent event = new RemnantEvent();
        // Not forced here, so this is the director's normal eligibility check.
        check(problems, event.canRun(EventContext.of(player, false)),
                "a death site 6 blocks away must be replayable");
        check(problems, event.run(EventContext.of(player, false)), "remnant must deliver");

        // Asked again right after a successful run, on the same day and for the same site, canRun
        // must now say no.
        check(problems, !event.canRun(EventContext.of(player, false)),
                "the same site must wait for the next day");

        // Partway through, the replay is tracked.
        helper.runAfterDelay(29L, () -> {
            // After 29 ticks exactly one remnant presence must be tracked, showing the replay
            // started and is still live.
            check(problems, PresenceWatch.count(player, "remnant") == 1,
                    "the replay was not started");

            done(helper, player, problems);
        });
    }

    /** The pet stares at a corner, stops again unharmed, and the corner is kept for spike_mark. */
    @GameTest(template = EMPTY, batch = "sfo_sight_pet", timeoutTicks = 320)
    public static void petStaresAtACorner(GameTestHelper helper) {
        // Wolf, floor and player share the template space near the origin, so the pet is about two
        // blocks from the player.
        ServerPlayer player = mockPlayer(helper, "sfo-pet-stare");
        List<String> problems = new ArrayList<>();
        ServerLevel level = helper.getLevel();
        // A wide floor around the pet.
        floor(helper, -6, 10, -4, 12);

        Wolf wolf = helper.spawn(EntityType.WOLF, 2, 1, 4);
        // Taming to the mock player and naming the wolf make it the kind of pet the canRun message
        // describes.
        wolf.tame(player);
        wolf.setCustomName(Component.literal("Rehearsal"));
        // Health is recorded before the event so the later check can show the stare did no damage.
        float health = wolf.getHealth();

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The Ledger entry carries the wolf's UUID, its entity type key, the name and its current
        // position, dated today.
        ledger.recordPet(wolf.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.WOLF),
                "Rehearsal", GlobalPos.of(level.dimension(), wolf.blockPosition()), DayClock.dayIndex());

        PetStareEvent event = new PetStareEvent();
        EventContext ctx = EventContext.of(player, true);
        check(problems, event.canRun(ctx), "a named tamed wolf nearby must make pet_stare runnable");
        check(problems, event.run(ctx), "pet_stare must deliver");
        check(problems, PetStareEvent.isStaring(wolf), "the wolf is not staring");

        Optional<PetStareEvent.Corner> corner = PetStareEvent.pendingCorner(player);
        check(problems, corner.isPresent(), "the corner must be stored for spike_mark");
        // A squared distance of at most 81 means the corner lies within 9 blocks of the wolf, in
        // the same dimension.
        corner.ifPresent(c -> check(problems, c.pos().dimension() == level.dimension()
                        && c.pos().pos().distSqr(wolf.blockPosition()) <= 81.0,
                "the corner must be near the pet"));
        // Returning early skips the 280-tick wait when the stare never started.
        if (!problems.isEmpty()) {
            done(helper, player, problems);
            return;
        }

        // Later the stare has ended, and the pet has not been hurt or changed.
        helper.runAfterDelay(280L, () -> {
            // By tick 280 the stare must be over, and the wolf must be alive, at no less health
            // and not left NoAI.
            check(problems, !PetStareEvent.isStaring(wolf), "the stare did not end");
            check(problems, wolf.isAlive() && wolf.getHealth() >= health && !wolf.isNoAi(),
                    "the pet was harmed or changed");

            // consumeCorner is called last so the corner stays available until spike_mark would
            // use it.
            PetStareEvent.consumeCorner(player);
            check(problems, PetStareEvent.pendingCorner(player).isEmpty(),
                    "consumeCorner must forget the corner");
            done(helper, player, problems);
        });
    }

    /** Only your own Understudy counts as a sighting for the dolly zoom. */
    @GameTest(template = EMPTY, batch = "sfo_sight_dolly_own", timeoutTicks = 40)
    public static void dollySightingOnlyOwnUnderstudy(GameTestHelper helper) {
        // Unlike the other tests, the body is wrapped in try/catch so any throw becomes a listed
        // problem and done still removes the player.
        ServerPlayer player = mockPlayer(helper, "sfo-dolly-own");
        List<String> problems = new ArrayList<>();
        try {
            // A repeatable UUID for a second player who is never placed in the world.
            UUID other = UUID.nameUUIDFromBytes("sfo-dolly-other".getBytes());

            // YOUR Understudy.
            UnderstudyEntity own = new UnderstudyEntity(ModEntities.UNDERSTUDY.get(), helper.getLevel());
            // The null third argument to setTarget is passed the same way for all four
            // Understudies.
            own.setTarget(player.getUUID(), player.getGameProfile().getName(), null);
            check(problems, DollyZoomEvent.ownSighting(own, player),
                    "your own Understudy must count as a sighting");

            // Someone ELSE's Understudy, on an Absence copy that is broadcast to you.
            UnderstudyEntity absence = new UnderstudyEntity(ModEntities.UNDERSTUDY.get(), helper.getLevel());
            // Targets the other player, hides itself from that target and adds the mock player as
            // a viewer, so it is broadcast to the mock player without being its sighting.
            absence.setTarget(other, "sfo-dolly-other", null);
            absence.setTargetSees(false);
            absence.addViewer(player.getUUID());
            // broadcastToPlayer must be true here, so the refusal shows ownSighting checks
            // ownership and not visibility.
            check(problems, absence.broadcastToPlayer(player) && !DollyZoomEvent.ownSighting(absence, player),
                    "an Absence copy of someone else must not count as your sighting");

            // Someone else's shared Understudy.
            UnderstudyEntity shared = new UnderstudyEntity(ModEntities.UNDERSTUDY.get(), helper.getLevel());
            // Made public instead of given a viewer, so it reaches the mock player by being
            // shared.
            shared.setTarget(other, "sfo-dolly-other", null);
            shared.setPublic(true);
            check(problems, shared.broadcastToPlayer(player) && !DollyZoomEvent.ownSighting(shared, player),
                    "someone else's shared or Holdover Understudy must not count as your sighting");

            // A Borrowed Face: YOUR face, shown to someone else with targetSees off.
            UnderstudyEntity borrowed = new UnderstudyEntity(ModEntities.UNDERSTUDY.get(), helper.getLevel());
            // Targets the mock player, like own, but with targetSees off and shown only to the
            // other player, so a matching target alone is not enough.
            borrowed.setTarget(player.getUUID(), player.getGameProfile().getName(), null);
            borrowed.setTargetSees(false);
            borrowed.addViewer(other);
            check(problems, !DollyZoomEvent.ownSighting(borrowed, player),
                    "a Borrowed Face (targetSees off) must not count as its face's sighting");

            // The four entities are built in code and discarded here on the normal path.
            for (UnderstudyEntity e : List.of(own, absence, shared, borrowed)) e.discard();
        } catch (Throwable t) {
            problems.add("threw " + t);
        }
        done(helper, player, problems);
    }

    /** The night terror puts the camera in the room's corner while the player sleeps, then ends. */
    @GameTest(template = EMPTY, batch = "sfo_sight_night_terror", timeoutTicks = 200)
    public static void nightTerrorLeavesTheBody(GameTestHelper helper) {
        // The room spans x and z from -1 to 5, with the player's standing cell at (2, 2) inside
        // it.
        ServerPlayer player = mockPlayer(helper, "sfo-night-terror");
        List<String> problems = new ArrayList<>();
        ServerLevel level = helper.getLevel();
        // An enclosed room so the farthest corner from the bed is there to anchor on.
        floor(helper, -1, 5, -1, 5);
        // Stone walls three high along x = -1 and along z = -1, each running -1 to 5, meet at the
        // room's inner corner (0, 0).
        for (int i = -1; i <= 5; i++) {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(new BlockPos(-1, y, i), Blocks.STONE);
                helper.setBlock(new BlockPos(i, y, -1), Blocks.STONE);
            }
        }

        // A real bed for the mock player to sleep in.
        BlockPos foot = new BlockPos(3, 1, 3);
        BlockPos head = foot.south();
        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH);
        helper.setBlock(foot, bed.setValue(BedBlock.PART, BedPart.FOOT));
        helper.setBlock(head, bed.setValue(BedBlock.PART, BedPart.HEAD));
        // The head position is converted to world coordinates, since startSleeping takes an
        // absolute position.
        player.startSleeping(helper.absolutePos(head));
        check(problems, player.isSleeping(), "the mock player must be asleep");

        // The camera anchor goes in the room's farthest corner.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        java.util.Optional<Vec3> anchor = NightTerrorEvent.anchor(player, ledger);
        check(problems, anchor.isPresent(), "the room's corner must give a camera anchor");
        anchor.ifPresent(a -> {
            // The anchor is at eye height; step down to the cell it stands in.
            BlockPos cell = BlockPos.containing(a.x, a.y - SightUtil.EYE, a.z);
            // Cell (0, 1, 0) sits against both walls, the corner farthest from the bed head at (3,
            // 1, 4).
            check(problems, cell.equals(helper.absolutePos(new BlockPos(0, 1, 0))),
                    "the anchor must be the farthest corner (got " + cell + ")");
        });

        NightTerrorEvent event = new NightTerrorEvent();
        EventContext ctx = EventContext.of(player, true);
        // Checked while the player is asleep, which the message names as what the forced run
        // needs.
        check(problems, event.canRun(ctx), "forced night_terror must be runnable while asleep");
        check(problems, event.run(ctx), "night_terror must deliver");

        // The out-of-body shield is up.
        check(problems, ShieldManager.has(player, ShieldReason.OUT_OF_BODY),
                "no OUT_OF_BODY shield");
        // And the night is remembered, so no dream follows tonight.
        check(problems, NightTerrorEvent.happenedTonight(player), "the night must be remembered (no dream tonight)");
        // On an early failure the player is woken before done so it leaves the bed and is then
        // removed.
        if (!problems.isEmpty()) {
            player.stopSleeping();
            done(helper, player, problems);
            return;
        }

        // 80 ticks is four seconds; by then the shield must be down again.
        helper.runAfterDelay(80L, () -> {
            // At tick 80, well inside the 200-tick timeout, the shield must be gone.
            check(problems, !ShieldManager.has(player, ShieldReason.OUT_OF_BODY),
                    "the OUT_OF_BODY shield never ended");
            // The player is woken before removal on the passing path too.
            player.stopSleeping();
            done(helper, player, problems);
        });
    }

    /**
     * Sets body and head yaw to the same value and levels the pitch, so the view direction matches
     * the yaw exactly for view-cone and line-of-sight checks.
     */
    private static void face(ServerPlayer player, float yaw) {
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(0);
    }

    /** A stone floor under the test room, with two blocks of air above it, so mobs have something to stand on. */
    private static void floor(GameTestHelper helper, int x0, int x1, int z0, int z1) {
        // Covers the inclusive rectangle x0 to x1 by z0 to z1; the first stillness call, for
        // example, fills 8 by 5 = 40 cells.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                BlockPos pos = new BlockPos(x, 0, z);
                // Only cells with an empty collision shape get stone, so solid blocks already at y
                // 0 are left as they are.
                if (helper.getBlockState(pos).getCollisionShape(helper.getLevel(),
                        helper.absolutePos(pos)).isEmpty()) {
                    helper.setBlock(pos, Blocks.STONE);
                }
                // The two cells above are always cleared, so a mob or player about two blocks tall
                // fits on each floor cell.
                helper.setBlock(pos.above(), Blocks.AIR);
                helper.setBlock(pos.above(2), Blocks.AIR);
            }
        }
    }

    /** Clears a line of air, three blocks high, along the z axis. */
    private static void clearColumnLine(GameTestHelper helper, int x, int z0, int z1) {
        // Min and max let the ends come in either order; the onlooker call clears z -28 to 2, 31
        // columns.
        for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
            }
        }
    }

    // ---- harness -------------------------------------------------------------------------

    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        // The cookie carries a game profile whose UUID comes from the name, so each test name
        // gives the same player identity every run.
        MinecraftServer server = helper.getLevel().getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation()) {
            // Both overrides return false, so the mock player is never treated as spectator or
            // creative.
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return false; }
        };
        // The Connection is wired to an in-memory Netty EmbeddedChannel and set up by NeoForge's
        // mock setup, so placeNewPlayer has a connection to use without a real client.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        // Placing the player in the server's player list is what done later undoes through
        // removePlayer.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // (2.5, 1.0, 2.5) is the centre of block (2, 1, 2) relative to the test, and the teleport
        // leaves yaw and pitch at zero.
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0f, 0f);
        return player;
    }

    /**
     * Removes the player only if the player list still holds its UUID, so a player already gone is
     * skipped.
     */
    private static void removePlayer(ServerPlayer player) {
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
     * A failed condition adds its message and the test carries on, so one run reports every failed
     * expectation.
     */
    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }

    /**
     * Every test that makes a mock player ends through here, so the player is removed before the
     * result is reported.
     */
    private static void done(GameTestHelper helper, ServerPlayer player, List<String> problems) {
        removePlayer(player);
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        // Every problem is logged, but the failure message holds at most the first five, after the
        // total count.
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
        helper.fail(problems.size() + " problem(s): "
                + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
    }
}
