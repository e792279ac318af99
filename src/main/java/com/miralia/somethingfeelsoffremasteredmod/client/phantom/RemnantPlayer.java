package com.miralia.somethingfeelsoffremasteredmod.client.phantom;

import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.entity.RemnantEntity;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.TrackPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The residual player.
 *
 * <p>A recorded route is replayed by a remnant of the local player: it walks the route, collapses,
 * lies still, fades and walks it again. After {@link #REPLAYS} replays it fades out for good, unless
 * the track is a gallery loop. Whether the viewer looked at it is reported back to the server.
 *
 * <h2>Track ordering</h2>
 *
 * The start {@link Cue} and the {@link TrackPayload} arrive as separate packets, in either order.
 * A track that arrives first is stashed; a start that arrives first is parked for a bounded wait.
 */
public final class RemnantPlayer {

    /** Ticks spent on each route vertex. */
    public static final int TICKS_PER_POINT = 2;

    /** Replays before the remnant fades out, unless it loops. */
    public static final int REPLAYS = 3;

    /** Ticks the fade out takes. */
    public static final int FADE_OUT_TICKS = 20;

    /** Ticks the fade in and the fade between replays take. */
    public static final int FADE_IN_TICKS = 8;

    /** Ticks spent lying still before getting up. */
    public static final int LIE_TICKS = 30;

    /** How long a start cue waits for its track before the cue is dropped. */
    private static final int PENDING_TICKS = 40;

    /** Bounded stash of tracks whose start cue has not arrived. */
    private static final int MAX_TRACKS = 32;

    /**
     * Keyed by phantomId and matched against cue.target(). Insertion order makes the first key the
     * oldest to evict.
     */
    private static final Map<Integer, TrackPayload> TRACKS = new LinkedHashMap<>();
    private static final Map<Integer, PendingStart> PENDING = new LinkedHashMap<>();

    private RemnantPlayer() {}

    /** Stores a route; plays immediately when its start cue is already waiting. */
    static void onTrack(TrackPayload payload) {
        // An empty route is dropped before it can start a waiting cue; that cue stays parked until
        // tickPending drops it.
        if (payload.points().isEmpty()) {
            return;
        }
        PendingStart waiting = PENDING.remove(payload.phantomId());
        if (waiting != null) {
            begin(waiting.cue(), payload);
            return;
        }
        // A second track for the same id replaces the first but keeps the first one's place in the
        // eviction order.
        TRACKS.put(payload.phantomId(), payload);
        // A 33rd stashed track evicts the earliest one.
        while (TRACKS.size() > MAX_TRACKS) {
            Iterator<Integer> it = TRACKS.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /** Cue handler: starts a remnant when its track is present, otherwise parks briefly. */
    static void start(Cue cue) {
        // Without a level or player the cue is dropped, not parked; a stashed track for it stays.
        if (!PhantomManager.ready()) {
            return;
        }
        TrackPayload track = TRACKS.remove(cue.target());
        if (track == null) {
            ClientLevel level = Minecraft.getInstance().level;
            // A second start for the same target replaces the one already parked.
            PENDING.put(cue.target(), new PendingStart(cue, level == null ? 0 : level.getGameTime()));
            return;
        }
        begin(cue, track);
    }

    private static void begin(Cue cue, TrackPayload track) {
        // Checked again here: a start parked for its track may find the world gone.
        if (!PhantomManager.ready()) {
            return;
        }
        // Keyed by cue.id(), while tracks and parked starts are matched by cue.target().
        PhantomManager.add(new Replay(cue.id(), track));
    }

    /** Drops parked starts that waited too long for their track. */
    static void tickPending(ClientLevel level) {
        if (PENDING.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        // A start waits up to 40 game ticks. Game time running backwards, as in a new level, also
        // drops it.
        PENDING.values().removeIf(p -> now - p.receivedTick() > PENDING_TICKS || now < p.receivedTick());
    }

    /** Clears parked tracks and starts from a previous world. */
    static void reset() {
        TRACKS.clear();
        PENDING.clear();
    }

    /** A parked start cue and the game tick it arrived. */
    private record PendingStart(Cue cue, long receivedTick) {}

    /**
     * The stages of one replay.
     *
     * <pre>
     * walk -&gt; lie -&gt; fade between -&gt; walk ... -&gt; fade out
     * </pre>
     */
    private enum Stage {
        WALK,
        LIE,
        FADE_BETWEEN,
        FADE_OUT
    }

    /**
     * The entity replaying one recording, driven tick by tick.
     */
    static final class Replay implements Phantom {

        private final int cueId;
        private final boolean loop;
        private final Vec3 origin;
        private final List<TrackPayload.TrackPoint> points;
        private final int walkTicks;

        private RemnantEntity entity;
        private Stage stage = Stage.WALK;
        private int stageTicks;
        private int replays;
        private long shownMillis;
        /** Whether the viewer has already been reported as looking at the remnant. */
        private boolean reportedLookedAt;

        Replay(int cueId, TrackPayload track) {
            this.cueId = cueId;
            this.loop = track.kind() == TrackPayload.Kind.GALLERY_LOOP;
            this.origin = track.origin();
            this.points = track.points();
            // Walk time for the route: 11 points give 10 steps × 2 = 20 ticks, and a single point
            // still gets 1 tick.
            this.walkTicks = Math.max(1, (points.size() - 1) * TICKS_PER_POINT);
        }

        @Override
        public int cueId() {
            return cueId;
        }

        @Override
        public boolean tick(ClientLevel level, LocalPlayer player) {
            if (entity == null) {
                // The entity is created on the first tick, not at construction, so a phantom
                // queued in INCOMING has no entity yet.
                if (!spawn(level)) {
                    return false;
                }
            } else if (entity.isRemoved()) {
                // The entity was removed from outside; the replay ends with it.
                return false;
            }
            // Replays that do not loop end once the player is far away.
            if (!loop && player.position().distanceToSqr(entity.position()) > 160.0 * 160.0) {
                return false;
            }

            watch(level, player);

            // Incremented before the switch, so the first tick of any stage sees 1.
            stageTicks++;
            switch (stage) {
                case WALK -> {
                    // Fades in over the start of every walk: tick 1 gives 0.25, and tick 7 reaches
                    // full.
                    float fadeIn = Math.min(1.0F, (stageTicks + 1) / (float) FADE_IN_TICKS);
                    entity.setFade(fadeIn);
                    pose(stageTicks, false);
                    if (stageTicks >= walkTicks) {
                        entity.setTrackSpeed(0.0F);
                        entity.collapse();
                        next(Stage.LIE);
                    }
                }
                case LIE -> {
                    if (stageTicks >= LIE_TICKS) {
                        replays++;
                        // Counts finished walks. Without a loop, the third lie leads to fade out;
                        // a looping replay cycles until it is ended or removed.
                        next(!loop && replays >= REPLAYS ? Stage.FADE_OUT : Stage.FADE_BETWEEN);
                    }
                }
                case FADE_BETWEEN -> {
                    entity.setFade(1.0F - stageTicks / (float) FADE_IN_TICKS);
                    if (stageTicks >= FADE_IN_TICKS) {
                        entity.standUp();
                        // Snapped so the jump back to the first point is not interpolated.
                        pose(0, true);
                        entity.setFade(0.0F);
                        next(Stage.WALK);
                    }
                }
                case FADE_OUT -> {
                    entity.setFade(1.0F - stageTicks / (float) FADE_OUT_TICKS);
                    if (stageTicks >= FADE_OUT_TICKS) {
                        // Faded out without ever being looked at: ignored.
                        if (!reportedLookedAt) {
                            // A looping replay never reaches FADE_OUT, so it never reports
                            // IGNORED.
                            PhantomManager.report(cueId, PerceptionReportPayload.Outcome.IGNORED, 0);
                        }
                        return false;
                    }
                }
            }
            return true;
        }

        private void next(Stage nextStage) {
            stage = nextStage;
            stageTicks = 0;
        }

        private boolean spawn(ClientLevel level) {
            RemnantEntity created = ModEntities.REMNANT.get().create(level);
            if (created == null) {
                return false;
            }
            created.setViewerName(PhantomManager.viewerName());
            created.setFade(0.0F);
            // Assigned before pose(), which writes to the entity.
            entity = created;
            pose(0, true);
            if (!PhantomManager.spawn(level, created)) {
                // The entity never reached the level, so the replay holds no handle to it.
                entity = null;
                return false;
            }
            // Reaction time counts from the moment the entity is in the level.
            shownMillis = Util.getMillis();
            return true;
        }

        /** Places the remnant at a recorded point, optionally snapping instead of interpolating. */
        private void pose(int tick, boolean snap) {
            int last = points.size() - 1;
            // Route position measured in points: tick 5 gives t = 2.5, halfway from point 2 to
            // point 3. Past the end it stays on the last point.
            float t = Mth.clamp(tick / (float) TICKS_PER_POINT, 0.0F, last);
            int i = Math.min(last, Mth.floor(t));
            // On the last point i equals j, and the track speed below becomes 0.
            int j = Math.min(last, i + 1);
            float frac = t - i;

            TrackPayload.TrackPoint a = points.get(i);
            TrackPayload.TrackPoint b = points.get(j);
            Vec3 pa = origin.add(a.offset());
            Vec3 pb = origin.add(b.offset());
            Vec3 at = pa.lerp(pb, frac);
            // rotLerp takes the short way round: 350° to 10° passes through 0°.
            float yaw = Mth.rotLerp(frac, a.yawDegrees(), b.yawDegrees());
            float pitch = Mth.lerp(frac, a.pitchDegrees(), b.pitchDegrees());

            if (snap) {
                // moveTo also sets the previous position, so the renderer does not slide the
                // entity over from where it was.
                entity.moveTo(at.x, at.y, at.z, yaw, pitch);
            } else {
                entity.setPos(at.x, at.y, at.z);
                entity.setYRot(yaw);
                entity.setXRot(Mth.clamp(pitch, -90.0F, 90.0F));
            }

            // Horizontal speed per tick across this step.
            double dx = pb.x - pa.x;
            double dz = pb.z - pa.z;
            // A 0.6 block step spread over 2 ticks gives a speed of 0.3.
            entity.setTrackSpeed(i == j ? 0.0F : (float) (Math.sqrt(dx * dx + dz * dz) / TICKS_PER_POINT));
        }

        /** Reports the first time the viewer looks at the remnant while it is mostly visible. */
        private void watch(ClientLevel level, LocalPlayer player) {
            // Reported at most once, and only while fade is 0.5 or more.
            if (reportedLookedAt || entity.fade() < 0.5F) {
                return;
            }
            // Eye height while walking; near the ground once the remnant has collapsed.
            Vec3 head = entity.position().add(0.0, stage == Stage.WALK ? 1.62 : 0.4, 0.0);
            if (PhantomVisibility.lookedAt(level, head, player)) {
                reportedLookedAt = true;
                PhantomManager.report(cueId, PerceptionReportPayload.Outcome.LOOKED_AT, Util.getMillis() - shownMillis);
            }
        }

        @Override
        public void discard(ClientLevel level) {
            // despawn ignores a null entity, so discarding before spawn, or twice, does nothing.
            PhantomManager.despawn(level, entity);
            entity = null;
        }
    }

}
