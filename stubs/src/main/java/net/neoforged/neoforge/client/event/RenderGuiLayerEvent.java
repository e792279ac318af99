// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.RenderGuiLayerEvent.
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
    public static class Pre {}
}
