// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.level.PistonEvent.
package net.neoforged.neoforge.event.level;

public class PistonEvent {
    public static class Post {}
    public static class Pre {}
}
