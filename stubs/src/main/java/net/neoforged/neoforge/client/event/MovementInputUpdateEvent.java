// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.MovementInputUpdateEvent.
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent {
}
