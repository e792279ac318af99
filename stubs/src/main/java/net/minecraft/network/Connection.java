// Stand-in for Minecraft's Connection: one end of a player's network link (a Netty handler), here in-process.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    /** True when the host's own client is at the other end, so packets reach Minecraft.getInstance(). */
    public boolean local;
    private Channel channel;
    private boolean connected = true;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) { channel = ctx.channel(); }

    public PacketFlow getReceiving() { return receiving; }

    public boolean isConnected() { return connected; }

    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        if (channel != null) channel.close();
    }
}
