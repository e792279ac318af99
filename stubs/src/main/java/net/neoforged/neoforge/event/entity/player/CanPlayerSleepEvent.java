// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent.
package net.neoforged.neoforge.event.entity.player;

public class CanPlayerSleepEvent {
}
