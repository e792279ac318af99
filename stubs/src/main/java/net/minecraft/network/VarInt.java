// Stand-in for Minecraft's VarInt: 7-bits-per-byte variable-length ints.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public class VarInt {
    public static int read(ByteBuf buf) {
        int value = 0, shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            // This throws a DecoderException; the game throws a plain RuntimeException with this
            // message.
            if (shift > 35) throw new DecoderException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return buf.writeByte(value);
    }
}
