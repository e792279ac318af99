package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sight tier 2 — <b>the Dolly-Zoom (Vertigo Effect)</b>. For
 * {@value #DURATION_TICKS} ticks the client plays a
 * {@link CameraEffectPayload.Kind#DOLLY_ZOOM} camera effect, a follower cue
 * runs for the same time, and a sound plays {@value #FOLLOWER_DISTANCE}
 * blocks behind the player.
 *
 * <p>Eligibility notes ({@link #canRun}), skipped when forced:
 * <ul>
 *   <li>No combat inside the last 10 seconds.</li>
 *   <li>Not while fall-flying or riding.</li>
 *   <li>Not in lava.</li>
 *   <li>Only when there is room behind the player: two blocks of free space
 *       {@value #FOLLOWER_DISTANCE} blocks behind them.</li>
 * </ul>
 */
public final class DollyZoomEvent extends HorrorEvent {

    public static final String ID = "dolly_zoom";

    public static final int DURATION_TICKS = 60;

    /** Behind the player, along the facing line, horizontal blocks. */
    public static final double FOLLOWER_DISTANCE = 1.5;

    private static final String FIRST_SIGHTING_PREFIX = "sight.dolly_first.";
    /** Understudy sighting scan radius + view half-angle. */
    private static final double SIGHTING_RANGE = 48.0;
    private static final double SIGHTING_HALF_ANGLE = 30.0;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SIGHT; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MAJOR; }
    @Override public int minPhase() { return 2; }
    @Override public int cooldownSeconds() { return 45 * 60; }
    @Override public int durationSeconds() { return 5; }

    @Override public float tensionDelta() { return 12.0f; }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(0.5f, Archetype.HUNTER);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        if (!player.isAlive() || player.isSleeping() || ModDimensions.isWings(player.level())) return false;
        // Forcing skips the combat, flight, riding, lava and room checks. The alive, sleeping and
        // wings checks above still apply.
        if (ctx.forced()) return true;
        // At 20 ticks per second, 200 ticks is the 10-second combat quiet period.
        return StageManager.ticksSinceCombat(player) >= 200
                && !player.isFallFlying()
                && !player.isPassenger()
                // No vertigo beat while in lava.
                && !player.isInLava()
                && roomBehind(player);
    }

    @Override
    public boolean run(EventContext ctx) {
        return play(ctx.player(), strength(ctx.phaseId()));
    }

    /**
     * Strength scales gently with the descent phase.
     *
     * @param phase descent phase index
     * @return camera effect strength 0.6-1.0
     */
    public static float strength(int phase) {
        // Phase 2 gives 0.6, phase 3 gives 0.7, and phase 6 reaches 1.0. Lower phases clamp to 0.6
        // and higher ones to 1.0.
        return Mth.clamp(0.6f + 0.1f * (phase - 2), 0.6f, 1.0f);
    }

    /**
     * Raw performance — camera effect payload, follower cue and the sound
     * {@value #FOLLOWER_DISTANCE} blocks behind — without eligibility checks.
     *
     * @return {@code true} — the camera effect always plays
     */
    public static boolean play(ServerPlayer player, float strength) {
        PayloadSender.send(player, CameraEffectPayload.of(
                CameraEffectPayload.Kind.DOLLY_ZOOM, DURATION_TICKS, strength));
        CueSender.queue(player, Cue.follower(DURATION_TICKS));
        // The sound sits at the spot behind the player, raised 1.62, the standard standing eye
        // height.
        CueSender.queue(player, Cue.sound(ModSounds.DOLLY_ZOOM.value(),
                behind(player).add(0, SightUtil.EYE, 0), 0.8f, 1.0f, SoundSource.AMBIENT));
        return true;
    }

    /** Where the follower stands: {@value #FOLLOWER_DISTANCE} blocks behind, along the facing line. */
    public static Vec3 behind(ServerPlayer player) {
        // Only yaw is used, so looking up or down does not move the spot off the horizontal line.
        return player.position().subtract(SightUtil.horizontal(player.getYRot()).scale(FOLLOWER_DISTANCE));
    }

    /** A loaded, one-block-wide, two-tall pocket of free space behind the player. */
    static boolean roomBehind(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The 0.1 lift keeps a feet height just under a whole number, such as 63.999, from
        // resolving into the floor block below.
        BlockPos feet = BlockPos.containing(behind(player).add(0, 0.1, 0));
        // Loading is tested first, so the free-space checks only run on a loaded position.
        return level.isLoaded(feet)
                && SightUtil.free(level, feet) && SightUtil.free(level, feet.above());
    }

    /**
     * Fire the dolly-zoom as the first-sighting beat of the player's current
     * understudy stage on this descent, bypassing {@link #canRun}:
     * <ul>
     *   <li>nothing happens when the stage is {@code NONE} or this stage was
     *       already marked on this descent;</li>
     *   <li>the beat goes through {@link StageManager#trigger} as forced —
     *       DELIVERED or DISABLED marks the stage (sweeping marks of earlier
     *       descents first), anything else leaves it unmarked so a later
     *       sighting can try again.</li>
     * </ul>
     *
     * @return {@code true} if the beat was delivered to the player
     */
    public static boolean firstSighting(ServerPlayer player, UnderstudyStage stage) {
        if (stage == UnderstudyStage.NONE) return false;
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        String key = firstSightingKey(player, stage);
        // An already-marked stage returns before any trigger, so the beat never plays twice for
        // one stage on one descent.
        if (director.hasOneShot(key)) return false;
        StageManager.TriggerResult result =
                StageManager.trigger(player, ID, /* forced */ true);
        if (result != StageManager.TriggerResult.DELIVERED
                && result != StageManager.TriggerResult.DISABLED) {
            return false; // not marked — a later sighting may still deliver it
        }
        // The key embeds the descent id, so marks from earlier descents are dead
        // weight: drop them, then mark this stage.
        String current = FIRST_SIGHTING_PREFIX + DescentManager.descentId(player.server) + '.';
        director.oneShots().removeIf(k ->
                k.startsWith(FIRST_SIGHTING_PREFIX) && !k.startsWith(current));
        director.markOneShot(key);
        // DISABLED still marks the stage but reports false, because nothing reached the player.
        return result == StageManager.TriggerResult.DELIVERED;
    }

    static String firstSightingKey(ServerPlayer player, UnderstudyStage stage) {
        // The key format must match the current-descent prefix built in firstSighting, or the
        // sweep there would delete this descent's own marks.
        return FIRST_SIGHTING_PREFIX + DescentManager.descentId(player.server) + '.' + stage.name();
    }

    /**
     * Scan for this player's own nearby understudy and, when the player can
     * see its head within the view cone and raycast budget remains, fire
     * {@link #firstSighting}. Stops early when there is no stage or the
     * stage is already marked.
     */
    static void watchSightings(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || ModDimensions.isWings(player.level())) return;
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        UnderstudyStage stage = director.understudyStage();
        if (stage == UnderstudyStage.NONE) return;
        // Exiting here skips the entity scan entirely once the stage is marked.
        if (director.hasOneShot(firstSightingKey(player, stage))) return;

        ServerLevel level = player.serverLevel();
        // The inflated box is a cube of 48 blocks per side around the player. canSee applies the
        // real range afterwards.
        List<UnderstudyEntity> near = level.getEntities(ModEntities.UNDERSTUDY.get(),
                player.getBoundingBox().inflate(SIGHTING_RANGE),
                e -> e.isAlive() && ownSighting(e, player));
        for (UnderstudyEntity understudy : near) {
            Vec3 head = understudy.getEyePosition();
            // The cheap cone test runs before anything that touches the raycast budget.
            if (!Sightlines.inViewCone(player, head, SIGHTING_HALF_ANGLE)) continue;
            // With no budget left this understudy is skipped, and the scan continues rather than
            // consuming anything.
            if (Sightlines.raycastBudgetLeft(level) <= 0) continue;
            if (Sightlines.canSee(player, head, SIGHTING_HALF_ANGLE, SIGHTING_RANGE)) {
                firstSighting(player, stage);
                return; // one sighting decides the beat
            }
        }
    }

    /** True when this understudy sees its target and that target is this player. */
    public static boolean ownSighting(UnderstudyEntity understudy, ServerPlayer player) {
        // An understudy with no target never counts as this player's.
        return understudy.targetSees()
                && understudy.targetUuid().map(player.getUUID()::equals).orElse(false);
    }
}
