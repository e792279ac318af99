// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.server.ServerStoppedEvent.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
