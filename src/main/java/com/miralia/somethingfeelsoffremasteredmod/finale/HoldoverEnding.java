package com.miralia.somethingfeelsoffremasteredmod.finale;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The Holdover ending, or the Encore when the server is configured for it.
 *  A player who ends in the Holdover stays behind as a resident: a {@code PERFECT} understudy
 *  wearing their name and skin that walks the Performance Route by day and sleeps in its bed at
 *  night. Its body only exists while a player is near its bed; its tab entry is a fake
 *  player-info packet sent by {@link HoldoverTabEntries}. */
public final class HoldoverEnding {
    /** The resident spawns when a player is within this of its bed (the active bubble). */
    public static final double RESIDENT_ACTIVE_RADIUS = 96.0;
    /** The resident's stops along the Performance Route: ticks of pause per stop. */
    public static final int ROUTE_WAIT_TICKS = 20 * 20;
    /** Minimum ticks between a resident's waves. */
    public static final int WAVE_COOLDOWN_TICKS = 600;

    private HoldoverEnding() {}

    /** Ends the finale for {@code player} in the Encore or the Holdover. */
    public static FinaleSavedData.Outcome finish(ServerPlayer player, FinaleSavedData.Session session,
            @Nullable BlockPos bed) {
        MinecraftServer server = player.server;
        FinaleSavedData data = FinaleSavedData.get(server);

        if (com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig.finaleServerEnding()
                == com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig.ServerEnding.ENCORE
                && !session.forcedHoldover()) {
            // If startEncore returns false, the Encore is skipped and the player falls through to
            // the Holdover below.
            if (com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager
                    .startEncore(server)) {
                session.setOutcome(FinaleSavedData.Outcome.ENCORE);
                session.setStep(FinaleStep.HOLDOVER, server.overworld().getGameTime());
                data.setDirty();
                com.miralia.somethingfeelsoffremasteredmod.MiraLia.LOGGER
                        .info("[SFO] {}'s finale ended in the Encore: a new descent begins",
                                player.getGameProfile().getName());
                // The outcome, step and log are written before the data is reset for the new
                // descent.
                data.resetForNewDescent();
                return FinaleSavedData.Outcome.ENCORE;
            }
        }

        // The player joins the holdover residents with their current skin.
        String[] skin = HoldoverTabEntries.skinOf(player);
        com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager.data(server)
                .addResident(new com.miralia.somethingfeelsoffremasteredmod.core.descent
                        .DescentSavedData.Resident(player.getUUID(),
                                player.getGameProfile().getName(), skin[0], skin[1]));

        ServerLevel level = (ServerLevel) player.level();
        if (bed != null) {
            // The resident sleeps in a second bed beside the chosen one; a prop bed is placed
            // when there is none.
            BlockPos residentBed = FinaleStage.secondBed(level, bed, bed).orElseGet(() ->
                    FinaleStage.placePropBed(level, bed,
                                    FinaleStage.bedBlock(player.getData(
                                            com.miralia.somethingfeelsoffremasteredmod.registry
                                                    .ModAttachments.LEDGER)), player.getUUID(), 6)
                            .map(foot -> FinaleStage.bedHead(level, foot)).orElse(null));
            // residentBed stays null when neither a second bed nor a prop bed could be placed.
            // Home then falls back to the route's last stop.
            session.setResidentBed(residentBed == null ? null
                    : net.minecraft.core.GlobalPos.of(level.dimension(), residentBed));
            // Mark the chosen bed permanently.
            FinaleStage.placePermanentMark(level, bed, player.getUUID());
        }
        // The Performance Route's stops, always ending back at the bed (or where the player stood).
        java.util.List<net.minecraft.core.GlobalPos> route = new java.util.ArrayList<>();
        // Without a bed, the player's current block stands in as both the route anchor and the
        // resident's home.
        BlockPos anchor = bed != null ? bed : player.blockPosition();
        for (PerformanceRoute.Stop stop : PerformanceRoute.plan(player, level, anchor)) {
            route.add(net.minecraft.core.GlobalPos.of(level.dimension(), stop.pos()));
        }
        // The anchor is always appended, so the route is never empty after finish. tickResidents
        // relies on this when it falls back to the last stop as home.
        route.add(net.minecraft.core.GlobalPos.of(level.dimension(), anchor));
        session.setResidentRoute(route);
        // A forced holdover always gets the never_read page. Otherwise the page follows the trial
        // result, and every result other than OFF_BOOK gets the on_book page.
        String page = session.forcedHoldover()
                ? "miralia.finale.page.never_read"
                : session.trialResult() == FinaleSavedData.TrialResult.OFF_BOOK
                        ? "miralia.finale.page.holdover_off_book"
                        : "miralia.finale.page.holdover_on_book";
        FinalePages.add(player, page);

        session.setOutcome(FinaleSavedData.Outcome.HOLDOVER);
        session.setStep(FinaleStep.HOLDOVER, server.overworld().getGameTime());
        data.setDirty();
        com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager
                .enterHoldover(server);
        HoldoverTabEntries.broadcast(server);
        com.miralia.somethingfeelsoffremasteredmod.MiraLia.LOGGER
                .info("[SFO] {}'s finale ended in the Holdover", player.getGameProfile().getName());
        return FinaleSavedData.Outcome.HOLDOVER;
    }

