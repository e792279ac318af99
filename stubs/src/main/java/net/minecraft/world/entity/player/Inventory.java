// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armor slots and offhand, with the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    public final List<ItemStack> items = slots(INVENTORY_SIZE);
    public final List<ItemStack> armor = slots(4);
    public final List<ItemStack> offhand = slots(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    private static List<ItemStack> slots(int n) { return new ArrayList<>(Collections.nCopies(n, ItemStack.EMPTY)); }

    public static int getSelectionSize() { return 9; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    public boolean isEmpty() {
        for (List<ItemStack> c : compartments) for (ItemStack s : c) if (!s.isEmpty()) return false;
        return true;
    }
    public ItemStack getItem(int slot) {
        for (List<ItemStack> c : compartments) {
            if (slot < c.size()) return c.get(slot);
            slot -= c.size();
        }
        return ItemStack.EMPTY;
    }
    public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> c : compartments) {
            if (slot < c.size()) { c.set(slot, stack); return; }
            slot -= c.size();
        }
    }
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack r = s.split(count);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return r;
    }
    public void removeItem(ItemStack stack) {
        for (List<ItemStack> c : compartments) for (int i = 0; i < c.size(); i++) if (c.get(i) == stack) { c.set(i, ItemStack.EMPTY); return; }
    }
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }
    /**
     * Empty here; Minecraft counts changes in it.
     */
    public void setChanged() {}
    public void clearContent() { for (List<ItemStack> c : compartments) Collections.fill(c, ItemStack.EMPTY); }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelected(), stack)) return selected;
        if (hasRemainingSpaceForItem(offhand.get(0), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }
    private boolean hasRemainingSpaceForItem(ItemStack in, ItemStack stack) {
        return !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && in.isStackable() && in.getCount() < getMaxStackSize(in);
    }
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        return -1;
    }
    public int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i).is(item)) n += getItem(i).getCount();
        return n;
    }

    /** Puts as much of the stack as fits into the inventory (the stack shrinks); true if all of it went in. */
    public boolean add(ItemStack stack) { return add(-1, stack); }
    /**
     * Returns true only when the whole stack went in, unlike Minecraft, which returns true when
     * any of it went in, or when nothing fit and the player has infinite materials, in which case
     * it empties the stack.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == -1 && stack.isDamaged()) slot = getFreeSlot();
        if (slot >= 0) {
            if (!getItem(slot).isEmpty()) return false;
            setItem(slot, stack.copyAndClear());
            return true;
        }
        while (!stack.isEmpty()) {
            int at = getSlotWithRemainingSpace(stack);
            if (at == -1) at = getFreeSlot();
            if (at == -1) break;
            ItemStack in = getItem(at);
            if (in.isEmpty()) {
                setItem(at, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
            } else {
                int move = Math.min(stack.getCount(), getMaxStackSize(in) - in.getCount());
                in.grow(move);
                stack.shrink(move);
            }
        }
        return stack.isEmpty();
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            int slot = i < INVENTORY_SIZE ? i : i < SLOT_OFFHAND ? 100 + i - INVENTORY_SIZE : 150;
            CompoundTag t = new CompoundTag();
            t.putByte("Slot", (byte) slot);
            list.add(s.save(player.registryAccess(), t));
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int slot = t.getByte("Slot") & 255;
            ItemStack s = ItemStack.parseOptional(player.registryAccess(), t);
            if (slot < 36) items.set(slot, s);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, s);
            else if (slot == 150) offhand.set(0, s);
        }
    }
}
