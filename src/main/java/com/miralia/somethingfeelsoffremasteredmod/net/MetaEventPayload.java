package com.miralia.somethingfeelsoffremasteredmod.net;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: one fourth-wall fake output. {@code templateId} selects an
 * entry in {@link MetaTemplates} for the given {@link MetaKind}, and
 * {@code args} carries only typed positional {@link MetaArg}s.
 */
public record MetaEventPayload(
        MetaKind kind,
        /** Which {@link MetaTemplates} entry for {@code kind}. */
        int templateId,
        int seed,
        /** Requested lifetime in ticks, never negative when built by {@link #create}. */
        int durationTicks,
        /** Shield owner; must be positive for {@link MetaKind#shielded()} kinds. */
        int shieldId,
        /** Positional, capped at {@link #MAX_ARGS}. */
        List<MetaArg> args
) implements CustomPacketPayload {

    public static final Type<MetaEventPayload> TYPE = NetCodecs.type("meta_event");

    public static final int MAX_ARGS = 4;

    /**
     * The writer and reader must list the fields in the same order, because the wire carries no
     * field tags.
     */
    public static final StreamCodec<FriendlyByteBuf, MetaEventPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                NetCodecs.writeEnumByte(buf, p.kind);
                buf.writeVarInt(p.templateId);
                buf.writeInt(p.seed);
                buf.writeVarInt(p.durationTicks);
                buf.writeVarInt(p.shieldId);
                // Each arg writes its own type byte followed by any payload, so MetaArg.read can
                // decode it without outside context.
                NetCodecs.writeList(buf, p.args, MAX_ARGS, (b, arg) -> arg.write(b));
            },
            buf -> new MetaEventPayload(
                    NetCodecs.readEnumByte(buf, MetaKind.all()),
                    buf.readVarInt(),
                    buf.readInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    NetCodecs.readList(buf, MAX_ARGS, MetaArg::read)
            )
    );

    /**
     * As in FinalePayload, longer lists keep their first MAX_ARGS entries, and List.copyOf throws
     * on a null list or a null element.
     */
    public MetaEventPayload {
        args = List.copyOf(args.size() > MAX_ARGS ? args.subList(0, MAX_ARGS) : args);
    }

    /**
     * Builds a payload with {@code durationTicks} and {@code shieldId} clamped
     * to be non-negative, or returns empty (and logs at debug) if it is not
     * {@link #isValid() valid}.
     */
    public static Optional<MetaEventPayload> create(final MetaKind kind, final int templateId,
                                                    final int seed, final int durationTicks,
                                                    final int shieldId,
                                                    final List<MetaArg> args) {
        // Clamping happens before validation, so a negative shieldId on a shielded kind becomes 0
        // and is then dropped. For example, -3 on FREEZE returns empty.
        final MetaEventPayload payload = new MetaEventPayload(
                kind, templateId, seed, Math.max(0, durationTicks),
                Math.max(0, shieldId), args);
        if (!payload.isValid()) {
            MiraLia.LOGGER.debug(
                    "[SFO] dropped meta event {} template {} (invalid)", kind, templateId);
            return Optional.empty();
        }
        return Optional.of(payload);
    }

    /**
     * Shielded kinds need a positive {@code shieldId}, and the args must match
     * the template's expected shape.
     */
    public boolean isValid() {
        // A shieldId of 0 counts as "no shield", so shielded kinds need 1 or more. Only create()
        // enforces this; the constructor and codec accept any value.
        if (kind.shielded() && shieldId <= 0) {
            return false;
        }
        // This also fails for an unknown (kind, templateId) pair. Kinds without templates pass
        // only with id 0 and no args.
        return MetaTemplates.argsMatch(kind, templateId, args);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
