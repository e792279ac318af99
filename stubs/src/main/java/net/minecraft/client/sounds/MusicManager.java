// Stand-in for Minecraft's MusicManager: the game's own background music. In a world a vanilla track
// (music.game) starts through the sound manager now and then, one at a time: the first 100 ticks in, each
// next one 10 to 20 minutes after the last ended (a track ends as any sound here, on the next tick).
package net.minecraft.client.sounds;

import javax.annotation.Nullable;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class MusicManager {
    private static final SoundEvent GAME = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music.game"));
    private final SoundManager sounds;
    private final RandomSource random = RandomSource.create();
    @Nullable private SoundInstance current;
    private int delay = 100;

    public MusicManager(SoundManager sounds) { this.sounds = sounds; }

    /** One client tick in a world: once no track plays, the next starts after its delay. */
    public void tick() {
        if (current != null && !sounds.isActive(current)) {
            current = null;
            delay = Mth.nextInt(random, 12000, 24000);
        }
        if (current == null && --delay <= 0) {
            current = SimpleSoundInstance.forMusic(GAME);
            sounds.play(current);
        }
    }

    public void stopPlaying() {
        if (current != null) sounds.stop(current);
    }
}
