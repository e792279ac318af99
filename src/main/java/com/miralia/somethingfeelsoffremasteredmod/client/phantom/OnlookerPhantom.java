package com.miralia.somethingfeelsoffremasteredmod.client.phantom;

import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A figure standing in the world that is gone the moment you look at it.
 *
 * <p>It ends when you look straight at it, when you look away long enough (reversal
 * figures), or when it overstays; each ending reports its outcome to the server.
 */
final class OnlookerPhantom implements Phantom {

    /** How long a figure stands when the cue gives no lifetime. */
    static final int DEFAULT_LIFETIME_TICKS = 20 * 45;

    /** How long a figure waits for a moment out of view before appearing anyway. */
    static final int WAIT_TICKS = 20 * 3;

    /** Ticks out of sight after which a reversal figure moves closer. */
    static final int REVERSAL_AWAY_TICKS = 40;

    /** Reappearances allowed before a reversal is treated as having been walked away from. */
    static final double REVERSAL_STEP = 0.25;

    /** Beyond this distance from the viewer the figure is dropped. */
    static final double MAX_DISTANCE = 160.0;

    /** Reappearances allowed before a reversal is treated as having been walked away from. */
    static final int REVERSAL_MAX = 3;

    /** The seated group made most recently; seated cues of the same game tick share it. */
    private static Group lastSeatedGroup;

    private final int cueId;
    private final OnlookerForm form;
    private final Cue.OnlookerPose pose;
    private final boolean reversal;
    private final int lifetimeTicks;
    private final Group group;

    /** Where it stands. */
    private Vec3 feet;
    private float yaw;
    private OnlookerEntity entity;
    /** Ticks this phantom has been running. */
    private int age;
    /** Ticks spent waiting to appear. */
    private int waited;
    /** When the figure appeared; report latency is measured from here. */
    private long shownMillis;
    /** Whether a look has already been reported, so it is not reported as ignored on top. */
    private boolean reportedLookedAt;
    /** Whether the viewer has seen it since it last appeared; a figure must be seen before it can be walked away from. */
    private boolean seen;
    /** Ticks since the viewer last had it in view, reversal only. */
    private int awayTicks;
    /** Reappearances so far, reversal only. */
    private int reappearances;
    /** Whether the next time it is in view it should play the step pose. */
    private boolean pendingStepBack;
    /** Set while it is despawned, between one spot and the next. */
    private boolean relocating;
    /** Ticks spent looking for a spot out of the viewer's sight. */
    private int relocateWait;

    /**
     * Seated figures created on the same game tick. Once one of them is looked at, the
     * rest vanish too.
     */
    static final class Group {

        final long tick;
        /** Whether someone in this group has already been looked at. */
        boolean vanished;

        Group(long tick) {
            this.tick = tick;
        }
    }

    private OnlookerPhantom(Cue cue, Group group) {
        this.cueId = cue.id();
        this.form = cue.onlookerForm();
        this.pose = cue.onlookerPose();
        this.reversal = cue.onlookerReversal();
        int lifetime = cue.onlookerLifetimeSeconds();
        // Seconds become ticks at 20 per second, so 10 gives 200. Zero or less gives
        // DEFAULT_LIFETIME_TICKS, which is 900.
        this.lifetimeTicks = lifetime > 0 ? lifetime * 20 : DEFAULT_LIFETIME_TICKS;
        this.feet = cue.pos();
        this.yaw = cue.yaw();
        this.group = group;
    }

    /** Adopt a cue that carries an onlooker, or report it ignored. */
    static void fromCue(Cue cue) {
        if (!PhantomManager.ready() || !PhantomManager.usable(cue, MAX_DISTANCE)) {
            PhantomManager.report(cue.id(), PerceptionReportPayload.Outcome.IGNORED, 0L);
            return;
        }
        Group group = null;
        if (cue.onlookerPose() == Cue.OnlookerPose.SEATED) {
            long now = Minecraft.getInstance().level.getGameTime();
            // Seated cues are grouped by game time. All seated cues arriving on the same tick
            // share one Group, and the first one on a new tick starts another. Other poses get no
            // group.
            if (lastSeatedGroup == null || lastSeatedGroup.tick != now) {
                lastSeatedGroup = new Group(now);
            }
            group = lastSeatedGroup;
        }
        PhantomManager.add(new OnlookerPhantom(cue, group));
    }

    @Override
    public int cueId() {
        return cueId;
    }

    /** How far above the feet the eyes are, by form and pose. */
    private double eyeHeight() {
        if (form == OnlookerForm.TALL) {
            return pose == Cue.OnlookerPose.SEATED ? 1.60 : 2.45;
        }
        return pose == Cue.OnlookerPose.SEATED ? 1.12 : 1.62;
    }

