// Stand-in for NeoForge's NetworkRegistry: payload id -> (codec, client handler, server handler); delivers payloads through their codec.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new HashMap<>();
    private static final Set<Connection> MOCK = Collections.newSetFromMap(new WeakHashMap<>());

    private static final class Registration<T extends CustomPacketPayload> {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
        IPayloadHandler<T> toClient, toServer;
    }

    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        Registration<T> r = (Registration<T>) PAYLOADS.computeIfAbsent(type.id(), id -> new Registration<>());
        if ((toClient ? r.toClient : r.toServer) != null) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        r.codec = codec;
        if (toClient) r.toClient = handler; else r.toServer = handler;
    }

    /** Marks a game-test connection (no real client behind it); the host may check isMock before delivering. */
    public static void configureMockConnection(Connection connection) { MOCK.add(connection); }

    public static boolean isMock(Connection connection) { return MOCK.contains(connection); }

    public static boolean hasHandler(CustomPacketPayload.Type<?> type, boolean toClient) {
        Registration<?> r = PAYLOADS.get(type.id());
        return r != null && (toClient ? r.toClient : r.toServer) != null;
    }

    /**
     * Sends a payload across: encodes it with its registered StreamCodec into a fresh buffer, decodes a copy and hands
     * the copy to the receiving side's handler, whose context player is the receiver (the local player on the client,
     * the ServerPlayer on the server).
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient, Player receiver) {
        Registration<T> r = (Registration<T>) PAYLOADS.get(payload.type().id());
        IPayloadHandler<T> handler = r == null ? null : toClient ? r.toClient : r.toServer;
        if (handler == null) throw new IllegalStateException("No " + (toClient ? "client" : "server") + " handler for payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.level().registryAccess());
        r.codec.encode(buf, (T) payload);
        T copy = r.codec.decode(buf);
        handler.handle(copy, () -> receiver);
    }
}
