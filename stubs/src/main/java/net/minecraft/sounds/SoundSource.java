// Stand-in (skeleton, to be filled): net.minecraft.sounds.SoundSource.
package net.minecraft.sounds;

public class SoundSource {
}
