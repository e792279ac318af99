// Stand-in for NeoForge's ItemEntityPickupEvent: a player touches an item entity (Pre: may it be picked up).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    protected ItemEntityPickupEvent(Player player, ItemEntity item) { this.player = player; }

    public Player getPlayer() { return player; }

    public static class Pre extends ItemEntityPickupEvent {
        private TriState canPickup = TriState.DEFAULT;

        public Pre(Player player, ItemEntity item) { super(player, item); }

        public TriState canPickup() { return canPickup; }

        public void setCanPickup(TriState canPickup) { this.canPickup = canPickup; }
    }

    /** After the player took (some of) the item; originalStack is the stack before pickup. */
    public static class Post extends ItemEntityPickupEvent {
        public Post(Player player, ItemEntity item, ItemStack originalStack) { super(player, item); }
    }
}
