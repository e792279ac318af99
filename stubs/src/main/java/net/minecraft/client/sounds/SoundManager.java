// Stand-in (skeleton, to be filled): net.minecraft.client.sounds.SoundManager.
package net.minecraft.client.sounds;

public class SoundManager {
}
