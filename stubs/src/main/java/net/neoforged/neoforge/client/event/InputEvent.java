// Stand-in for NeoForge's InputEvent: the attack or use key fired an interaction; cancel to stop it.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final boolean attack;
        private final InteractionHand hand;
        private boolean swingHand = true;

        /** attack: the attack key; otherwise the use key. */
        public InteractionKeyMappingTriggered(boolean attack, InteractionHand hand) {
            this.attack = attack;
            this.hand = hand;
        }

        public boolean isAttack() { return attack; }

        public boolean isUseItem() { return !attack; }

        public InteractionHand getHand() { return hand; }

        public boolean shouldSwingHand() { return swingHand; }

        public void setSwingHand(boolean value) { swingHand = value; }
    }
}
