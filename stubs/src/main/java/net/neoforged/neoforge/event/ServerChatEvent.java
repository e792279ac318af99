// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.ServerChatEvent.
package net.neoforged.neoforge.event;

public class ServerChatEvent {
}
