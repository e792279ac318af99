// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.player.ItemTooltipEvent.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent {
}
