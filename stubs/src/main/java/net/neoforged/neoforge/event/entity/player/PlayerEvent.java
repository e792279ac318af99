// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.player.PlayerEvent.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
    public static class BreakSpeed {}
    public static class Clone {}
    public static class PlayerChangedDimensionEvent {}
    public static class PlayerLoggedInEvent {}
    public static class PlayerLoggedOutEvent {}
    public static class PlayerRespawnEvent {}
}
