// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent.
package net.neoforged.neoforge.event.entity.player;

public class PlayerSetSpawnEvent {
}
