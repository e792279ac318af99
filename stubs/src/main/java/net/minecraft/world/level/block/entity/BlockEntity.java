// Stand-in for Minecraft's BlockEntity: extra per-position data of a block, saved as NBT.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    @Nullable
    protected Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { blockState = state; }

    @Nullable
    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { remove = true; }

    public void clearRemoved() { remove = false; }

    /** Marks the chunk holding this block entity as needing a save. */
    public void setChanged() {
        // Unlike Minecraft's, comparators next to it are not updated.
        if (level != null) level.getChunkAt(worldPosition).setUnsaved(true);
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    /**
     * Only loadAdditional runs; Minecraft's also reads the stored data components.
     */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
}
