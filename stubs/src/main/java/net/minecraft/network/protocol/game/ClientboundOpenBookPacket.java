// Stand-in for Minecraft's ClientboundOpenBookPacket: asks the client to open the book in a hand.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ClientboundOpenBookPacket implements Packet<ClientGamePacketListener> {
    private final InteractionHand hand;

    public ClientboundOpenBookPacket(InteractionHand hand) { this.hand = hand; }

    public InteractionHand getHand() { return hand; }
    @Override public void handle(ClientGamePacketListener listener) {}
}
