// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.item.ItemTossEvent.
package net.neoforged.neoforge.event.entity.item;

public class ItemTossEvent {
}
