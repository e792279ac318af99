// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.ScreenEvent.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Init {}
    public static class Opening {}
    public static class Render {}
}
