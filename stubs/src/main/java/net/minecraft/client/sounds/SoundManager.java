// Stand-in for Minecraft's SoundManager: keeps the sounds playing; a sound started is printed, never heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.HostOutput;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> endNextTick = new ArrayList<>();
    private boolean paused;

    public void play(SoundInstance sound) {
        PlaySoundEvent event = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
        SoundInstance s = event.getSound();
        if (s == null || !s.canPlaySound()) return;
        s.resolve(this);
        playing.add(s);
        // A one-shot sound ends on the next tick whatever its length, while the game keeps it
        // until the audio finishes.
        if (!s.isLooping() && !(s instanceof TickableSoundInstance)) endNextTick.add(s);
        String where = s.isRelative() ? "at the listener" : String.format(Locale.ROOT, "at %.1f %.1f %.1f", s.getX(), s.getY(), s.getZ());
        HostOutput.line("sound", String.format(Locale.ROOT, "%s %s vol %.2f pitch %.2f", s.getLocation(), where, s.getVolume(), s.getPitch()));
    }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public void stop() { playing.clear(); }

    /** Stops the sounds with this location (any, if null) on this source (any, if null). */
    public void stop(ResourceLocation location, SoundSource source) {
        playing.removeIf(s -> (location == null || location.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }

    public void pause() {
        paused = true;
        HostOutput.line("sound", "all sound paused");
    }

    public void resume() {
        paused = false;
        HostOutput.line("sound", "sound resumed");
    }

    public List<SoundInstance> playing() { return playing; }

    /** One client tick: ticking sounds update (and end once stopped), one-shot sounds end. */
    public void tick(boolean gamePaused) {
        if (paused || gamePaused) return;
        playing.removeAll(endNextTick);
        endNextTick.clear();
        for (SoundInstance s : new ArrayList<>(playing)) {
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) playing.remove(s);
            }
        }
    }
}