    // ---- The residents' live bodies, ticked once a second ----

    /** A spawned resident body plus its route cursor, sleep and wave state. */
    private static final class Resident {
        final com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity entity;
        int routeIndex;
        long waitUntil;
        boolean lying;
        long lastWave;
        int watched;
        Resident(com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity e) {
            this.entity = e;
        }
    }

    /**
     * Live bodies exist only in memory, keyed by the owner's UUID. The manifest and the sessions
     * hold everything that survives a restart.
     */
    private static final java.util.Map<java.util.UUID, Resident> LIVE = new java.util.HashMap<>();

    static void bootstrap() {
        com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler
                .every(20, "finale.residents", HoldoverEnding::tickResidents);
    }

    /** Removes a resident's body, its manifest entry and its tab entry. */
    public static void removeResident(MinecraftServer server, java.util.UUID owner) {
        // The body, the manifest entry and every tab entry are removed. This also works when no
        // body is live.
        Resident live = LIVE.remove(owner);
        if (live != null)
            com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager
                    .discard(live.entity);
        com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager
                .data(server).removeResident(owner);
        HoldoverTabEntries.removeEverywhere(server, owner);
    }

    /** Discards every live resident body. */
    public static void discardAll() {
        for (Resident r : LIVE.values())
            com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager
                    .discard(r.entity);
        LIVE.clear();
    }

    private static void tickResidents(MinecraftServer server) {
        com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData descent =
                com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager
                        .data(server);
        java.util.List<com.miralia.somethingfeelsoffremasteredmod.core.descent
                .DescentSavedData.Resident> residents = descent.holdoverResidents();
        // Nothing to spawn or clean up.
        if (residents.isEmpty() && LIVE.isEmpty()) return;
        FinaleSavedData data = FinaleSavedData.get(server);
        java.util.List<java.util.UUID> keep = new java.util.ArrayList<>();
        for (var resident : residents) {
            keep.add(resident.uuid());
            java.util.Optional<FinaleSavedData.Session> session = data.session(resident.uuid());
            // Home is the resident's own bed, else the last stop of its route.
            java.util.Optional<net.minecraft.core.GlobalPos> home = session
                    .flatMap(FinaleSavedData.Session::residentBed)
                    .or(() -> session.flatMap(s -> s.residentRoute().isEmpty()
                            ? java.util.Optional.empty()
                            : java.util.Optional.of(s.residentRoute().get(s.residentRoute().size() - 1))));
            if (home.isEmpty()) continue;
            try {
                // home is only present when session is, so get() always has a value here.
                tickResident(server, resident, session.get(), home.get());
            } catch (RuntimeException e) {
                com.miralia.somethingfeelsoffremasteredmod.MiraLia
                        .LOGGER.error("[SFO] Holdover resident {} failed", resident.name(), e);
            }
        }
        // Discard bodies whose resident left the manifest or that were removed.
        LIVE.entrySet().removeIf(entry -> {
            // A body is kept only while its owner is still in the manifest and the entity has not
            // been removed. Otherwise the entry is dropped, and the next tick spawns a fresh body
            // if a player is near.
            if (keep.contains(entry.getKey()) && !entry.getValue().entity.isRemoved()) return false;
            com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager
                    .discard(entry.getValue().entity);
            return true;
        });
    }

