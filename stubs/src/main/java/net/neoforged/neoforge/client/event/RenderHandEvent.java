// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.RenderHandEvent.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent {
}
