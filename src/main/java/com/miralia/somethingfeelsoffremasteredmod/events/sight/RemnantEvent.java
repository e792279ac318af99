package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.TrackPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * REMNANT — where a player ended, something goes again: the server stores only a replay track (Ledger);
 * the CLIENT replays the actor from it (TrackPayload).
 *
 * The event picks the nearest recorded ending in the player's dimension that lies between MIN_RANGE and
 * RANGE, has a long enough track, and was not shown today. No qualifying site = no event.
 *
 * The elected edition plays a hurt sound at the site first and starts the replay HURT_LEAD_TICKS later;
 * callers may skip that lead.
 */
public final class RemnantEvent extends HorrorEvent {

    /**
     * Also the PresenceWatch kind, so count() and the tracked cue both key on it.
     */
    public static final String ID = "remnant";

    /** The farthest a site may be from the player. */
    public static final double RANGE = 24.0;
    /**
     * Compared squared with RANGE: 16 to 576 blocks², with both bounds inclusive.
     */
    public static final double MIN_RANGE = 4.0;   // a site closer than this does not qualify

    /** Site raycasts per run — only the nearest few candidates are tested for line of sight. */
    private static final int MAX_SITE_RAYCASTS = 4;

    /** How long the replay presence is tracked. */
    public static final int REPLAY_TICKS = 240;
    /**
     * Ticks from the hurt sound to the replay start. REPLAY_TICKS counts from the start, not from
     * the sound.
     */
    public static final int HURT_LEAD_TICKS = 24;

    /** Tracks shorter than this are not replayed. */
    private static final int MIN_POINTS = 6;

