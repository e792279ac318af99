package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/**
 * "All of the mobs in the area stop moving and making noise for 4 seconds."
 *
 * <p>Everything alive near you freezes, held in silence for four seconds, then
 * the world sounds again with no explanation.</p>
 *
 * <p>The freeze is genuine: every eligible mob has its AI switched off for the
 * interval (see {@link HeldMobs}), and the client is told to mute for the same
 * span.</p>
 */
public final class HeldBreathEvent extends HorrorEvent {
    public static final String ID = "held_breath";

    /** 4 seconds — the silence is the whole event. */
    public static final int MUTE_TICKS = 4 * 20;

    /** Radius of the freeze, in blocks. */
    public static final double HOLD_RADIUS = 16.0;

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
        return EventKind.MIXED;
    }

    @Override
    public EventTier tier() {
        return EventTier.MAJOR;
    }

    @Override
    public int minPhase() {
        return 3;
    }

    @Override
    public int cooldownSeconds() {
        return 3600;
    }

    @Override
    public int durationSeconds() {
        // 80 / 20 + 2 = 6 seconds: the 4-second hold plus room for the payoff sound at tick 82.
        return MUTE_TICKS / 20 + 2;
    }

    @Override
    public float tensionDelta() {
        return 10.0F;
    }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0F, Archetype.HUNTER);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        if (player.isSleeping()) {
            return false;
        }
        // Forced runs skip the safe-state and creeper checks; sleeping still blocks them.
        if (ctx.forced()) {
            // Forced runs hold whatever is actually here.
            return true;
        }
        if (!ctx.safeState()) {
            return false;
        }
        // Not while a creeper is about to explode inside the radius.
        return !HeldMobs.swellingCreeperNear(player.serverLevel(), player.position(), HOLD_RADIUS);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        // Client side of the silence, for the same span as the hold.
        PayloadSender.send(player,
                CameraEffectPayload.of(CameraEffectPayload.Kind.HELD_BREATH, MUTE_TICKS, 1.0F));

        // This may freeze no mobs at all; the count is ignored and the event still counts as run.
        HeldMobs.hold(player.serverLevel(), player.position(), HOLD_RADIUS, MUTE_TICKS);

        // The sound payoff fires just after the silence ends, so the contrast
        // lands. Quiet ambience — the world returning, not a jump-scare.
        SoundStaging.later(player, MUTE_TICKS + 2, "held_breath",
                p -> SoundStaging.play(p, ModSounds.WORLD_RETURNS.value(), p.getEyePosition(),
                        0.55F, 1.0F, SoundSource.AMBIENT));
        return true;
    }
}
