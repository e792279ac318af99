// Stand-in (skeleton, to be filled): net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
    public static class Attenuation {}
}
