// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.RenderFrameEvent.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
    public static class Pre {}
}
