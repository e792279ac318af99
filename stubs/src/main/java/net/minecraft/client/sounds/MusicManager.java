// Stand-in for Minecraft's MusicManager: the game's own background music. None plays here (no music
// table is stood in), so there is never a track to stop.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {}
}
