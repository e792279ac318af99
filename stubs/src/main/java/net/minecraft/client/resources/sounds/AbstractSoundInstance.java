// Stand-in (skeleton, to be filled): net.minecraft.client.resources.sounds.AbstractSoundInstance.
package net.minecraft.client.resources.sounds;

public class AbstractSoundInstance {
}
