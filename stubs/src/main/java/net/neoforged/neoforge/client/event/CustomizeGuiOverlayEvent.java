// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent.
package net.neoforged.neoforge.client.event;

public class CustomizeGuiOverlayEvent {
    public static class DebugText {}
}
