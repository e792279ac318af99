// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.server.ServerStoppingEvent.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
