package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Knocking on the outside of the hearth's door while the player is inside.
 *
 * <p>Runs only when the player is at home under a roof, awake, inside the closed door but not
 * right at it, near their usual homecoming hour, and no other player is within 16 blocks of the
 * door. The number of knocks grows with the player's death count, up to three.
 */
public final class KnockEvent extends HorrorEvent {

    public static final String ID = "knock";

    /** Ticks between knocks. */
    static final int REPEAT_TICKS = 110;

    /** Homecomings needed at the usual hour before it counts. */
    static final int MIN_HOMECOMINGS = 2;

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
        return 3;
    }

    @Override
    public int cooldownSeconds() {
        return 2700;
    }

    @Override
    public float tensionDelta() {
        return 7.0F;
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
    public float contextFit(EventContext ctx) {
        return 2.0F;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        Optional<HomeSpots.HearthDoor> door = HomeSpots.hearthDoor(player);
        // A door in another dimension stops the event even when forced.
        if (door.isEmpty() || door.get().pos().dimension() != player.level().dimension()) return false;
        // A forced run skips every remaining check.
        if (ctx.forced()) return true;
        // Being able to see the sky from the block above the player means they are not under a
        // roof.
        if (!ctx.atHome() || player.level().canSeeSky(player.blockPosition().above())) return false;
        if (player.isSleeping()) return false;
        // Nobody knocks on an open door.
        if (door.get().loaded() && door.get().open()) return false;
        // The player must be inside, and not standing right at the door.
        if (!door.get().isInside(player.position())) return false;
        // Measured from the eyes to the door's middle, so standing within 2 blocks of it rules the
        // knock out.
        if (door.get().centre().distanceTo(player.getEyePosition()) < 2.0) return false;
        if (!atHomecomingHour(ctx.ledger())) return false;

        Vec3 centre = door.get().centre();
        // Only players in the same level are checked. Squared distances are compared, so 16 blocks
        // is 256.
        for (ServerPlayer other : player.serverLevel().players()) {
            if (other != player && !other.isSpectator() && other.position().distanceToSqr(centre) <= 16.0 * 16.0)
                return false;
        }
        return true;
    }

    /** Within an hour, either way around the clock, of a usual homecoming hour seen at least {@link #MIN_HOMECOMINGS} times. */
    static boolean atHomecomingHour(Ledger ledger) {
        int usual = ledger.habits().usualHomecomingHour();
        // A negative hour means no usual hour is known. The array holds one count per hour.
        if (usual < 0 || ledger.habits().homecomingHours()[usual] < MIN_HOMECOMINGS) return false;
        int gap = Math.abs(DayClock.hourOfDay() - usual);
        // The clock wraps around. At hour 23 with a usual hour of 0, the gap is 23, and 24 - 23 =
        // 1, so it counts.
        return Math.min(gap, 24 - gap) <= 1;
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        if (!knock(player, ctx.forced())) return false;

        // Between one and three knocks. With only one, nothing is repeated.
        int times = knocksFor(player);
        if (times > 1) {
            boolean forced = ctx.forced();
            // The first knock has already played.
            int[] done = {1};
            // Repeats every 110 ticks within a window of 110 ticks per knock. Three knocks give
            // 330 ticks.
            SoundStaging.repeat(player, REPEAT_TICKS, REPEAT_TICKS * times, "knock",
                    (p, elapsed) -> {
                        // A knock that isn't forced stops once the player has left the hearth.
                        if (!forced && !DirectorHooks.isInHearth(p)) return false;
                        if (!knock(p, forced)) return false;
                        // With three knocks, done goes to 2 and then 3, and 3 < 3 ends the repeat
                        // after the last knock.
                        return ++done[0] < times;
                    }, null, null);
        }
        return true;
    }

    /** Plays one knock just outside the hearth door, unless the door is open and the knock isn't forced. */
    private static boolean knock(ServerPlayer player, boolean forced) {
        Optional<HomeSpots.HearthDoor> door = HomeSpots.hearthDoor(player);
        if (door.isEmpty() || door.get().pos().dimension() != player.level().dimension()) return false;
        // A forced knock still plays on an open door.
        if (!forced && door.get().loaded() && door.get().open()) return false;

        // Just under half a block outside, so the sound sits against the door's outer face.
        Vec3 at = door.get().outsidePoint(player.getEyePosition(), 0.45);
        // Slight pitch variation between knocks.
        float pitch = 0.96F + player.getRandom().nextFloat() * 0.06F;
        SoundStaging.play(player, ModSounds.KNOCK_THREE.value(), at, 0.62F, pitch, SoundSource.AMBIENT);
        return true;
    }

    /** The player's death count, clamped to between one and three knocks. */
    public static int knocksFor(ServerPlayer player) {
        // Zero deaths still give one knock, and five deaths give three.
        return Math.max(1, Math.min(player.getData(ModAttachments.LEDGER).deathCount(), 3));
    }
}
