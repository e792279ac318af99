// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent.
package net.neoforged.neoforge.event.entity.player;

public class PlayerWakeUpEvent {
}
