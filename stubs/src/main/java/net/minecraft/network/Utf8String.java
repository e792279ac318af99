// Stand-in for Minecraft's Utf8String: length-prefixed UTF-8 strings on a buffer.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

public class Utf8String {
    public static String read(ByteBuf buf, int max) {
        int len = VarInt.read(buf);
        if (len > max * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + max * 3 + ")");
        if (len < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        // Nothing checks that len bytes remain, so a short buffer fails inside the ByteBuf calls;
        // the game first throws a DecoderException that says not enough bytes are in the buffer.
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + len);
        if (s.length() > max) throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    public static void write(ByteBuf buf, CharSequence s, int max) {
        if (s.length() > max) throw new EncoderException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, b.length);
        buf.writeBytes(b);
    }
}
