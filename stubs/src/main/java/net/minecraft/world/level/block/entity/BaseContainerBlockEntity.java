// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding a fixed row of item slots.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's, there is no menu, lock or custom name.
 */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected final List<ItemStack> items;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // An out-of-range slot throws here and in removeItemNoUpdate, where Minecraft's gives an
        // empty stack.
        ItemStack s = items.get(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(count);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Unlike Minecraft's, the stack's count is not clamped to the slot limit.
        items.set(slot, stack);
        setChanged();
    }

    /**
     * Checks only removal; Minecraft's also requires the player to be within reach.
     */
    public boolean stillValid(Player player) { return !isRemoved(); }

    @Override
    public void clearContent() { Collections.fill(items, ItemStack.EMPTY); }

    @Override
    public void setChanged() { super.setChanged(); }

    /** Writes the non-empty slots as an "Items" list of stacks with a "Slot" byte. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag slot = new CompoundTag();
            slot.putByte("Slot", (byte) i);
            list.add(items.get(i).save(registries, slot));
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        clearContent();
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slot = list.getCompound(i);
            int s = slot.getByte("Slot") & 255;
            if (s < items.size()) items.set(s, ItemStack.parseOptional(registries, slot));
        }
    }
}
