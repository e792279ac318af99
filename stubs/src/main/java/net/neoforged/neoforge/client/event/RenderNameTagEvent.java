// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.RenderNameTagEvent.
package net.neoforged.neoforge.client.event;

public class RenderNameTagEvent {
}
