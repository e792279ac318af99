// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's server-side connection; send() delivers in-process, and a
// teleport moves the local client's player at once.
package net.minecraft.server.network;

import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final MinecraftServer server;
    public final Connection connection;
    public ServerPlayer player;
    private final int latency;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.latency = cookie.latency();
        player.connection = this;
    }

    /** A vanilla packet: the local client receives it; a mock connection drops it. */
    public void send(Packet<?> packet) {
        if (!connection.isConnected() || !connection.local) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getConnection() != null) mc.getConnection().receive(packet);
    }

    /** A custom payload goes through its StreamCodec to the client handler registered for it. */
    public void send(CustomPacketPayload payload) {
        if (!connection.isConnected() || !connection.local) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) NetworkRegistry.deliver(payload, true, mc.player);
    }

    /** The local client and NeoForge's mock game-test clients have every payload registered; a plain connection none. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return (connection.local || NetworkRegistry.isMock(connection)) && NetworkRegistry.hasHandler(type, true);
    }

    public int latency() { return latency; }

    public void teleport(double x, double y, double z, float yRot, float xRot) { teleport(x, y, z, yRot, xRot, Set.of()); }

    /** Moves the player; the local client's player moves at once too, as the position packet (ahead of any later packet) does. */
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        player.absMoveTo(x, y, z, yRot, xRot);
        Minecraft mc = Minecraft.getInstance();
        if (connection.local && mc != null && mc.player != null && mc.player.getUUID().equals(player.getUUID())) mc.player.absMoveTo(x, y, z, yRot, xRot);
    }

    public void disconnect(Component reason) {
        if (!connection.isConnected()) return;
        connection.disconnect(reason);
        player.disconnect();
        server.getPlayerList().remove(player);
    }

    /** The server ticks each connected player through its connection, as the game does. */
    public void tick() { player.doTick(); }
}
