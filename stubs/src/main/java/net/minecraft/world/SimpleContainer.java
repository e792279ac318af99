// Stand-in for Minecraft's SimpleContainer: a container backed by a list of stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) { items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY)); }

    public int getContainerSize() { return items.size(); }
    public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack r = s.split(count);
        if (s.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return r;
    }
    public ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItem(slot); items.set(slot, ItemStack.EMPTY); return s; }
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    public void setChanged() {}
    public void clearContent() { Collections.fill(items, ItemStack.EMPTY); }
}
