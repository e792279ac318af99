// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.player.AnvilRepairEvent.
package net.neoforged.neoforge.event.entity.player;

public class AnvilRepairEvent {
}
