package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.ServerPayloadHandlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * PRESENCE WATCH — the shared end-when-looked-at contract.
 *
 * Events queue a start cue and hand its id here; the watch pairs it with its END.
 *
 *   - The DEADLINE. Every tracked cue has a hard deadline (at least one second out). Past it the cue
 *     ends, unless it is still on screen, in which case it gets up to OVERSTAY_TICKS more.
 *   - The LOOK. Cues tracked with endOnLook end when the player looks at their head point and the
 *     line of sight is clear. This backstops the client's own perception report.
 *
 * The report listener drops a cue on LOOKED_AT, IGNORED or TOUCHED, so nothing the client already
 * resolved stays in the tracked set.
 */
public final class PresenceWatch {

    /** Half-angle of the view cone that counts as looking at a presence. */
    public static final double LOOK_HALF_ANGLE = 12.0;

    /** Maximum distance at which a look can end a presence. */
    public static final double LOOK_RANGE = 96.0;

    /** How long past its deadline a presence may stay while it is still on screen. */
    private static final long OVERSTAY_TICKS = 600L;

    /** Half-angle of the view cone that counts as "still on screen" for the overstay grace. */
    private static final double ON_SCREEN_HALF_ANGLE = 50.0;

    /**
     * Interval in server ticks handed to the scheduler for the backstop pass. Deadlines and looks
     * are only checked on these passes.
     */
    private static final int PERIOD = 4;

    private PresenceWatch() {}

    /** A tracked presence awaiting its look. The head Vec3 is a point, never an entity.
     *
     *  {@code endOnLook} decides whether a look ends the cue; cues tracked without it only end on
     *  their deadline, a report, or an explicit end. */
    private record Tracked(int cueId, String kind, ResourceKey<Level> dimension, Vec3 head, long deadline,
            boolean endOnLook) {}

    /** Per-player because the look test is per-player; one player's glance must never end another's cue. */
    private static final Map<UUID, List<Tracked>> TRACKED = new HashMap<>();

    // ==================================================================== bootstrap

    static void bootstrap() {
        // The deadline and look checks run from this task alone; nothing else ends a cue on time.
        ServerScheduler.every(PERIOD, "sight.presence_watch", PresenceWatch::tick);
        // The report side of the contract.
        ServerPayloadHandlers.addPerceptionListener((player, report, cue) -> {
            // Only these three outcomes mean the client resolved the cue. Any other outcome leaves
            // it tracked so the deadline still ends it.
            if (report.outcome() == PerceptionReportPayload.Outcome.LOOKED_AT
                    || report.outcome() == PerceptionReportPayload.Outcome.IGNORED
                    || report.outcome() == PerceptionReportPayload.Outcome.TOUCHED) {
                // Read the kind BEFORE forget() drops the entry.
                boolean audience = kindOf(player, report.cueId()).map("audience_rows"::equals).orElse(false);
                // No END is queued here because the client has already resolved this cue.
                forget(player, report.cueId());
                // Only LOOKED_AT spreads to the other rows. IGNORED or TOUCHED on an audience row
                // drops that one row.
                if (audience && report.outcome() == PerceptionReportPayload.Outcome.LOOKED_AT) {
                    // Looking at one audience row ends every look-ending audience row of this player.
                    List<Tracked> list = TRACKED.get(player.getUUID());
                    if (list != null) {
                        // Rows tracked without endOnLook stay and still wait for their deadline.
                        Iterator<Tracked> rest = list.iterator();
                        while (rest.hasNext()) {
                            Tracked t = rest.next();
                            if ("audience_rows".equals(t.kind()) && t.endOnLook()) {
                                CueSender.queue(player, Cue.end(t.cueId()));
                                rest.remove();
                            }
                        }
                        // Rule kept throughout: no player maps to an empty list, so tick() can
                        // return early on an empty map.
                        if (list.isEmpty()) TRACKED.remove(player.getUUID());
                    }
                }
            }
        });
    }

    // ==================================================================== tracking

    /**
     * Queue-aware tracking. The caller queues its start cue and hands back the id; this only ever pairs a
     * cue with its END.
     *
     * @param lifetimeTicks the hard deadline in ticks (at least 20).
     * @param endOnLook     true: a clear look at the head point ends the cue. false: only the deadline,
     *                      a report, or an explicit end does.
     */
    public static void track(ServerPlayer player, int cueId, String kind, Vec3 head,
                             int lifetimeTicks, boolean endOnLook) {
        // Absolute server tick, with lifetimes below 20 raised to 20. Example: at tick 1000 a
        // lifetime of 5 gives deadline 1020, and 300 gives 1300.
        long deadline = player.server.getTickCount() + Math.max(20, lifetimeTicks);
        // The dimension is captured now, and tick() drops the cue once the player is elsewhere.
        // Duplicate ids are not merged.
        TRACKED.computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
                .add(new Tracked(cueId, kind, player.level().dimension(), head, deadline, endOnLook));
    }

    /** Forget one cue WITHOUT ending it — for when the caller already ended it or the cue is gone. */
    public static void forget(ServerPlayer player, int cueId) {
        List<Tracked> list = TRACKED.get(player.getUUID());
        if (list != null) {
            // Removes every entry with this id, not only the first.
            list.removeIf(t -> t.cueId() == cueId);
            if (list.isEmpty()) TRACKED.remove(player.getUUID());
        }
    }

