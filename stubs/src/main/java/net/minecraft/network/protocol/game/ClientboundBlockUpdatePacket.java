// Stand-in for Minecraft's ClientboundBlockUpdatePacket: tells the client the state of one block.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) { this.pos = pos.immutable(); this.blockState = state; }
    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) { this(pos, level.getBlockState(pos)); }

    public BlockPos getPos() { return pos; }
    public BlockState getBlockState() { return blockState; }
    /**
     * Does nothing here; Minecraft hands the packet to the listener's block-update handler.
     */
    @Override public void handle(ClientGamePacketListener listener) {}
}
