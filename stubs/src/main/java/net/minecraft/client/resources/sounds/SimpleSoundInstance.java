// Stand-in (skeleton, to be filled): net.minecraft.client.resources.sounds.SimpleSoundInstance.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
