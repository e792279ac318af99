package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * An extra footstep behind the player.
 *
 * <p>While the player walks, the event waits. Once they have stood still for a
 * moment, a single footstep on the block they stand on is played just behind
 * them, opposite the direction they last moved in.</p>
 */
public final class FootfallEvent extends HorrorEvent {
    public static final String ID = "footfall";

    /** Ticks the player must stand still before the step plays. */
    static final int DELAY_TICKS = 8;

    /** How long the event waits for the player to stop. */
    static final int WAIT_TICKS = 300;

    /** Minimum horizontal speed for the event to start. */
    static final double WALKING = 0.5;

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
        return 1;
    }

    @Override
    public int cooldownSeconds() {
        return 0;
    }

    @Override
    public float tensionDelta() {
        return 3.0F;
    }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(0.5F, Archetype.BURROWER);
    }

    @Override
    public float contextFit(EventContext ctx) {
        return SoundStaging.sprinterBoost(ctx.ledger());
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        if (player.isPassenger() || player.isSleeping() || player.getAbilities().flying) {
            return false;
        }
        if (player.isInWater()) {
            return false;
        }
        // Forced runs skip the habit, ground, company and speed checks, but still never start
        // while riding, sleeping, flying or in water.
        if (ctx.forced()) {
            return true;
        }
        return !SoundHabits.footfallUsed(player)
                && player.onGround()
                && ctx.aloneWithin(24.0)
                && SoundStaging.horizontalSpeed(player) >= WALKING;
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();

        // Mark the habit as in use before the first step is heard.
        SoundHabits.armFootfall(player);

        // Single-element arrays let the tick lambda carry position, heading and the still count
        // from one call to the next, since captured locals must be effectively final.
        Vec3[] last = new Vec3[] {player.position()};
        Vec3[] heading = new Vec3[] {SoundStaging.flatLook(player)};
        int[] still = new int[] {0};

        // Runs every 2 ticks for up to WAIT_TICKS. Returning false ends the loop. Both trailing
        // callbacks release the habit with played=false, so a wait that never finishes still frees
        // it; the last one also accepts a null player.
        SoundStaging.repeat(player, 2, WAIT_TICKS, "footfall", (p, elapsed) -> {
            Vec3 now = p.position();
            Vec3 moved = now.subtract(last[0]);
            last[0] = now;

            // 0.0025 is 0.05 squared, so any move over 0.05 blocks in one 2-tick step counts as
            // walking. It resets the still count and takes the new heading.
            if (moved.horizontalDistanceSqr() > 0.0025) {
                heading[0] = new Vec3(moved.x, 0.0, moved.z).normalize();
                still[0] = 0;
                return true; // still walking — carry on waiting
            }

            // Adds 2 to match the repeat interval. With DELAY_TICKS at 8, the step comes on the
            // fourth motionless call (2, 4, 6, 8).
            still[0] += 2;
            if (still[0] < DELAY_TICKS) {
                return true;
            }

            // Stood still long enough: one step, then done.
            boolean played = p.onGround() && step(p, heading[0]);
            SoundHabits.footfallDone(p, played);
            return false;
        }, p -> SoundHabits.footfallDone(p, false), p -> {
            if (p != null) {
                SoundHabits.footfallDone(p, false);
            }
        });
        return true;
    }

    /** One step sound, a block behind the player along their heading. */
    static boolean step(ServerPlayer player, Vec3 heading) {
        BlockPos pos = player.getOnPos();
        BlockState ground = player.level().getBlockState(pos);
        // If we just stopped on a rug or a snowfall, hear that instead.
        BlockState surface = player.level().getBlockState(pos.above());
        // The block above the one underfoot is checked; a carpet or snow layer there replaces it
        // as the sound source.
        if (surface.is(BlockTags.INSIDE_STEP_SOUND_BLOCKS) || surface.is(BlockTags.COMBINATION_STEP_SOUND_BLOCKS)) {
            pos = pos.above();
            ground = surface;
        }
        // Air gives no step sound, and returning false tells the caller nothing played.
        if (ground.isAir()) {
            return false;
        }
        SoundType type = ground.getSoundType(player.level(), pos, player);
        // From the rehearsal phase on, the honest footstep variant is used.
        boolean honest = DescentManager.phase(player.server).atLeast(DescentPhase.REHEARSAL);
        SoundEvent sound = honest ? SoundStaging.honestFootsteps(type).value() : type.getStepSound();

        // Behind us, down at the foot — not at arm's length, not at eye level.
        Vec3 at = player.position().subtract(heading.scale(1.0)).add(0.0, 0.05, 0.0);

        // Quieter than a real step on the same floor.
        float gain = Mth.clamp(type.getVolume() * 0.22F, 0.1F, 0.3F);
        SoundStaging.play(player, sound, at, gain, type.getPitch(), SoundSource.PLAYERS);
        return true;
    }
}
