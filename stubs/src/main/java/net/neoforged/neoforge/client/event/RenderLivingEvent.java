// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.RenderLivingEvent.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
    public static class Pre<T0, T1> {}
}
