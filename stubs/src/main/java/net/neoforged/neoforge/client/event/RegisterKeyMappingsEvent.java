// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent {
}
