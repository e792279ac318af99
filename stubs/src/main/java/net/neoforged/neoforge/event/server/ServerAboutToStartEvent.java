// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.server.ServerAboutToStartEvent.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent {
}
