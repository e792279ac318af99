// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.
package net.neoforged.neoforge.event.entity.player;

public class PlayerContainerEvent {
    public static class Close {}
    public static class Open {}
}
