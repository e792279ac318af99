// Stand-in for NeoForge's PlaySoundEvent: a sound is about to play on the client; set it to null to silence it, or replace it.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) { this.sound = sound; }

    public SoundInstance getSound() { return sound; }

    public void setSound(SoundInstance sound) { this.sound = sound; }
}
