/*
 * Picks up to six remembered places for a player from the hearth snapshots and the ledger, and
 * each day queues a build job that places a lit ghost light at the first place not yet recorded.
 * The job looks for a standable floor near the place that nobody can see, then records the light
 * in the finale session as placed and unvisited. recordFailure either closes a floorless site for
 * good or defers its kind until a later day. checkArrival marks a reached light visited, adds a
 * page built from the place's kind and argument, and later puts the light out. The DEFERRED map is
 * static and only reset by clearDeferred.
 */
package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightBlock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BuildJob;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Last Looks: up to six remembered places from the player's ledger, each
 * marked with a ghost light placed by a BuildJob. Walking up to a light adds
 * its finale page and the light goes out shortly after.
 */
public final class LastLooks {
    private LastLooks() {}

    /** Distance within which the player counts as having reached a light. */
    public static final double ARRIVE_RADIUS = 4.0;
    /**
     * The page key is this prefix plus the kind, for example "miralia.finale.page.last_look.bed".
     */
    public static final String PAGE_PREFIX = "miralia.finale.page.last_look.";
    /**
     * Stored session entries keep the kind as "kind|arg", and pending finds an existing entry by
     * the "kind|" prefix.
     */
    public static final String KIND_SHELTER = "shelter";
    public static final String KIND_BED = "bed";
    public static final String KIND_PET = "pet";
    public static final String KIND_SIGN = "sign";
    public static final String KIND_DEATH = "death";
    public static final String KIND_HAUNT = "haunt";
    /**
     * Failure reasons from queue read "no floor near x, y, z", so recordFailure matches this text
     * by prefix.
     */
    public static final String FAIL_NO_FLOOR = "no floor";

    /** Day on which each (player, kind) was last deferred after a failed placement. */
    private static final Map<UUID, Map<String, Long>> DEFERRED = new HashMap<>();

    /**
     * arg becomes the page argument: a 1-based day number, a pet name, the first non-blank sign
     * line, or empty.
     */
    record Place(String kind, GlobalPos pos, String arg) {}

    /**
     * Candidates are added in a fixed order: shelter, bed, pet, sign, death, haunt. add drops
     * later places that are too close to earlier ones, and tick queues the first pending place, so
     * this order sets priority.
     */
    static List<Place> places(ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        List<Place> out = new ArrayList<>();
        // Offsets the hearth origin by half the hearth size on each axis, using integer division,
        // which puts the point near the hearth's middle; a snapshot day of 0 reads as day 1.
        HearthSnapshots.get(player.getServer(), player.getUUID()).snapshot("hearth_first")
                .ifPresent(s -> add(out, new Place(KIND_SHELTER,
                        GlobalPos.of(s.dimension(), s.origin().offset(
                                HearthSnapshots.HEARTH_SIZE.getX() / 2, HearthSnapshots.HEARTH_SIZE.getY() / 2,
                                HearthSnapshots.HEARTH_SIZE.getZ() / 2)),
                        Long.toString(s.day() + 1))));
        ledger.firsts().firstBed().ifPresent(b -> add(out, new Place(KIND_BED, b.pos(), Long.toString(b.day() + 1))));
        ledger.firsts().firstName().ifPresent(n -> add(out, new Place(KIND_PET, n.pos(), n.name())));
        ledger.firsts().firstSign().ifPresent(s -> add(out, new Place(KIND_SIGN, s.pos(), s.lines().stream()
                .filter(l -> !l.isBlank()).findFirst().orElse(""))));
        ledger.firsts().firstDeath().ifPresent(d -> add(out, new Place(KIND_DEATH, d.pos(), Long.toString(d.day() + 1))));
        topHauntSpot(ledger).ifPresent(h -> add(out, new Place(KIND_HAUNT, h, "")));
        return out;
    }

    /**
     * A place is dropped if an earlier place in the same dimension is under 8 blocks away (distSqr
     * < 64, so 7 blocks gives 49 and is dropped, while exactly 8 is kept); after six entries every
     * further place is ignored.
     */
    private static void add(List<Place> out, Place place) {
        for (Place p : out) { // at least 8 blocks apart within the same dimension
            if (p.pos().dimension() == place.pos().dimension()
                    && p.pos().pos().distSqr(place.pos().pos()) < 64) return;
        }
        if (out.size() < 6) out.add(place);
    }