    private static void tickResident(MinecraftServer server,
            com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData.Resident
                    resident,
            FinaleSavedData.Session session,
            net.minecraft.core.GlobalPos home) {
        net.minecraft.server.level.ServerLevel level = server.getLevel(home.dimension());
        if (level == null) return;
        BlockPos bed = home.pos();
        // The body exists only while a non-spectator is within the active radius of the loaded bed.
        boolean watched = level.players().stream()
                .anyMatch(p -> !p.isSpectator()
                        && p.position().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(bed)) <= RESIDENT_ACTIVE_RADIUS * RESIDENT_ACTIVE_RADIUS);
        Resident live = LIVE.get(resident.uuid());
        if (watched && level.isLoaded(bed)) {
            if (live == null || live.entity.isRemoved()) {
                // Spawn only where nobody is looking.
                net.minecraft.world.phys.Vec3 at = FinaleStage.standUpPosition(level, bed);
                // Spawning is checked one block above the stand-up spot. If anyone can see that
                // point, the spawn is retried on the next once-a-second tick.
                if (!com.miralia.somethingfeelsoffremasteredmod.core.director
                        .Sightlines.isUnobserved(level, at.add(0, 1.0, 0))) return;
                Optional<com.miralia.somethingfeelsoffremasteredmod.understudy
                        .UnderstudyEntity> spawned = spawnResident(level, resident, at);
                if (spawned.isEmpty()) return;
                live = new Resident(spawned.get());
                LIVE.put(resident.uuid(), live);
            }
            var e = live.entity;
            // Route waits and wave cooldowns use the server tick count, not level game time.
            // lastWave starts at 0, so the first wave needs a tick count above 600.
            long now = server.getTickCount();
            if (com.miralia.somethingfeelsoffremasteredmod.core.descent
                    .DayClock.isNight()) {
                // At night the resident walks to its bed and lies down.
                if (!live.lying) {
                    BlockPos head = FinaleStage.bedHead(level, bed);
                    // Within 2.5 blocks of the bed head the resident stops walking and lies down.
                    if (e.position().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(head)) > 2.5 * 2.5) {
                        e.getNavigation().moveTo(head.getX() + 0.5, head.getY(), head.getZ() + 0.5, 0.8);
                    } else {
                        e.getNavigation().stop();
                        if (!com.miralia.somethingfeelsoffremasteredmod.understudy
                                .UnderstudyManager.lieInBed(e, head)) {
                            // Fallback pose when the manager cannot put it in the bed.
                            e.teleportTo(head.getX() + 0.5, head.getY() + 0.5625, head.getZ() + 0.5);
                            e.triggerAction("lie_down");
                            // With AI off it stays put. Morning turns AI back on.
                            e.setNoAi(true);
                        }
                        live.lying = true;
                    }
                }
                // At night the route and waving are skipped entirely.
                return;
            }
            if (live.lying) {
                live.lying = false;
                com.miralia.somethingfeelsoffremasteredmod.understudy
                        .UnderstudyManager.getUp(e);
                e.setNoAi(false);
                // Stand up beside the bed.
                net.minecraft.world.phys.Vec3 up = FinaleStage.standUpPosition(level, bed);
                e.teleportTo(up.x, up.y, up.z);
            }
            // ---- The Performance Route: walk to each stop, then pause there. ----
            java.util.List<net.minecraft.core.GlobalPos> route = session.residentRoute();
            if (!route.isEmpty() && now >= live.waitUntil) {
                // The modulo loops the route. After the final stop at the bed, the next one is the
                // first stop again.
                net.minecraft.core.GlobalPos stop = route.get(live.routeIndex % route.size());
                if (stop.dimension() == level.dimension()) {
                    BlockPos target = stop.pos();
                    // A squared distance below 4 means within 2 blocks of the stop's bottom
                    // centre. The stop is then counted and a 400-tick (20 s) pause starts.
                    if (e.position().distanceToSqr(net.minecraft.world.phys.Vec3.atBottomCenterOf(target)) < 4) {
                        e.getNavigation().stop();
                        live.routeIndex++;
                        live.waitUntil = now + ROUTE_WAIT_TICKS;
                    } else if (e.getNavigation().isDone()) {
                        e.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 0.7);
                    }
                } else {
                    // Stops in another dimension are skipped rather than walked to.
                    live.routeIndex++;
                }
            }
            // ---- Wave at a player who has looked at it for two checks in a row ----
            boolean looked = level.players().stream().anyMatch(p ->
                    p.distanceToSqr(e) <= 16 * 16
                            && com.miralia.somethingfeelsoffremasteredmod.core.director
                            .Sightlines.canSee(p, e.getEyePosition())
                            && com.miralia.somethingfeelsoffremasteredmod.core.director
                            .Sightlines.inViewCone(p, e.getEyePosition(), 12));
            // The counter rises once per check while someone within 16 blocks sees it in a 12-wide
            // view cone. Two consecutive checks is about two seconds of looking. Any miss resets
            // it.
            live.watched = looked ? live.watched + 1 : 0;
            // 600 ticks is 30 seconds between waves.
            if (live.watched >= 2 && now - live.lastWave > WAVE_COOLDOWN_TICKS) {
                live.lastWave = now;
                e.getNavigation().stop();
                // The wave faces the nearest player within 16 blocks, who may not be the one who
                // looked. With nobody in range a null target is passed.
                net.minecraft.world.entity.player.Player watcher = level.getNearestPlayer(e, 16);
                net.minecraft.world.phys.Vec3 watcherEye = watcher == null ? null : watcher.getEyePosition();
                com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager
                        .wave(e, watcherEye);
            }
        } else if (live != null) {
            com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager
                    .discard(live.entity);
            LIVE.remove(resident.uuid());
        }
    }

    private static Optional<com.miralia.somethingfeelsoffremasteredmod
            .understudy.UnderstudyEntity> spawnResident(ServerLevel level,
            com.miralia.somethingfeelsoffremasteredmod.core.descent
                    .DescentSavedData.Resident resident,
            net.minecraft.world.phys.Vec3 at) {
        // Prefer the manager's resident spawn.
        try {
            java.util.Optional<com.miralia.somethingfeelsoffremasteredmod
                    .understudy.UnderstudyEntity> managed =
                    com.miralia.somethingfeelsoffremasteredmod.understudy
                            .UnderstudyManager.spawnResident(level, resident.uuid(), resident.name(),
                            resident.skinValue(), resident.skinSignature(), at, 0f);
            if (managed.isPresent()) {
                // Both spawn paths tag the body sfo_finale_actor.
                managed.get().addTag("sfo_finale_actor");
                return managed;
            }
        } catch (RuntimeException e) {
            com.miralia.somethingfeelsoffremasteredmod.MiraLia
                    .LOGGER.warn("[SFO] resident spawn through the manager failed", e);
        }
        // Fallback: spawn and configure the entity directly.
        var entity = com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities.UNDERSTUDY
                .get().create(level);
        // An empty result makes tickResident give up for this tick and try again a second later.
        if (entity == null) return java.util.Optional.empty();
        entity.moveTo(at.x, at.y, at.z, 0f, 0f);
        entity.setTarget(resident.uuid(), resident.name(), null);
        entity.setStage(com.miralia.somethingfeelsoffremasteredmod.understudy
                .UnderstudyStage.PERFECT);
        entity.setShadow(true);
        entity.setMode(com.miralia.somethingfeelsoffremasteredmod.understudy
                .UnderstudyMode.RESIDE);
        entity.setPublic(true);
        entity.addTag("sfo_finale_actor");
        // addFreshEntity returning false also yields empty, so the spawn is retried.
        return level.addFreshEntity(entity)
                ? java.util.Optional.of(entity) : java.util.Optional.empty();
    }
}
