// Stand-in (skeleton, to be filled): net.minecraft.sounds.SoundEvent.
package net.minecraft.sounds;

public class SoundEvent {
}
