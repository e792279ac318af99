// Stand-in for NeoForge's RenderHandEvent: the first-person hand is about to be drawn; cancel to hide it.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;

    public RenderHandEvent(InteractionHand hand) { this.hand = hand; }

    public InteractionHand getHand() { return hand; }
}
