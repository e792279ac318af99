/*
 * Hands thirteen sound-family horror events to the director's registry, one new instance apiece,
 * through a single static call made while the registry is still being built.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;

/**
 * Registration for the sound events.
 */
public final class SoundEventSet {

    /**
     * The private constructor leaves the class as a static-only holder that is never instantiated.
     */
    private SoundEventSet() {}

    /**
     * Registers the sound family with the director.
     *
     * @param registry the director registry, under construction
     */
    public static void register(EventRegistry registry) {
        registry.register(new FootfallEvent());
        registry.register(new AlmostNameEvent());
        registry.register(new EchoMiningEvent());
        registry.register(new HomeSoundsEvent());
        // PresenceFoleyEvent and SingleClapEvent both report the SOUND family, the MINOR tier and
        // a minimum phase of 2.
        registry.register(new PresenceFoleyEvent());
        registry.register(new SingleClapEvent());
        registry.register(new KnockEvent());
        registry.register(new BreathBehindEvent());
        registry.register(new PrompterWhisperEvent());
        registry.register(new HeldBreathEvent());
        registry.register(new KettleEvent());
        registry.register(new AudienceMurmurEvent());
        registry.register(new StageBellEvent());
    }
}
