/*
 * Sends a recorded path to the client as an id, a kind, an absolute origin and compact samples.
 * Each TrackPoint keeps its position relative to the origin in 1/32-block shorts and each angle in
 * one byte. of() packs real values, while offset(), yawDegrees() and pitchDegrees() unpack them.
 * Both the constructor and the reader hold the list to MAX_POINTS.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A compressed path for a client to render — a phantom's remnant, or a GALLERY_LOOP track.
 * Points are integer offsets from the origin, and the point list is capped.
 */
public record TrackPayload(int phantomId, Kind kind, Vec3 origin, List<TrackPoint> points)
        implements CustomPacketPayload {

    public static final Type<TrackPayload> TYPE = NetCodecs.type("track");

    public static final int MAX_POINTS = 400;

    public enum Kind { REMNANT, GALLERY_LOOP }

    public TrackPayload {
        points = List.copyOf(points.size() > MAX_POINTS ? points.subList(0, MAX_POINTS) : points);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static TrackPayload readTrack(FriendlyByteBuf buf) {
        // Reads id, kind, the three origin doubles, then the point list, the exact order
        // writeTrack uses.
        return new TrackPayload(buf.readVarInt(), NetCodecs.readEnumByte(buf, Kind.values()),
                NetCodecs.readVec3(buf), NetCodecs.readList(buf, MAX_POINTS, TrackPoint::read));
    }

    private static void writeTrack(FriendlyByteBuf buf, TrackPayload p) {
        buf.writeVarInt(p.phantomId);
        NetCodecs.writeEnumByte(buf, p.kind);
        NetCodecs.writeVec3(buf, p.origin);
        NetCodecs.writeList(buf, p.points, MAX_POINTS, (b, point) -> point.write(b));
    }

    public static final StreamCodec<FriendlyByteBuf, TrackPayload> STREAM_CODEC =
            StreamCodec.of(TrackPayload::writeTrack, TrackPayload::readTrack);

    /**
     * One path sample: integer offsets from the origin in 1/32 blocks, byte-packed yaw and pitch,
     * and pose flags.
     */
    public record TrackPoint(short dx, short dy, short dz, byte yaw, byte pitch, byte flags) {

        /**
         * Single-bit masks meant to be OR-ed into flags; a value of 9 (SWING | ON_GROUND) makes
         * has(SWING) and has(ON_GROUND) true.
         */
        public static final int SWING = 1, SNEAK = 1 << 1, SPRINT = 1 << 2, ON_GROUND = 1 << 3;

        /** Offsets are stored in units of 1/32 of a block. */
        private static final double QUANTUM = 32.0;

        /**
         * An angle maps to 256 steps per turn and the cast keeps the low 8 bits, so 90° becomes
         * 64, 270° becomes 192 stored as -64, and 400° wraps to 28.
         */
        public static TrackPoint of(double dx, double dy, double dz, float yaw, float pitch, int flags) {
            return new TrackPoint(pack(dx), pack(dy), pack(dz),
                    (byte) Mth.floor(yaw * 256f / 360f), (byte) Mth.floor(pitch * 256f / 360f),
                    (byte) flags);
        }

        /** The offset from the track's origin, back in blocks. */
        public Vec3 offset() {
            // A stored dx of 48 comes back as 1.5 blocks.
            return new Vec3(dx / QUANTUM, dy / QUANTUM, dz / QUANTUM);
        }

        public float yawDegrees() {
            // The byte is signed, so the result lies in [-180, 180); the stored -64 reads as -90°,
            // the same heading as 270°.
            return yaw * 360f / 256f;
        }

        public float pitchDegrees() {
            return pitch * 360f / 256f;
        }

        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        private static short pack(double blocks) {
            // Rounds to the nearest 1/32 block and clamps to the short range, so offsets beyond
            // about ±1024 blocks pin to the edge instead of wrapping.
            return (short) Mth.clamp(Math.round(blocks * QUANTUM), Short.MIN_VALUE, Short.MAX_VALUE);
        }

        /**
         * Nine bytes per point, in the order read consumes them.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeShort(dx);
            buf.writeShort(dy);
            buf.writeShort(dz);
            buf.writeByte(yaw);
            buf.writeByte(pitch);
            buf.writeByte(flags);
        }

        static TrackPoint read(FriendlyByteBuf buf) {
            return new TrackPoint(buf.readShort(), buf.readShort(), buf.readShort(),
                    buf.readByte(), buf.readByte(), buf.readByte());
        }
    }
}
