// Stand-in (skeleton, to be filled): net.minecraft.client.resources.sounds.AbstractTickableSoundInstance.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
