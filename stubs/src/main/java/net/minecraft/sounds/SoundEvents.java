// Stand-in (skeleton, to be filled): net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

public class SoundEvents {
}
