/*
 * Adds a "phantom" node to the root with one player-taking literal per KINDS entry plus "clear",
 * and a separate "illusion clear" node. show resets the CueSender source and then dispatches on
 * the kind to a helper. Each helper first looks for somewhere to show the sight: an onlooker spot,
 * the nearest ledger ending or the player's own track, a pet, audience seats, or a sleep anchor.
 * If nothing is found it replies with a failure and fires nothing; otherwise it calls the event
 * and reports what was placed. Every phantom reply key starts with KEY.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.DeathTrackBuffer;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.AudienceRowsEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.DollyZoomEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.NightTerrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.OnlookerEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.OnlookerPlacement;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.PresenceWatch;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.RemnantEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.SightUtil;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.StandInEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /sfo phantom <kind> <player>} and {@code /sfo illusion clear <player>}.
 *
 * <p>The phantom kinds fire the sight events directly, so each can be shown without waiting for
 * the scheduler. {@code clear} ends tracked presences and any active stand-in; {@code illusion clear}
 * reverts the player's illusions through {@link IllusionManager#revertAll}.
 */
public final class PhantomCommand {

    /** Kinds accepted by {@code /sfo phantom}. */
    public static final String[] KINDS = {
            "onlooker", "onlooker_tall", "follower", "remnant", "stand_in", "audience", "out_of_body",
    };

    /**
     * Prefix for every phantom reply key, so "shown" becomes "phantom_show.shown"; illusion clear
     * uses its own unprefixed key.
     */
    private static final String KEY = "phantom_show.";

