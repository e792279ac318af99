// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.living.MobSpawnEvent.
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent {
    public static class SpawnPlacementCheck {}
}
