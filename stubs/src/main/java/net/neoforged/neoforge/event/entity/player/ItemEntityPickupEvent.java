// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.
package net.neoforged.neoforge.event.entity.player;

public class ItemEntityPickupEvent {
    public static class Pre {}
}