    private PhantomCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root, CommandBuildContext ctx) {
        LiteralArgumentBuilder<CommandSourceStack> phantom = SfoCommand.sub("phantom");
        for (String kind : KINDS) {
            phantom.then(SfoCommand.withPlayer(Commands.literal(kind),
                    (c, p) -> show(c.getSource(), p, kind)));
        }
        phantom.then(SfoCommand.withPlayer(Commands.literal("clear"),
                (c, p) -> clear(c.getSource(), p)));
        root.then(phantom);

        root.then(SfoCommand.sub("illusion")
                .then(SfoCommand.withPlayer(Commands.literal("clear"),
                        (c, p) -> clearIllusions(c.getSource(), p))));
    }

    private static int show(CommandSourceStack src, ServerPlayer player, String kind) {
        // The source is cleared before dispatch, so it runs for every kind, including kinds that
        // then fail to find a spot.
        CueSender.setSource(null);
        // Only KINDS entries are registered, so the default branch is reached only if a KINDS
        // entry has no case here.
        return switch (kind) {
            case "onlooker"      -> onlooker(src, player);
            case "onlooker_tall" -> onlookerTall(src, player);
            case "follower"      -> {
                // No placement to find; the dolly zoom is played directly.
                DollyZoomEvent.play(player, DollyZoomEvent.strength(
                        DescentManager.phase(player.server).id()));
                // The outcome of play is not checked, so this kind always reports success once
                // play returns.
                yield SfoCommand.ok(src, KEY + "shown", kind, SfoCommand.name(player));
            }
            case "remnant"       -> remnant(src, player);
            case "stand_in"      -> standIn(src, player);
            case "audience"      -> audience(src, player);
            case "out_of_body"   -> outOfBody(src, player);
            default              -> SfoCommand.fail(src, KEY + "unknown", kind);
        };
    }

    private static int onlooker(CommandSourceStack src, ServerPlayer player) {
        // The same context supplies both the placement search and ctx.phase(), so the phase read
        // here decides the reversal passed to show.
        EventContext ctx = EventContext.of(player, true);
        Optional<OnlookerPlacement.Spot> pick = OnlookerPlacement.find(ctx);
        if (pick.isEmpty()) return SfoCommand.fail(src, KEY + "no_spot", "onlooker", SfoCommand.name(player));
        OnlookerEvent.show(player, pick.get(), OnlookerEvent.reversal(ctx.phase()),
                OnlookerEvent.LIFETIME_SECONDS);
        return placed(src, player, "onlooker", pick.get());
    }

    private static int onlookerTall(CommandSourceStack src, ServerPlayer player) {
        // A one-element array lets the callee change the raycast count in place, starting from
        // MAX_RAYCASTS; the value left in it is not read afterwards.
        int[] budget = { OnlookerPlacement.MAX_RAYCASTS };
        // Unlike the plain onlooker, this search uses the NEUTRAL blend with no extra option, the
        // numbers 16.0 and 32.0, and MIN_VIEW_ANGLE.
        Optional<OnlookerPlacement.Spot> pick = OnlookerPlacement.byArchetype(
                player, ArchetypeModel.Blend.NEUTRAL, player.getRandom(), Optional.empty(),
                16.0, 32.0, OnlookerPlacement.MIN_VIEW_ANGLE, budget);
        if (pick.isEmpty()) return SfoCommand.fail(src, KEY + "no_spot", "onlooker_tall", SfoCommand.name(player));

        // Queue the tall figure facing the player and track it through PresenceWatch.
        Vec3 feet = pick.get().feet();
        // The yaw is taken from the figure's feet toward the player, so the queued figure faces
        // them.
        float yaw = SightUtil.yawToward(feet, player.position());
        int id = CueSender.queue(player, Cue.onlooker(feet, yaw, OnlookerForm.TALL,
                Cue.OnlookerPose.IDLE, false, 45));
        // The id returned by queue ties the tracked presence to this cue, and the tracked point
        // sits 2.4 above the feet; clear's PresenceWatch.endAll can end it later.
        PresenceWatch.track(player, id, "onlooker_tall", feet.add(0, 2.4, 0), 960, true);
        return placed(src, player, "onlooker_tall", pick.get());
    }

    private static int placed(CommandSourceStack src, ServerPlayer player, String kind,
                              OnlookerPlacement.Spot pick) {
        // Reply arguments are the kind, the player, the spot kind lower-cased with Locale.ROOT so
        // the default locale cannot change it, and the straight-line distance from the spot's feet
        // to the player, passed through f1.
        return SfoCommand.ok(src, KEY + "placed", kind, SfoCommand.name(player),
                pick.kind().name().toLowerCase(java.util.Locale.ROOT),
                SfoCommand.f1(pick.feet().distanceTo(player.position())));
    }

    /**
     * Endings in other dimensions, and endings whose track has fewer than 6 points, are skipped.
     * Squared distances are compared and the square root is taken only for the reply: an ending 3
     * blocks away on x and 4 on z gives d = 25 and reports sqrt(25) = 5.0.
     */
    private static int remnant(CommandSourceStack src, ServerPlayer player) {
        // Prefer the nearest recorded ending in this dimension with a usable track.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Ledger.Ending nearest = null;
        double best = Double.MAX_VALUE;
        for (Ledger.Ending e : ledger.endings()) {
            if (e.pos().dimension() != player.level().dimension()) continue;
            if (e.track().size() < 6) continue;
            double d = Vec3.atBottomCenterOf(e.pos().pos()).distanceToSqr(player.position());
            if (d < best) { best = d; nearest = e; }
        }
        // Only the single nearest ending is tried; if replay rejects it, no other ending is
        // attempted and the player's own track is used instead.
        if (nearest != null && RemnantEvent.replay(player, nearest, true)) {
            return SfoCommand.ok(src, KEY + "remnant", SfoCommand.name(player),
                    SfoCommand.f1(Math.sqrt(best)));
        }
        // Otherwise replay the player's own recent track.
        DeathTrackBuffer.Snapshot last = DeathTrackBuffer.snapshot(player);
        // The snapshot origin is passed both as the start point and as the later origin argument,
        // with the final flag false, unlike the ledger replay above.
        Vec3 origin = new Vec3(last.originX(), last.originY(), last.originZ());
        if (RemnantEvent.replay(player, origin, last.points(), origin, false)) {
            return SfoCommand.ok(src, KEY + "remnant_self", SfoCommand.name(player));
        }
        // Reached only when the ledger offered no usable ending, or its replay failed, and the
        // player's own track replay also failed.
        return SfoCommand.fail(src, KEY + "no_track", SfoCommand.name(player));
    }

    private static int standIn(CommandSourceStack src, ServerPlayer player) {
        Optional<Mob> pet = StandInEvent.findPet(EventContext.of(player, true));
        if (pet.isEmpty()) return SfoCommand.fail(src, KEY + "no_pet", SfoCommand.name(player));
        StandInEvent.swap(player, pet.get());
        // The reply names the pet by its display name as a plain string, followed by the player.
        return SfoCommand.ok(src, KEY + "stand_in", pet.get().getName().getString(),
                SfoCommand.name(player));
    }

    private static int audience(CommandSourceStack src, ServerPlayer player) {
        List<Vec3> seats = AudienceRowsEvent.seats(player, player.getRandom());
        if (seats.isEmpty()) return SfoCommand.fail(src, KEY + "no_spot", "audience", SfoCommand.name(player));
        // Here the reversal comes from the server-wide DescentManager phase, not from an
        // EventContext as in onlooker.
        AudienceRowsEvent.show(player, seats, OnlookerEvent.reversal(
                DescentManager.phase(player.server)));
        // The reply reports how many seats were filled, which is at least one because an empty
        // list returned earlier.
        return SfoCommand.ok(src, KEY + "audience", seats.size(), SfoCommand.name(player));
    }

    private static int outOfBody(CommandSourceStack src, ServerPlayer player) {
        // Sleep is checked before the anchor search, so an awake player never triggers the ledger
        // lookup.
        if (!player.isSleeping()) {
            return SfoCommand.fail(src, KEY + "not_sleeping", SfoCommand.name(player));
        }
        Optional<Vec3> spot = NightTerrorEvent.anchor(
                player, player.getData(ModAttachments.LEDGER));
        if (spot.isEmpty()) {
            return SfoCommand.fail(src, KEY + "no_spot", "out_of_body", SfoCommand.name(player));
        }
        NightTerrorEvent.leaveBody(player, spot.get());
        return SfoCommand.ok(src, KEY + "shown", "out_of_body", SfoCommand.name(player));
    }

    // ---- management --------------------------------------------------------------------------

    private static int clear(CommandSourceStack src, ServerPlayer player) {
        int n = PresenceWatch.endAll(player, null);
        if (StandInEvent.end(player)) n++;
        return SfoCommand.ok(src, KEY + "cleared", n, SfoCommand.name(player));
    }

    private static int clearIllusions(CommandSourceStack src, ServerPlayer player) {
        // The count revertAll returns is passed straight into the reply.
        int reverted = IllusionManager.revertAll(player);
        return SfoCommand.ok(src, "illusion.cleared", reverted, SfoCommand.name(player));
    }
}