    private Vec3 head() {
        return feet.add(0.0, eyeHeight(), 0.0);
    }

    @Override
    public boolean tick(ClientLevel level, LocalPlayer player) {
        age++;
        // Compared squared to avoid a square root: 160 blocks is 25600.
        if (player.position().distanceToSqr(feet) > MAX_DISTANCE * MAX_DISTANCE) {
            // Too far away to matter.
            PhantomManager.report(cueId, PerceptionReportPayload.Outcome.IGNORED, 0L);
            return false;
        }
        // Another figure of the same seated group was looked at; this one goes with it.
        if (group != null && group.vanished) {
            // Ends without a report, since only the figure actually looked at reports.
            return false;
        }
        if (relocating) {
            return tickRelocating(level, player);
        }
        if (entity == null) {
            return tickWaiting(level, player);
        }
        if (entity.isRemoved()) {
            // Removed by something else; not the viewer's doing and not worth a report.
            return false;
        }
        return reversal ? tickReversal(level, player) : tickNormal(level, player);
    }

    // --- entrance ----------------------------------------------------------------

    private boolean tickWaiting(ClientLevel level, LocalPlayer player) {
        // It appears only with its head more than 35 degrees off the view direction. Within that
        // cone it never appears, even once the wait is over.
        boolean outsideCone = PhantomVisibility.angleTo(head()) > PhantomVisibility.APPEAR_OUTSIDE_DEGREES;
        boolean deadline = ++waited >= WAIT_TICKS;
        if (outsideCone && (deadline || !PhantomVisibility.inView(level, head(), player))) {
            show(level);
            // A failed spawn ends the phantom without any report.
            return entity != null;
        }
        if (deadline) {
            // The moment to appear never came. Nobody saw anything.
            PhantomManager.report(cueId, PerceptionReportPayload.Outcome.IGNORED, 0L);
            return false;
        }
        return true;
    }

    private void show(ClientLevel level) {
        OnlookerEntity created = ModEntities.ONLOOKER.get().create(level);
        if (created == null) {
            return;
        }
        created.setForm(form);
        created.setViewerName(PhantomManager.viewerName());
        // Placed before spawning so it enters the level at its spot and facing.
        place(created, feet, yaw);
        if (!PhantomManager.spawn(level, created)) {
            return;
        }
        entity = created;
        // The base for every later report's latency.
        shownMillis = Util.getMillis();
        switch (pose) {
            case LEAN -> created.triggerPose("lean");
            case SEATED -> created.triggerPose("seated");
            default -> {
            }
        }
    }

    private static void place(OnlookerEntity target, Vec3 at, float facing) {
        target.moveTo(at.x, at.y, at.z, facing, 0.0F);
        target.setYHeadRot(facing);
    }

    // --- normal: vanishes the moment it is looked at -----------------------------

    private boolean tickNormal(ClientLevel level, LocalPlayer player) {
        if (PhantomVisibility.lookedAt(level, head(), player)) {
            PhantomManager.report(cueId, PerceptionReportPayload.Outcome.LOOKED_AT, Util.getMillis() - shownMillis);
            if (group != null) {
                group.vanished = true;
            }
            return false;
        }
        // A figure still in view past its lifetime keeps standing until it is out of view.
        return !expiredUnseen(level, player);
    }

    /**
     * Whether the lifetime is over with the figure out of view; reports it ignored unless
     * a look was already reported.
     */
    private boolean expiredUnseen(ClientLevel level, LocalPlayer player) {
        // age counts from the phantom's start, so waiting ticks use up the lifetime too.
        if (age >= lifetimeTicks && !PhantomVisibility.inView(level, head(), player)) {
            if (!reportedLookedAt) {
                PhantomManager.report(cueId, PerceptionReportPayload.Outcome.IGNORED, 0L);
            }
            return true;
        }
        return false;
    }

    // --- reversal: the figure you can walk away from ------------------------------

