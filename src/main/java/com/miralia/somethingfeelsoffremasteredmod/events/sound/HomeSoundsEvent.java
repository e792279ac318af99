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
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.GhostTrackRecorder;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Sounds from an empty home.
 *
 * <p>While the player heads back home from some distance out, the home chest
 * (if there is one) opens and shuts, and then the home door opens, all heard
 * from the direction of home.</p>
 */
public final class HomeSoundsEvent extends HorrorEvent {
    public static final String ID = "home_sounds";

    /** Range of horizontal distance from the hearth the player must be within. */
    static final double MIN_DISTANCE = 48.0;
    static final double MAX_DISTANCE = 80.0;

    /** How far from the player, toward the source, the emitter is placed. */
    static final double EMITTER_DISTANCE = 22.0;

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
        return 2;
    }

    @Override
    public int cooldownSeconds() {
        return 2400;
    }

    @Override
    public float tensionDelta() {
        return 6.0F;
    }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0F, Archetype.WANDERER);
    }

    @Override
    public boolean personal(EventContext ctx) {
        return true;
    }

    @Override
    public float contextFit(EventContext ctx) {
        return 2.0F;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();

        // Needs a known home door in the player's dimension.
        Optional<HomeSpots.HearthDoor> door = HomeSpots.hearthDoor(player);
        if (door.isEmpty() || door.get().pos().dimension() != player.level().dimension()) {
            return false;
        }

        // Forced runs still need a home door in this dimension, but skip the distance, motion and
        // empty-home checks.
        if (ctx.forced()) {
            return true;
        }

        // The hearth must be in this dimension, at the right distance.
        Optional<GlobalPos> hearth = ctx.hearth();
        if (hearth.isEmpty() || hearth.get().dimension() != player.level().dimension()) {
            return false;
        }
        Vec3 anchor = Vec3.atCenterOf(hearth.get().pos());
        Vec3 to = anchor.subtract(player.position());
        double distance = to.horizontalDistance();
        // Horizontal distance only; for example, a hearth 60 blocks away passes whatever the
        // height difference.
        if (distance < MIN_DISTANCE || distance > MAX_DISTANCE) {
            return false;
        }

        // Moving quickly and heading toward home.
        Vec3 motion = GhostTrackRecorder.motion(player);
        double speed = motion.horizontalDistance();
        // The threshold is in the units GhostTrackRecorder.motion returns.
        if (speed < 0.8) {
            return false;
        }
        // This is the cosine of the angle between horizontal motion and the direction home. Above
        // 0.7 means within about 45.6 degrees. Speed is at least 0.8 and distance at least 48, so
        // the divisor is never zero.
        double towards = (motion.x * to.x + motion.z * to.z) / (speed * distance);
        if (towards <= 0.7) {
            return false;
        }

        // Nobody else may be home.
        return HomeSpots.nobodyElseHome(player);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        // The door is fetched again, because it may be gone since canRun.
        Optional<HomeSpots.HearthDoor> door = HomeSpots.hearthDoor(player);
        if (door.isEmpty()) {
            return false;
        }
        int doorDelay = 0;
        Optional<GlobalPos> chest = HomeSpots.homeChest(player)
                .filter(c -> c.dimension() == player.level().dimension());
        if (chest.isPresent()) {
            Vec3 chestPos = Vec3.atCenterOf(chest.get().pos());
            boolean honest = honest(player);
            playFrom(player, honest ? ModSounds.HONEST_CHEST.value() : SoundEvents.CHEST_OPEN,
                    chestPos, 0.30F);
            // The close comes 30 to 54 ticks after the open, and the door 40 to 69 ticks after the
            // close, so 70 to 123 ticks in all.
            int closeDelay = 30 + ctx.random().nextInt(25);
            SoundStaging.later(player, closeDelay, "home_sounds",
                    p -> playFrom(p, SoundEvents.CHEST_CLOSE, chestPos, 0.28F));
            doorDelay = closeDelay + 40 + ctx.random().nextInt(30);
        }
        // A delay of zero happens only when there is no chest.
        if (doorDelay == 0) {
            playDoor(player, door.get());
        } else {
            SoundStaging.later(player, doorDelay, "home_sounds",
                    p -> HomeSpots.hearthDoor(p).ifPresent(d -> playDoor(p, d)));
        }
        return true;
    }

    /** Plays the door opening, heard from the direction of the home door. */
    private static void playDoor(ServerPlayer player, HomeSpots.HearthDoor door) {
        final SoundEvent sound;
        if (honest(player)) {
            sound = door.iron() ? ModSounds.HONEST_DOOR_IRON.value() : ModSounds.HONEST_DOOR_WOOD.value();
        } else {
            sound = HomeSpots.doorOpenSound(player, door);
        }
        playFrom(player, sound, door.centre(), 0.34F);
    }

    private static void playFrom(ServerPlayer player, SoundEvent sound, Vec3 target, float gain) {
        // The emitter sits 22 blocks from the player along the line to the target, not at the
        // target itself, which here is 48 to 80 blocks away.
        Vec3 at = SoundStaging.toward(player, target, EMITTER_DISTANCE);
        // Pitch is spread from 0.95 to 1.05.
        float pitch = 0.95F + player.getRandom().nextFloat() * 0.10F;
        SoundStaging.play(player, sound, at, gain, pitch, SoundSource.BLOCKS);
    }

    /** From the rehearsal phase on, the honest sound variants are used. */
    private static boolean honest(ServerPlayer player) {
        return DescentManager.phase(player.server).atLeast(DescentPhase.REHEARSAL);
    }
}
