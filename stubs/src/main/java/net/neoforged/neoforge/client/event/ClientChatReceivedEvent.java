// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.ClientChatReceivedEvent.
package net.neoforged.neoforge.client.event;

public class ClientChatReceivedEvent {
    public static class System {}
}
