// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.ViewportEvent.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    public static class ComputeCameraAngles {}
    public static class ComputeFogColor {}
    public static class ComputeFov {}
    public static class RenderFog {}
}
