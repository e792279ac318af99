// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.server.ServerStartedEvent.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
