// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.level.SleepFinishedTimeEvent.
package net.neoforged.neoforge.event.level;

public class SleepFinishedTimeEvent {
}
