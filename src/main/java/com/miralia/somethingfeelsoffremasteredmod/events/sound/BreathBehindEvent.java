package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * You stand still somewhere under a low ceiling, alone. Something stands just behind
 * your shoulder, breathing. Near; not touching.
 *
 * When the player's armour has a matching sound, that plays instead of the breath.
 */
public final class BreathBehindEvent extends HorrorEvent {

    public static final String ID = "breath_behind";

    static final long STILL_TICKS = 80; // 4s
    /**
     * The ceiling must be within 3 blocks, passed to hasCeiling.
     */
    static final int CEILING_BLOCKS = 3;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SOUND; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 3; }
    @Override public int cooldownSeconds() { return 1800; }
    @Override public float tensionDelta() { return 6f; }

    @Override
    public boolean personal(EventContext ctx) {
        // Counts as personal only when the worn armour has a matching sound.
        return SoundStaging.honestArmor(ctx.player()).isPresent();
    }

    @Override
    public float contextFit(EventContext ctx) {
        // Starts at 1.5, so under the same sprinter boost this fits half again as well as an event
        // that starts from the boost alone.
        float fit = 1.5f;
        fit *= SoundStaging.sprinterBoost(ctx.ledger());
        return fit;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer p = ctx.player();
        // Sleeping or riding players are refused even when forced.
        if (p.isSleeping() || p.isPassenger()) return false;
        if (ctx.forced()) return true;
        // All together: standing still, under a ceiling, and alone.
        return SoundStaging.stillTicks(p) >= STILL_TICKS
                && SoundStaging.horizontalSpeed(p) < 0.10
                && SoundStaging.hasCeiling(p, CEILING_BLOCKS)
                && ctx.aloneWithin(8.0);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer p = ctx.player();

        // Looked up again here so the sound matches the armour worn at the moment of playing.
        Optional<DeferredHolder<SoundEvent, SoundEvent>> armour =
                SoundStaging.honestArmor(p);

        // Pitch falls between 0.95 and 1.03.
        float pitch = 0.95f + ctx.random().nextFloat() * 0.08f;
        if (armour.isPresent()) {
            // The player's own armour sound, straight behind them: near enough to be in
            // the room, far enough not to be touching.
            Vec3 at = SoundStaging.behind(p, 0.75, 1.15);
            // The armour sound goes through PLAYERS and the breath through AMBIENT, so each
            // follows its own volume setting.
            SoundStaging.play(p, armour.get().value(), at, 0.45f, pitch, SoundSource.PLAYERS);
        } else {
            // Breathing on its own, close behind, at about eye height.
            Vec3 at = SoundStaging.behind(p, 0.45, p.getEyeHeight() + 0.05);
            SoundStaging.play(p, ModSounds.BREATH_BEHIND.value(), at, 0.5f, pitch,
                    SoundSource.AMBIENT);
        }

        return true;
    }
}
