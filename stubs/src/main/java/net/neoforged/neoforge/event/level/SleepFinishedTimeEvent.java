// Stand-in for NeoForge's SleepFinishedTimeEvent: everyone slept; the level's time is about to jump to the new time.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;

public class SleepFinishedTimeEvent extends LevelEvent {
    private final long newTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime, long minTime) {
        super(level);
        this.newTime = newTime;
    }

    public long getNewTime() { return newTime; }
}
