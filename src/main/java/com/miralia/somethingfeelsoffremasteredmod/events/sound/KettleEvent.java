package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A kettle simmers at a furnace, smoker or campfire in the player's home that is out of the
 * player's room. The sound stops as soon as the player is in the room with it.
 *
 * <p>Only runs when the player is at home, awake, and nobody else is home, unless forced.
 */
public final class KettleEvent extends HorrorEvent {

    public static final String ID = "kettle";

    /** Twenty seconds of simmering. */
    public static final int DURATION_TICKS = 400;

    /** Within this distance the appliance counts as in the player's room. */
    static final double ROOM_NEAR = 4.5;

    /** Within this distance and in sight, the appliance also counts as in the player's room. */
    static final double ROOM_SIGHT = 12.0;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public EventFamily family() {
        return EventFamily.SOUND;
    }

    @Override
    public EventKind kind() {
        return EventKind.PERCEIVED;
    }

    @Override
    public EventTier tier() {
        return EventTier.MINOR;
    }

    @Override
    public int minPhase() {
        return 4;
    }

    @Override
    public int cooldownSeconds() {
        return 3600;
    }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0F, Archetype.KEEPER);
    }

    @Override
    public boolean personal(EventContext ctx) {
        return true;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        if (player.isSleeping()) return false;
        // Only when the player is at home and nobody else is.
        if (!ctx.forced() && (!ctx.atHome() || !HomeSpots.nobodyElseHome(player))) return false;
        // Even a forced run needs an out-of-room appliance, because run() has nowhere else to
        // play.
        return appliance(player).isPresent();
    }

    /** The nearest home appliance that is not in the player's room. */
    static Optional<BlockPos> appliance(ServerPlayer player) {
        // The filter runs before the distance comparison, so the result is the nearest appliance
        // outside the room, not the nearest overall.
        return HomeSpots.nearestAppliance(player, pos -> !inRoom(player, pos));
    }

    /** Whether {@code pos} is close to the player, or moderately close and visible. */
    static boolean inRoom(ServerPlayer player, BlockPos pos) {
        double d = Math.sqrt(pos.distToCenterSqr(player.getEyePosition()));
        // && binds tighter than ||, so this is d <= 4.5 or (d <= 12 and visible). The sight check
        // runs only between 4.5 and 12 blocks.
        return d <= ROOM_NEAR || d <= ROOM_SIGHT && SoundStaging.canSeeBlock(player, pos);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        // Looked up again because the player may have moved since canRun().
        Optional<BlockPos> found = appliance(player);
        if (found.isEmpty()) return false;
        BlockPos stove = found.get();
        // Half a block above the block's centre is its top face.
        Vec3 at = Vec3.atCenterOf(stove).add(0.0, 0.5, 0.0);
        // Never quieter than 0.6, whatever the distance gives.
        float volume = Math.max(0.6F, SoundStaging.volumeFor(player.getEyePosition().distanceTo(at), 0.33F));

        // The cue id is kept so that only this sustain is ended later.
        int cue = CueSender.queue(player, Cue.sustain(ModSounds.KETTLE_SIMMER, at, volume, 1.0F,
                SoundSource.AMBIENT, DURATION_TICKS, false, false));
        // Check every 5 ticks; end the sound once the player is in the room with it.
        SoundStaging.repeat(player, 5, DURATION_TICKS, "kettle",
                (p, elapsed) -> {
                    // Returning false stops the repeat, so the end cue is queued once from here.
                    if (inRoom(p, stove)) {
                        CueSender.queue(p, Cue.end(cue));
                        return false;
                    }
                    return true;
                },
                null,
                p -> { if (p != null) CueSender.queue(p, Cue.end(cue)); });
        return true;
    }
}
