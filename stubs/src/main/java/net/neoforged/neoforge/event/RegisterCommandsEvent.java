// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.RegisterCommandsEvent.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
