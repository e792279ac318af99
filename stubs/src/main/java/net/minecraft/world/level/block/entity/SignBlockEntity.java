// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text, wax and who may edit it.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.DynamicOps;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;
    @Nullable
    private UUID playerWhoMayEdit;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }

    public SignText getFrontText() { return frontText; }

    public SignText getBackText() { return backText; }

    public SignText getText(boolean front) { return front ? frontText : backText; }

    public boolean setText(SignText text, boolean front) {
        // Returns true even when the text is unchanged; Minecraft's returns false then and sends
        // no update.
        if (front) frontText = text; else backText = text;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        return true;
    }

    public boolean isWaxed() { return isWaxed; }

    public boolean setWaxed(boolean waxed) {
        if (isWaxed == waxed) return false;
        isWaxed = waxed;
        // Unlike Minecraft's, no block update is sent to clients here.
        setChanged();
        return true;
    }

    @Nullable
    public UUID getPlayerWhoMayEdit() { return playerWhoMayEdit; }

    public void setAllowedPlayerEditor(@Nullable UUID player) { playerWhoMayEdit = player; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        SignText.DIRECT_CODEC.encodeStart(ops, frontText).result().ifPresent(t -> tag.put("front_text", t));
        SignText.DIRECT_CODEC.encodeStart(ops, backText).result().ifPresent(t -> tag.put("back_text", t));
        tag.putBoolean("is_waxed", isWaxed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        if (tag.contains("front_text")) SignText.DIRECT_CODEC.parse(ops, tag.getCompound("front_text")).result().ifPresent(t -> frontText = t);
        if (tag.contains("back_text")) SignText.DIRECT_CODEC.parse(ops, tag.getCompound("back_text")).result().ifPresent(t -> backText = t);
        isWaxed = tag.getBoolean("is_waxed");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this, (be, registries) -> be.getUpdateTag(registries)); }
}
