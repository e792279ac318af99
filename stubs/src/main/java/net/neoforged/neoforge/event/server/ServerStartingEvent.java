// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.server.ServerStartingEvent.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent {
}
