// Stand-in for Minecraft's AbstractMinecartContainer: a minecart with item slots (saved as "Items").
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecartContainer extends AbstractMinecart implements ContainerEntity {
    private final SimpleContainer items;

    protected AbstractMinecartContainer(EntityType<?> type, Level level, int size) {
        super(type, level);
        items = new SimpleContainer(size);
    }

    public int getContainerSize() { return items.getContainerSize(); }
    public boolean isEmpty() { return items.isEmpty(); }
    public ItemStack getItem(int slot) { return items.getItem(slot); }
    public ItemStack removeItem(int slot, int count) { return items.removeItem(slot, count); }
    public ItemStack removeItemNoUpdate(int slot) { return items.removeItemNoUpdate(slot); }
    public void setItem(int slot, ItemStack stack) { items.setItem(slot, stack); }
    public void setChanged() {}
    public void clearContent() { items.clearContent(); }

    /**
     * Writes only the slots, unlike Minecraft, which saves a pending loot table and its seed in
     * their place.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i).isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.putByte("Slot", (byte) i);
            list.add(getItem(i).save(registryAccess(), t));
        }
        tag.put("Items", list);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        clearContent();
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // Passes any slot byte to setItem, where Minecraft skips slots past the container
            // size.
            setItem(t.getByte("Slot") & 255, ItemStack.parseOptional(registryAccess(), t));
        }
    }
}