    /** End every tracked cue of a kind NOW (null = all of them). Returns how many were ended. */
    public static int endAll(ServerPlayer player, String kind) {
        // Unlike forget(), this queues an END for each cue it drops.
        List<Tracked> list = TRACKED.get(player.getUUID());
        if (list == null) return 0;
        int n = 0;
        Iterator<Tracked> it = list.iterator();
        while (it.hasNext()) {
            Tracked t = it.next();
            // A null kind matches every cue.
            if (kind != null && !kind.equals(t.kind())) continue;
            CueSender.queue(player, Cue.end(t.cueId()));
            it.remove();
            n++;
        }
        if (list.isEmpty()) TRACKED.remove(player.getUUID());
        return n;
    }

    /** How many cues of a kind are still tracked for this player (null = all). */
    public static int count(ServerPlayer player, String kind) {
        List<Tracked> list = TRACKED.get(player.getUUID());
        if (list == null) return 0;
        // canRun gates use this, so a cue counts until it is ended, forgotten or cleared.
        return kind == null ? list.size() : (int) list.stream().filter(t -> kind.equals(t.kind())).count();
    }

    /** The kind of one tracked cue, so the report listener can recognise the audience before forgetting it. */
    private static Optional<String> kindOf(ServerPlayer player, int cueId) {
        List<Tracked> list = TRACKED.get(player.getUUID());
        // With duplicate ids, only the first entry's kind is returned.
        return list == null ? Optional.empty()
                : list.stream().filter(t -> t.cueId() == cueId).map(Tracked::kind).findFirst();
    }

    /** The tracked head point of one cue. */
    public static Optional<Vec3> head(ServerPlayer player, int cueId) {
        List<Tracked> list = TRACKED.get(player.getUUID());
        return list == null ? Optional.empty()
                : list.stream().filter(t -> t.cueId() == cueId).map(Tracked::head).findFirst();
    }

    /** Drop everything a player had tracked (logout / dimension change). */
    static void clear(UUID uuid) {
        // Drops the entries without queuing any END.
        TRACKED.remove(uuid);
    }

    static void clearAll() {
        TRACKED.clear();
    }

    // ==================================================================== the backstop

    private static void tick(MinecraftServer server) {
        if (TRACKED.isEmpty()) return;
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, List<Tracked>>> players = TRACKED.entrySet().iterator();
        while (players.hasNext()) {
            Map.Entry<UUID, List<Tracked>> entry = players.next();
            // An offline player's whole list is dropped without queuing ENDs.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) { players.remove(); continue; }   // player gone

            boolean audienceSeen = false;   // one look at the audience ends every look-ending audience row

            Iterator<Tracked> it = entry.getValue().iterator();
            while (it.hasNext()) {
                Tracked t = it.next();
                // Cues from another dimension are dropped without an END.
                if (t.dimension() != player.level().dimension()) { it.remove(); continue; }

                // Example: deadline 1000. Off screen, the cue ends on the first pass at or after
                // 1000. Inside the 50° cone, it lasts at most until tick 1600.
                if (now >= t.deadline()) {
                    // Deadline passed: keep it while it is still on screen, but only up to
                    // OVERSTAY_TICKS past the deadline — that is a hard stop.
                    if (Sightlines.inViewCone(player, t.head(), ON_SCREEN_HALF_ANGLE)
                            && now < t.deadline() + OVERSTAY_TICKS) {
                        // An overstaying cue skips the look test, so only leaving the wide cone or
                        // the hard stop ends it.
                        continue;
                    }
                    CueSender.queue(player, Cue.end(t.cueId()));
                    it.remove();
                    continue;
                }

                // Looked-at → end (backup of the report). Cheap cone test and raycast budget first.
                if (t.endOnLook()
                        && Sightlines.inViewCone(player, t.head(), LOOK_HALF_ANGLE)
                        && Sightlines.raycastBudgetLeft(player.serverLevel()) > 0
                        && Sightlines.canSee(player, t.head(), LOOK_HALF_ANGLE, LOOK_RANGE)) {
                    // This is reached only after the cheap cone test passes and raycast budget
                    // remains. With no budget left, the cue waits for a later pass or its
                    // deadline.
                    CueSender.queue(player, Cue.end(t.cueId()));
                    it.remove();
                    // This is only recorded here. The other rows are swept after the loop so this
                    // iterator is not disturbed.
                    audienceSeen |= "audience_rows".equals(t.kind());
                }
            }

            // Ends the remaining look-ending audience rows even if they are out of view. Rows
            // without endOnLook are kept.
            if (audienceSeen) {
                Iterator<Tracked> rest = entry.getValue().iterator();
                while (rest.hasNext()) {
                    Tracked t = rest.next();
                    if ("audience_rows".equals(t.kind()) && t.endOnLook()) {
                        CueSender.queue(player, Cue.end(t.cueId()));
                        rest.remove();
                    }
                }
            }

            // Keeps the no-empty-list rule.
            if (entry.getValue().isEmpty()) players.remove();
        }
    }
}
