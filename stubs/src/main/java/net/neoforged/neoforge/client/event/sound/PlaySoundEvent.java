// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.sound.PlaySoundEvent.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
