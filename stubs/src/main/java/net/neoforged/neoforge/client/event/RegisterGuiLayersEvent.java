// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent {
}
