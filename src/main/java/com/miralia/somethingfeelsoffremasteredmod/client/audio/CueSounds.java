package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientPayloadHandlers;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.client.finale.ClientFinale;
import com.miralia.somethingfeelsoffremasteredmod.client.fx.HeldBreathMute;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueType;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Plays the server's sound cues. SOUND is a one-shot at the cue's place; SOUND_SUSTAIN is held
 * through a {@link SustainedCueSound} until its time runs out, the player stands still (when the
 * cue asks for that) or an END cue names it. A held sound the engine drops early (a short file
 * ending, the engine culling it) comes back on a fresh instance, unless it keeps dying young.
 *
 * <p>Sounds that have an honest twin are played as the twin that matches the honest-subtitles
 * flag: the honest sound once it is set, the vanilla original before.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class CueSounds {

    /** Volume share held sounds and the ambient beds keep while the slam ducks. */
    static final float SLAM_DUCK = 0.25f;
    /** A held sound the engine never starts is given up after this many ticks. */
    static final int MAX_UNPLAYED_TICKS = 40;

    /** Held sounds by cue id. */
    private static final Map<Integer, SustainedCueSound> HELD = new HashMap<>();
    /** One-shots by cue id, kept while they play so an END can still stop them. */
    private static final Map<Integer, SoundInstance> ONE_SHOTS = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    private CueSounds() {}

    /** Mod-bus wiring of the cue listeners. */
    @EventBusSubscriber(modid = "miralia", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                ClientPayloadHandlers.listenCue(CueType.SOUND, CueSounds::onSound);
                ClientPayloadHandlers.listenCue(CueType.SOUND_SUSTAIN, CueSounds::onSustain);
                ClientPayloadHandlers.listenCue(CueType.END, CueSounds::onEnd);
            });
        }
    }

    /** How many held sounds are alive, for the debug overlay. */
    public static int sustainCount() {
        return HELD.size();
    }

    /** The volume factor after the slam: {@link #SLAM_DUCK} for four seconds, else 1. */
    public static float slamDuck() {
        return ClientFinale.slamDucking() ? SLAM_DUCK : 1f;
    }

    static void onSound(Cue cue) {
        SoundEvent sound = resolve(cue);
        if (sound == null) return;
        SoundInstance instance = new SimpleSoundInstance(sound, cue.soundSource(), cue.volume(), cue.pitch(),
                RANDOM, cue.pos().x, cue.pos().y, cue.pos().z);
        Minecraft.getInstance().getSoundManager().play(instance);
        ONE_SHOTS.put(cue.id(), instance);
    }

    static void onSustain(Cue cue) {
        SoundEvent sound = resolve(cue);
        if (sound == null) return;
        SustainedCueSound held = new SustainedCueSound(cue.id(), sound, cue.soundSource(), cue.pos(),
                cue.volume(), cue.pitch(), cue.durationTicks(), cue.follows(), cue.stopWhenStill());
        // A repeated id replaces the older sound.
        SustainedCueSound old = HELD.put(cue.id(), held);
        if (old != null) old.abandon();
        Minecraft.getInstance().getSoundManager().play(held);
    }

    static void onEnd(Cue cue) {
        SustainedCueSound held = HELD.get(cue.target());
        // A held sound rides down; tick() forgets it once the fade is done.
        if (held != null) held.fadeOut(SustainedCueSound.FADE_TICKS);
        SoundInstance oneShot = ONE_SHOTS.remove(cue.target());
        if (oneShot != null) Minecraft.getInstance().getSoundManager().stop(oneShot);
    }

    /** The cue's sound, as its honest or vanilla twin when the flag asks for it; null if unknown. */
    @Nullable
    private static SoundEvent resolve(Cue cue) {
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.byId(cue.soundId());
        if (sound == null) {
            MiraLia.LOGGER.debug("[SFO] cue #{} names unknown sound id {}", cue.id(), cue.soundId());
            return null;
        }
        return ClientState.has(DescentSyncPayload.FLAG_HONEST_SUBTITLES)
                ? HonestAliases.aliasFor(sound).orElse(sound)
                : HonestAliases.vanillaFor(sound).orElse(sound);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused the engine holds every sound, so nothing counts as dropped.
        if (mc.isPaused()) return;
        SoundManager sounds = mc.getSoundManager();
        ONE_SHOTS.values().removeIf(s -> !sounds.isActive(s));
        boolean silence = HeldBreathMute.mode() == HeldBreathMute.Mode.SILENCE;
        Iterator<Map.Entry<Integer, SustainedCueSound>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, SustainedCueSound> e = it.next();
            SustainedCueSound held = e.getValue();
            if (held.finished()) {
                it.remove();
                continue;
            }
            // A silence holds even the held cues at zero.
            held.setMuted(silence);
            if (sounds.isActive(held)) continue;
            if (held.age() == 0) {
                // Not started yet: wait a little, then give up.
                if (held.waitedUnplayed() > MAX_UNPLAYED_TICKS) {
                    held.abandon();
                    it.remove();
                }
                continue;
            }
            // Dropped by the engine while it still had time: bring it back, unless it keeps dying
            // young (a short file that does not loop).
            if (held.quickDeaths() >= SustainedCueSound.MAX_QUICK_DEATHS) {
                held.abandon();
                it.remove();
                continue;
            }
            SustainedCueSound next = held.revive();
            e.setValue(next);
            sounds.play(next);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        HELD.values().forEach(SustainedCueSound::abandon);
        HELD.clear();
        ONE_SHOTS.clear();
    }
}
