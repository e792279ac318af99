/*
 * Defines a network payload naming a camera effect kind with a duration in ticks, a strength, an
 * optional world anchor and a shield id. Its stream codec writes these fields in that order and
 * reads them back the same way.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * A brief per-player screen effect, with an optional anchor position.
 *
 * <p>{@link #shieldId} ties the effect to a client shield; {@code 0} means
 * "nothing shielded", which is what the {@link #of} factory produces.
 */
public record CameraEffectPayload(Kind kind, int durationTicks, float strength,
                                   Optional<Vec3> anchor,
                                   int shieldId)
        implements CustomPacketPayload {

    public static final Type<CameraEffectPayload> TYPE = NetCodecs.type("camera_effect");

    /**
     * The decoder looks kinds up in Kind.values(), so reordering or inserting constants changes
     * what an encoded kind means.
     */
    public enum Kind {
        DOLLY_ZOOM,
        HELD_BREATH,
        BLACKOUT_IN,
        BLACKOUT_OUT,
        SLEEP_FADE,
        OUT_OF_BODY,
        HOUSE_LIGHTS,
        SILENCE
    }

    /**
     * Shortcut for the common case: no anchor and a shield id of 0.
     */
    public static CameraEffectPayload of(Kind kind, int durationTicks, float strength) {
        return new CameraEffectPayload(kind, durationTicks, strength,
                Optional.empty(), 0);
    }

    /**
     * The decoder reads fields in exactly the writer's order; changing one side without the other
     * shifts every later field.
     */
    public static final StreamCodec<FriendlyByteBuf, CameraEffectPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> { NetCodecs.writeEnumByte(buf, p.kind);
                        buf.writeVarInt(p.durationTicks); buf.writeFloat(p.strength);
                        // writeOptional writes a presence flag first, then the vector only when it
                        // is present.
                        buf.writeOptional(p.anchor, NetCodecs::writeVec3);
                        buf.writeVarInt(p.shieldId); },
                    buf -> new CameraEffectPayload(NetCodecs.readEnumByte(buf, Kind.values()),
                            buf.readVarInt(), buf.readFloat(),
                            buf.readOptional(NetCodecs::readVec3), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
