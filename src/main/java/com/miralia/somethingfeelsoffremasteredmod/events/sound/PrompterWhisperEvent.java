package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.NextActionPredictor;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A whisper of the player's predicted next action.
 *
 * <p>The prediction comes from {@link NextActionPredictor}. A fresh prediction is whispered at
 * once, from an unseen spot about twelve blocks away; otherwise the event keeps checking for one
 * and falls back to a generic whisper.
 *
 * <p>MINOR and always personal.
 */
public final class PrompterWhisperEvent extends HorrorEvent {

    public static final String ID = "prompter_whisper";

    /** Distance of the whisper from the player. */
    static final double DISTANCE = 12;
    /** Wait passed to the repeat while a fresh prediction is awaited. */
    static final int WAIT_TICKS = 160;
    /** Whisper volume. */
    static final float GAIN = 0.38f;
    /** No prediction older than this counts as fresh. */
    static final long FRESH_TICKS = 20;

    @Override public String id() { return ID; }

    @Override public EventFamily family() { return EventFamily.SOUND; }

    @Override public EventKind kind() { return EventKind.PERCEIVED; }

    @Override public EventTier tier() { return EventTier.MINOR; }

    @Override public int minPhase() { return 3; }

    @Override public int cooldownSeconds() { return 25 * 60; }

    @Override public float tensionDelta() { return 6F; }

    /** Always personal. */
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override public float contextFit(EventContext ctx) {
        // A fresh prediction raises the fit.
        float fit = SoundStaging.sprinterBoost(ctx.ledger());
        // A fresh prediction multiplies the fit by 2.5; for example, 1.0 becomes 2.5.
        return fresh(ctx.player()).isPresent() ? fit * 2.5f : fit;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        // Not while a whisper is pending; a forced run skips the solitude check.
        return !player.isSleeping() && !NextActionPredictor.pending(player)
                && (ctx.forced() || ctx.aloneWithin(16));
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        // A fresh prediction is whispered right away.
        Optional<NextActionPredictor.Prediction> now = fresh(player);
        if (now.isPresent()) { whisper(player, now.get().word()); return true; }
        // The callback returns false once a whisper is pending or has just been spoken, and true
        // while nothing fresh has shown up; generic is the fallback.
        SoundStaging.repeat(player, 4, WAIT_TICKS,
                "prompter_whisper",
                (p, elapsed) -> {
                    if (NextActionPredictor.pending(p)) return false;
                    Optional<NextActionPredictor.Prediction> next = fresh(p);
                    if (next.isPresent()) { whisper(p, next.get().word()); return false; }
                    return true;
                },
                // No fresh prediction in time: the generic whisper.
                PrompterWhisperEvent::generic, null);
        // Reports success even when the whisper is left to the repeat.
        return true;
    }

    /**
     * The prediction worth whispering right now, if any: present AND recent.
     *
     * @param player the player
     * @return the fresh prediction, or empty
     */
    static Optional<NextActionPredictor.Prediction> fresh(ServerPlayer player) {
        long now = player.server.getTickCount();
        // A prediction is fresh for 20 ticks inclusive: one made at tick 1000 still counts at tick
        // 1020 and not at 1021.
        return NextActionPredictor.current(player).filter(p -> now - p.tick() <= FRESH_TICKS);
    }

    /**
     * Says the word and reports it to the predictor.
     *
     * @param player the player
     * @param word the predicted word
     */
    static void whisper(ServerPlayer player, NextActionPredictor.Word word) {
        say(player, word.sound());
        // The predictor is told about the word only after it has been played.
        NextActionPredictor.whispered(player, word);
    }

    /** The plain whisper, with no prediction to speak. */
    static void generic(ServerPlayer player) {
        // The fallback also stays quiet while a whisper is pending, so it never overlaps one.
        if (!NextActionPredictor.pending(player)) say(player, ModSounds.PROMPTER_WHISPER.value());
    }

    private static void say(ServerPlayer player, SoundEvent sound) {
        Vec3 at = SoundStaging.unseen(player, DISTANCE, player.getEyeHeight(), 40f);
        SoundStaging.play(player, sound, at, GAIN, 1f, SoundSource.AMBIENT);
    }
}
