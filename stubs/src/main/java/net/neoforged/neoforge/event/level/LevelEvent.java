// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.level.LevelEvent.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    public static class Save {}
}
