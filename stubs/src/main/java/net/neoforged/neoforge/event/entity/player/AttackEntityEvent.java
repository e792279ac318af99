// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.player.AttackEntityEvent.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
