// Stand-in for Minecraft's ClientboundDamageEventPacket: tells the client its player was hurt, and by what.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;

public record ClientboundDamageEventPacket(DamageSource source) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener listener) {}
}
