// Stand-in for Minecraft's ClientboundSoundPacket: a sound the server plays at a place, for the client to play.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record ClientboundSoundPacket(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch)
        implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener listener) {}
}