    /** Prefix of the per-site one-shot keys that ration showings to once a day. */
    private static final String SITE_PREFIX = "sight.remnant.";
    /**
     * Shared by every player on the server and kept positive.
     */
    private static int nextPhantomId = 1;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SIGHT; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 0; }           // the per-site key IS its rationing
    @Override public float tensionDelta() { return 8f; }
    @Override public float archetypeAffinity(ArchetypeModel.Blend blend) { return blend.affinity(0.5f, Archetype.WANDERER); }

    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        // site() runs the full gate but casts no ray. canRun can pass while run() still finds no
        // clear line.
        return player.isAlive() && !player.isSleeping()
                && !ModDimensions.isWings(player.level())
                && PresenceWatch.count(player, ID) <= 0        // one remnant at a time
                && site(ctx).isPresent();                      // no qualifying site, no event
    }

    @Override
    public boolean run(EventContext ctx) {
        // Take the nearest candidate the player has a clear line to, testing at most
        // MAX_SITE_RAYCASTS of them.
        ServerPlayer player = ctx.player();
        PlayerDirectorState director = ctx.director();
        Vec3 eye = player.getEyePosition();
        Optional<Ledger.Ending> site = Optional.empty();
        int raycasts = 0;
        for (Ledger.Ending ending : sites(ctx)) {
            // Counts candidates tested, nearest first. A visible fifth-nearest site is never
            // tried.
            if (raycasts++ >= MAX_SITE_RAYCASTS) break;
            // One block above the bottom centre of the ending's block.
            Vec3 chest = Vec3.atBottomCenterOf(ending.pos().pos()).add(0, 1, 0);
            if (Sightlines.clearLine(ctx.level(), eye, chest, player)) { site = Optional.of(ending); break; }
        }
        // Nothing is remembered, so the same sites stay eligible today.
        if (site.isEmpty()) return false;
        // Drop keys of sites no longer in the ledger, then mark this site as shown today.
        forgetStaleSites(director, ctx.ledger());
        // sites() compares for equality with today's index, so the site qualifies again on a later
        // day.
        SightUtil.remember(director, siteKey(site.get()), DayClock.dayIndex());
        return replay(player, site.get(), true);
    }

    // ==================================================================== the gate

    /** The nearest qualifying site, if any. */
    static Optional<Ledger.Ending> site(EventContext ctx) {
        List<Ledger.Ending> sites = sites(ctx);
        // Nearest, because sites() returns the list sorted.
        return sites.isEmpty() ? Optional.empty() : Optional.of(sites.get(0));
    }

    /** Every qualifying site, nearest first: same dimension, long enough track, within range, and not
     *  already shown today (unless the event is forced). */
    static List<Ledger.Ending> sites(EventContext ctx) {
        ServerPlayer player = ctx.player();
        PlayerDirectorState director = ctx.director();
        long today = DayClock.dayIndex();
        Vec3 at = player.position();
        List<Ledger.Ending> found = new ArrayList<>();
        for (Ledger.Ending ending : ctx.ledger().endings()) {
            if (ending.pos().dimension() != player.level().dimension()) continue;
            // Same MIN_POINTS as replay(), so a listed site never fails replay on length.
            if (ending.track().size() < MIN_POINTS) continue;
            double d2 = Vec3.atBottomCenterOf(ending.pos().pos()).distanceToSqr(at);
            if (d2 > RANGE * RANGE || d2 < MIN_RANGE * MIN_RANGE) continue;
            // A forced run ignores today's key.
            if (!ctx.forced() && SightUtil.remembered(director, siteKey(ending))
                    .map(d -> d == today).orElse(false)) continue;  // already shown today
            found.add(ending);
        }
        // Nearest first; run() relies on this order for its raycast limit.
        found.sort(Comparator.comparingDouble(e -> Vec3.atBottomCenterOf(e.pos().pos()).distanceToSqr(at)));
        return found;
    }

    /** Remove remembered site keys whose ending is no longer in the ledger. */
    private static void forgetStaleSites(PlayerDirectorState director, Ledger ledger) {
        Set<String> live = new HashSet<>();
        for (Ledger.Ending ending : ledger.endings()) live.add(siteKey(ending));
        // Only keys under SITE_PREFIX are touched. A key stays while it starts with the key of
        // some ending still in the ledger.
        director.oneShots().removeIf(key -> key.startsWith(SITE_PREFIX)
                && live.stream().noneMatch(key::startsWith));
    }

    /** The remember() key prefix of one Ending, hashed from its dimension and position. */
    static String siteKey(Ledger.Ending ending) {
        BlockPos pos = ending.pos().pos();
        // Dimension and block position are mixed into one hex hash. The trailing "." ends the
        // prefix before any suffix added by remember().
        return SITE_PREFIX
                + Integer.toHexString(ending.pos().dimension().location().hashCode() * 31 + pos.hashCode()) + ".";
    }

    // ==================================================================== the replay

    /**
     * Replay one recorded ending at its site. Returns false when the track is too short to replay.
     * With {@code hurtFirst} the hurt sound plays at the site and the replay starts HURT_LEAD_TICKS later.
     */
    public static boolean replay(ServerPlayer player, Ledger.Ending site, boolean hurtFirst) {
        // The replay is drawn relative to the recorded origin, while the sound and tracked head
        // use the block's bottom centre.
        return replay(player, new Vec3(site.originX(), site.originY(), site.originZ()),
                site.track(), Vec3.atBottomCenterOf(site.pos().pos()), hurtFirst);
    }

    public static boolean replay(ServerPlayer player, Vec3 origin,
                                 List<Ledger.TrackPoint> track, Vec3 site, boolean hurtFirst) {
        // Direct callers of this overload get the same length gate as sites().
        if (track.size() < MIN_POINTS) return false;
        List<TrackPayload.TrackPoint> points = new ArrayList<>(track.size());
        for (Ledger.TrackPoint p : track) {
            points.add(TrackPayload.TrackPoint.of(p.dx(), p.dy(), p.dz(), p.yaw(), p.pitch(), p.flags()));
        }
        // Fresh positive phantom id per replay; wraps back to 1 on overflow.
        int phantomId = nextPhantomId++;
        // After Integer.MAX_VALUE the counter turns negative and is reset to 1, so every id handed
        // out is positive.
        if (nextPhantomId <= 0) nextPhantomId = 1;

        TrackPayload payload = new TrackPayload(phantomId, TrackPayload.Kind.REMNANT, origin, points);
        // Captured so the delayed start can tell whether the player changed dimension during the
        // lead.
        ResourceKey<Level> dimension = player.level().dimension();
        // Capture the current cue source so the delayed start still queues under it.
        String source = CueSender.source();

        if (!hurtFirst) {
            start(player, payload, site, source);
            return true;
        }
        // Played one block above the site's base at volume 0.55.
        CueSender.queue(player, Cue.sound(ModSounds.HONEST_HURT.value(),
                site.add(0, 1, 0), 0.55f, 1f, SoundSource.PLAYERS));
        ServerScheduler.later(HURT_LEAD_TICKS, () -> {
            // Nothing is tracked until start() runs, so a skipped start leaves no presence. The
            // site stays remembered for today.
            if (player.isRemoved() || player.level().dimension() != dimension) return;
            start(player, payload, site, source);
        });
        return true;
    }

    private static void start(ServerPlayer player, TrackPayload payload, Vec3 site, String source) {
        // Use the captured source for this scope and restore the previous one afterwards.
        String previous = CueSender.source();
        CueSender.setSource(source);
        try {
            // Track data first, then the cue that refers to it.
            PayloadSender.send(player, payload);
            int cueId = CueSender.queue(player,
                    Cue.remnant(payload.phantomId(), payload.origin()));
            // endOnLook=false: the remnant is not ended by looking at it.
            PresenceWatch.track(player, cueId, ID, site.add(0, SightUtil.EYE, 0), REPLAY_TICKS, false);
        } finally {
            // This runs in finally so an exception cannot leave the captured source in place. An
            // empty previous source is restored as null.
            CueSender.setSource(previous.isEmpty() ? null : previous);
        }
    }
}
