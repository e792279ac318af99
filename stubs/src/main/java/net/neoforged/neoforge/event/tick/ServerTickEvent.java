// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.tick.ServerTickEvent.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {}
}
