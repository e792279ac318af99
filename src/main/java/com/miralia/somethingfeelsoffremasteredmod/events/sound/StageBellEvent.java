package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Stage Bell</b> — a theatre bell tolling somewhere far off around dusk, at most once a day.
 * In the <b>Closing Night</b> it rings in a narrower dusk window, is heard by this player alone,
 * and counts as a special event.
 */
public final class StageBellEvent extends HorrorEvent {

    public static final String ID = "stage_bell";

    /** The dusk window outside the Closing Night. */
    public static final long PHASE6_FROM = 11500L;
    public static final long PHASE6_UNTIL = 14500L;

    /** The narrower dusk window in the Closing Night. */
    public static final long DUSK_FROM = 12000L;
    public static final long DUSK_UNTIL = 13800L;

    /** How far off the bell sits, horizontally. */
    static final double DISTANCE = 44;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SOUND; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 6; }
    /**
     * There is no cooldown, because usedToday in canRun is what holds the bell to once a day.
     */
    @Override public int cooldownSeconds() { return 0; }
    @Override public float tensionDelta() { return 2; }
    @Override public float contextFit(EventContext ctx) { return 3; }

    /** Special in the Closing Night, minor otherwise. */
    @Override
    public EventTier tierIn(int phase) {
        // Only the Closing Night phase id is SPECIAL; any other phase stays MINOR.
        return phase == DescentPhase.CLOSING_NIGHT.id() ? EventTier.SPECIAL : EventTier.MINOR;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        // This is checked before forced, so even a forced bell never rings while the player
        // sleeps.
        if (ctx.player().isSleeping()) return false; // never while sleeping
        // Forced runs skip both the once-a-day check and the dusk window.
        if (ctx.forced()) return true;
        if (ctx.usedToday(ID)) return false;

        // Windows are half-open: with DUSK_FROM 12000 and DUSK_UNTIL 13800, a time of 13800 is
        // already outside.
        long t = DayClock.timeOfDay();
        return ctx.phase() == DescentPhase.CLOSING_NIGHT
                ? t >= DUSK_FROM && t < DUSK_UNTIL
                : t >= PHASE6_FROM && t < PHASE6_UNTIL;
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        RandomSource rng = ctx.random();

        // Somewhere far off, in a random direction, a little above the player.
        float headingDegrees = rng.nextFloat() * 360.0F;
        Vec3 toBell = SoundStaging.rotateY(new Vec3(0, 0, 1), headingDegrees);
        // A point DISTANCE (44) blocks out along that heading and 6 blocks above the player's
        // position.
        Vec3 at = player.position().add(toBell.scale(DISTANCE)).add(0, 6, 0);

        Holder<SoundEvent> bell = ModSounds.STAGE_BELL;
        if (ctx.phase() == DescentPhase.CLOSING_NIGHT) {
            // Same bell, for her alone.
            SoundStaging.play(player, bell.value(), at, 0.22F, 1.0F, SoundSource.AMBIENT);
        } else {
            // Outside the Closing Night the shared variant is used, unlike the player-only play
            // above.
            SoundStaging.playShared(player, bell.value(), at, 0.22F, 1.0F, SoundSource.AMBIENT);
        }
        return true;
    }
}
