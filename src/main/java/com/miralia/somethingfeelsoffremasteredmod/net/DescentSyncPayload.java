/*
 * Defines a payload with the descent phase, progress, understudy stage, tension band, a flag
 * bitmask, an optional hearth position and a descent id. The private write and read methods handle
 * them field by field in that order.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server-to-client snapshot of the player's descent state: phase, progress,
 * understudy stage, tension band, flag bits, optional hearth and descent id.
 */
public record DescentSyncPayload(int phase, float progress, int understudyStage, int tensionBand,
        int flags, Optional<GlobalPos> hearth, long descentId) implements CustomPacketPayload {

    public static final Type<DescentSyncPayload> TYPE = NetCodecs.type("descent_sync");

    /**
     * Each flag is a separate bit, so several combine with |; for example, flags 0x05 sets
     * FALSE_DAWN and CLOSING_NIGHT.
     */
    public static final int FLAG_FALSE_DAWN    = 0x01;
    public static final int FLAG_INTERMISSION  = 0x02;
    public static final int FLAG_CLOSING_NIGHT = 0x04;
    public static final int FLAG_FINALE_ACTIVE = 0x08;
    public static final int FLAG_HOLDOVER = 0x10;
    public static final int FLAG_REVERSAL = 0x20;
    public static final int FLAG_HEARTH_SAFE = 0x40;
    public static final int FLAG_HEARTH_HUM  = 0x80;
    public static final int FLAG_HONEST_SUBTITLES = 0x100;
    public static final int FLAG_HUSH = 0x200;

    public static final StreamCodec<FriendlyByteBuf, DescentSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(DescentSyncPayload::write, DescentSyncPayload::read);

    /**
     * Returns true if any bit of the mask is set: has(0x05) on flags 0x04 is true, so pass single
     * flags to test each one.
     */
    public boolean has(int flag) { return (flags & flag) != 0; }

    private void write(FriendlyByteBuf buf) {
        // phase, understudyStage and tensionBand go out as single bytes and come back unsigned, so
        // they must stay in 0..255; -1 would arrive as 255.
        buf.writeByte(phase);
        buf.writeFloat(progress);
        buf.writeByte(understudyStage);
        buf.writeByte(tensionBand);
        // Flags use a full int, leaving room above the 0x200 bit.
        buf.writeInt(flags);
        buf.writeOptional(hearth, (b, p) -> b.writeGlobalPos(p));
        buf.writeLong(descentId);
    }

    private static DescentSyncPayload read(FriendlyByteBuf buf) {
        return new DescentSyncPayload(buf.readUnsignedByte(), buf.readFloat(),
                buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readInt(),
                buf.readOptional(FriendlyByteBuf::readGlobalPos), buf.readLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
