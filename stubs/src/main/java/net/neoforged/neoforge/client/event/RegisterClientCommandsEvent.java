// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.RegisterClientCommandsEvent.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent {
}
