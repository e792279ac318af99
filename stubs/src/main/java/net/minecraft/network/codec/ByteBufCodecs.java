// Stand-in for Minecraft's ByteBufCodecs: stock StreamCodecs.
package net.minecraft.network.codec;

import java.util.Optional;

import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, PropertyMap> GAME_PROFILE_PROPERTIES = StreamCodec.of((buf, map) -> {
        if (map.size() > 16) throw new EncoderException("Too many game profile properties: " + map.size());
        VarInt.write(buf, map.size());
        for (Property p : map.values()) {
            Utf8String.write(buf, p.name(), 64);
            Utf8String.write(buf, p.value(), 32767);
            buf.writeBoolean(p.signature() != null);
            if (p.signature() != null) Utf8String.write(buf, p.signature(), 1024);
        }
    }, buf -> {
        int n = VarInt.read(buf);
        if (n > 16) throw new DecoderException("Too many game profile properties: " + n);
        PropertyMap map = new PropertyMap();
        for (int i = 0; i < n; i++) {
            String name = Utf8String.read(buf, 64), value = Utf8String.read(buf, 32767);
            map.put(name, new Property(name, value, buf.readBoolean() ? Utf8String.read(buf, 1024) : null));
        }
        return map;
    });

    static StreamCodec<ByteBuf, String> stringUtf8(int max) { return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, max), buf -> Utf8String.read(buf, max)); }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, v) -> {
            buf.writeBoolean(v.isPresent());
            v.ifPresent(x -> codec.encode(buf, x));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }
}
