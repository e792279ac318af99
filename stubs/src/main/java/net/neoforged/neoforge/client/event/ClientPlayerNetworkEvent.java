// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class Clone {}
    public static class LoggingIn {}
    public static class LoggingOut {}
}
