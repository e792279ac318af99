// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.level.ChunkWatchEvent.
package net.neoforged.neoforge.event.level;

public class ChunkWatchEvent {
    public static class Sent {}
    public static class UnWatch {}
}