    private boolean tickReversal(ClientLevel level, LocalPlayer player) {
        boolean inView = PhantomVisibility.inView(level, head(), player);
        // The look is tested before visibility, so a look on the same tick it comes into view is
        // still reported.
        if (!reportedLookedAt && PhantomVisibility.lookedAt(level, head(), player)) {
            // Reported once at the first look; it keeps standing regardless.
            reportedLookedAt = true;
            PhantomManager.report(cueId, PerceptionReportPayload.Outcome.LOOKED_AT, Util.getMillis() - shownMillis);
        }
        if (inView) {
            seen = true;
            awayTicks = 0;
            if (pendingStepBack) {
                pendingStepBack = false;
                // It moved closer while unseen; play the step now it is seen again.
                entity.triggerPose("step_back");
            }
            return true;
        }
        if (!seen) {
            // Not seen since it appeared: it only ends on its lifetime.
            return !expiredUnseen(level, player);
        }
        // 40 ticks, two seconds, out of view after being seen count as being walked away from.
        if (++awayTicks < REVERSAL_AWAY_TICKS) {
            return true;
        }
        // With REVERSAL_MAX 3, the first three walk-aways move it closer and the fourth ends it.
        if (reappearances >= REVERSAL_MAX) {
            // Walked away from too many times.
            PhantomManager.report(cueId, PerceptionReportPayload.Outcome.LOOKED_AWAY, Util.getMillis() - shownMillis);
            return false;
        }
        reappearances++;
        // It must be seen again after reappearing before it can be walked away from again.
        seen = false;
        awayTicks = 0;
        PhantomManager.despawn(level, entity);
        entity = null;
        relocating = true;
        relocateWait = 0;
        return true;
    }

    /**
     * Move the figure a step of {@link #REVERSAL_STEP} toward the viewer, but only to a
     * spot the viewer is not looking at.
     */
    private boolean tickRelocating(ClientLevel level, LocalPlayer player) {
        Vec3 to = player.position().subtract(feet);
        // Steps a quarter of the horizontal gap toward the player. From 20 blocks away it moves 5,
        // leaving 15.
        Vec3 next = feet.add(to.x * REVERSAL_STEP, 0.0, to.z * REVERSAL_STEP);
        // When there is no ground near, it keeps the old feet height.
        double y = groundAt(level, next, feet.y);
        Vec3 candidate = new Vec3(next.x, y, next.z);
        // Both the eyes and a point just above the feet must be out of view before it moves.
        if (PhantomVisibility.inView(level, candidate.add(0.0, eyeHeight(), 0.0), player)
                || PhantomVisibility.inView(level, candidate.add(0.0, 0.2, 0.0), player)) {
            // Not out of sight yet; wait rather than appearing in front of them.
            if (++relocateWait > lifetimeTicks) {
                PhantomManager.report(cueId, PerceptionReportPayload.Outcome.LOOKED_AWAY, Util.getMillis() - shownMillis);
                return false;
            }
            return true;
        }
        feet = candidate;
        Vec3 look = player.position().subtract(feet);
        yaw = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
        relocating = false;
        // Report latency measures the whole encounter, not only the part since this leg.
        long firstShown = shownMillis;
        show(level);
        shownMillis = firstShown;
        // The step pose waits for the next time it is seen, and only if the figure actually
        // spawned.
        pendingStepBack = entity != null;
        return entity != null;
    }

    // --- placement ----------------------------------------------------------------

    /**
     * A surface to stand on near {@code fallbackY} at {@code around}, or {@code fallbackY}
     * itself when nothing nearby qualifies. Never {@code NaN}; use {@link #standableY} where
     * "nothing nearby" has to mean something.
     */
    static double groundAt(ClientLevel level, Vec3 around, double fallbackY) {
        double y = standableY(level, around, fallbackY);
        return Double.isNaN(y) ? fallbackY : y;
    }

    /**
     * The feet Y over {@code around}, within six blocks of {@code fallbackY}, that has
     * sturdy ground below and two blocks of free space, or {@code NaN} when there is none.
     */
    static double standableY(ClientLevel level, Vec3 around, double fallbackY) {
        int x = Mth.floor(around.x);
        int z = Mth.floor(around.z);
        int base = Mth.floor(fallbackY);
        // Heights are tried in this order: base, base+1, base-1, up to base+6, base-6. That is 13
        // heights in all.
        for (int dy = 0; dy <= 6; dy++) {
            // Nearest heights first, the one above before the one below.
            for (int sign = 1; sign >= -1; sign -= 2) {
                int y = base + dy * sign;
                if (standable(level, new BlockPos(x, y, z))) {
                    return y;
                }
                // dy 0 has only one height, so it is not tried twice.
                if (dy == 0) {
                    break;
                }
            }
        }
        return Double.NaN;
    }

    private static boolean standable(ClientLevel level, BlockPos feetPos) {
        BlockState below = level.getBlockState(feetPos.below());
        // Needs a sturdy top face underfoot and no collision at the feet and head blocks, for a
        // two-block-tall figure.
        return below.isFaceSturdy(level, feetPos.below(), Direction.UP)
                && level.getBlockState(feetPos).getCollisionShape(level, feetPos).isEmpty()
                && level.getBlockState(feetPos.above()).getCollisionShape(level, feetPos.above()).isEmpty();
    }

    @Override
    public void discard(ClientLevel level) {
        // Ending this way sends no report.
        PhantomManager.despawn(level, entity);
        entity = null;
    }
}
