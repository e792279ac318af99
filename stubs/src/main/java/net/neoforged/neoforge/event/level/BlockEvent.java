// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.level.BlockEvent.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class BreakEvent {}
    public static class EntityMultiPlaceEvent {}
    public static class EntityPlaceEvent {}
}