    /** First of the top marks that lies in the top haunt's dimension and region. */
    private static Optional<GlobalPos> topHauntSpot(Ledger ledger) {
        Optional<Ledger.Haunt> top = ledger.routine().topHaunt();
        if (top.isEmpty()) return Optional.empty();
        Ledger.Haunt haunt = top.get();
        // Returns empty when there is no top haunt or when none of the 128 top marks share its
        // dimension and region.
        return ledger.routine().topMarks(128).stream()
                .filter(m -> m.pos().dimension() == haunt.dimension()
                        && Ledger.regionKey(m.pos().pos()) == haunt.region())
                .findFirst()
                .map(Ledger.Mark::pos);
    }

    /** Queues at most one pending site per day, skipping unloaded levels and the wings dimension. */
    public static void tick(ServerPlayer player, FinaleSavedData.Session session) {
        // lastLooksDay is set before the job runs, so later ticks that day return here;
        // recordFailure resets it to -1 to allow a retry.
        long day = DayClock.dayIndex();
        if (session.lastLooksDay() == day) return; // one attempt per day
        List<Place> places = places(player);
        for (Place place : places) {
            if (!pending(session, player.getUUID(), place.kind(), day)) continue;
            ServerLevel level = player.getServer().getLevel(place.pos().dimension());
            // An unloaded level or the wings dimension skips only that place and does not use up
            // the day's attempt.
            if (level == null || ModDimensions.isWings(level)) continue;
            session.setLastLooksDay(day);
            FinaleSavedData.get(player.getServer()).setDirty();
            queue(level, player.getUUID(), place);
            return; // one site per attempt
        }
    }

    /** Whether a kind has not been recorded yet and is not deferred for the given day. */
    public static boolean pending(FinaleSavedData.Session session, UUID owner, String kind, long day) {
        // Any stored entry for the kind counts, whether it was placed or closed as floorless.
        if (session.lastLooks().stream().anyMatch(l -> l.kind().startsWith(kind + "|"))) return false;
        Long deferred = DEFERRED.getOrDefault(owner, Map.of()).get(kind);
        // A kind deferred on day 5 is pending again on day 6.
        return deferred == null || deferred < day;
    }

    public static void recordFailure(FinaleSavedData.Session session, UUID owner, String kind,
                                     String arg, GlobalPos pos, String reason, long day) {
        // A floorless site is recorded as placed=false and visited=true, which makes pending false
        // for that kind from then on.
        if (reason.startsWith(FAIL_NO_FLOOR)) {
            // No floor could hold the light: record the site as tried
            // (placed=false, visited=true) so it stops retrying.
            session.putLastLook(new FinaleSavedData.LastLook(pos, kind + "|" + arg, false, true));
        } else {
            // Any other failure, such as "observed", blocks the kind only for the rest of this
            // day.
            DEFERRED.computeIfAbsent(owner, k -> new HashMap<>()).put(kind, day);
        }
        session.setLastLooksDay(-1); // allow another attempt without waiting for the next day
    }

    public static void clearDeferred() { DEFERRED.clear(); }

    private static void queue(ServerLevel level, UUID owner, Place place) {
        BlockPos target = place.pos().pos();
        // The job name combines owner and kind, giving one name per player and site.
        String name = "finale.last_looks:" + owner + ":" + place.kind();
        // The chunk footprint covers the target inflated by 3 blocks, matching the radius 3 passed
        // to findStandable.
        List<ChunkPos> footprint = BuildJob.chunksOf(new AABB(target).inflate(3.0));
        ServerScheduler.queue(new BuildJob(name, level.dimension(), footprint, BlockEditBudget.Channel.FINALE_PROPS) {
            private BlockPos spot;
            @Override protected void onReady(ServerLevel l) {
                BlockPos column = target;
                // A non-standable target snaps to the heightmap surface only within 6 blocks
                // vertically: with a target at y 64, a surface at 68 is used, but a surface at 80
                // leaves y 64.
                if (!FinaleStage.standable(l, column)) {
                    int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getX(), target.getZ());
                    if (Math.abs(y - target.getY()) <= 6) column = new BlockPos(target.getX(), y, target.getZ());
                }
                // spot is kept on the job instance so that place uses the floor chosen here.
                spot = FinaleStage.findStandable(l, column, 3).orElse(null);
                if (spot == null) fail(FAIL_NO_FLOOR + " near " + target.toShortString());
                else if (!Sightlines.isUnobserved(l, Vec3.atCenterOf(spot))) fail("observed");
            }
            @Override protected boolean place(ServerLevel l) {
                BlockState light = ModBlocks.GHOST_LIGHT.get().defaultBlockState()
                        .setValue(GhostLightBlock.LIT, true);
                // The session records the spot actually used, not the ledger position, so
                // checkArrival measures distance to the real light.
                if (!PropTracker.placeBuilt(l, spot, light, owner, BlockEditBudget.Channel.FINALE_PROPS)) return false;
                FinaleSavedData data = FinaleSavedData.get(l.getServer());
                data.sessionFor(owner).putLastLook(new FinaleSavedData.LastLook(
                        GlobalPos.of(l.dimension(), spot), place.kind() + "|" + place.arg(), true, false));
                data.setDirty();
                CueSender.witnessReal(l, spot);
                return true;
            }
            @Override protected void onFailed(ServerLevel l, String reason) {
                FinaleSavedData data = FinaleSavedData.get(l.getServer());
                // The failure is recorded against the original ledger position and the current
                // day.
                recordFailure(data.sessionFor(owner), owner, place.kind(), place.arg(), place.pos(),
                        reason, DayClock.dayIndex());
                data.setDirty();
                MiraLia.LOGGER.debug("[SFO] Last Looks {} not placed: {}", place.kind(), reason);
            }
        });
    }

    /** Reaching a placed, unvisited light marks it visited, adds its page and puts the light out shortly after. */
    public static void checkArrival(ServerPlayer player, FinaleSavedData.Session session) {
        // The loop runs over a copy because its body calls putLastLook on the same session.
        for (FinaleSavedData.LastLook look : List.copyOf(session.lastLooks())) {
            if (!look.placed() || look.visited()) continue;
            if (look.pos().dimension() != player.level().dimension()) continue;
            BlockPos light = look.pos().pos();
            // The player must be within 4 blocks of the light's block centre, compared as squared
            // distances against 16.
            if (player.position().distanceToSqr(Vec3.atCenterOf(light)) > ARRIVE_RADIUS * ARRIVE_RADIUS) continue;
            session.putLastLook(new FinaleSavedData.LastLook(look.pos(), look.kind(), true, true));
            FinaleSavedData.get(player.getServer()).setDirty();
            // A split limit of 2 keeps any "|" inside the argument: "sign|a|b" gives kind "sign"
            // and arg "a|b".
            String[] parts = look.kind().split("\\|", 2);
            String kind = parts[0];
            String arg = parts.length > 1 ? parts[1] : "";
            CueSender.queue(player, Cue.sound(ModSounds.GHOST_LIGHT_HUM.value(), Vec3.atCenterOf(light),
                    1.6f, 1.05f, SoundSource.BLOCKS));
            FinalePages.add(player, PAGE_PREFIX + kind, arg);
            ServerLevel level = (ServerLevel) player.level();
            // The light goes out after a delay of 70. Nothing happens if its chunk is unloaded by
            // then or if setLit reports no change.
            ServerScheduler.later(70, () -> {
                if (level.isLoaded(light) && GhostLightBlock.setLit(level, light, false)) {
                    for (ServerPlayer viewer : level.players()) {
                        // 1024 is 32 squared, so only players within 32 blocks hear the light die.
                        if (viewer.position().distanceToSqr(Vec3.atCenterOf(light)) <= 1024) {
                            CueSender.queue(viewer, Cue.sound(ModSounds.GHOST_LIGHT_DIE.value(),
                                    Vec3.atCenterOf(light), 1.0f, 1.0f, SoundSource.BLOCKS));
                        }
                    }
                }
            });
            // At most one arrival is handled per call, and other reached lights wait for the next
            // call.
            return;
        }
    }
}
