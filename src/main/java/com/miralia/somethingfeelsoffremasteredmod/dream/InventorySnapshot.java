package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.mojang.serialization.Codec;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Item-identity snapshot of a player's inventory: item counts summed by registry id.
 *
 * <p>Stacks are keyed on their {@link Item} only; components, damage and slot position are not
 * compared. Items inside bundles and containers are counted too, up to two levels deep.
 */
public final class InventorySnapshot {

    /**
     * Shared empty snapshot. LENIENT_CODEC's fallback supplier returns this instance.
     */
    public static final InventorySnapshot EMPTY = new InventorySnapshot(Map.of());

    public static final Codec<InventorySnapshot> CODEC = Codec
            .unboundedMap(ResourceLocation.CODEC, Codec.INT)
            .xmap(InventorySnapshot::new, InventorySnapshot::counts);

    /**
     * Same map format as CODEC. The fallback supplier yields EMPTY.
     */
    public static final Codec<InventorySnapshot> LENIENT_CODEC =
            LedgerCodecs.withFallback(CODEC, () -> EMPTY);

    private final Map<ResourceLocation, Integer> counts;

    private InventorySnapshot(Map<ResourceLocation, Integer> counts) {
        // Map.copyOf makes an unmodifiable copy, so counts() can hand it out directly. It throws
        // on a null key or value. Its iteration order is unspecified, so the insertion order of
        // the LinkedHashMap passed in is not kept.
        this.counts = Map.copyOf(counts);
    }

    /** Capture every slot of the player's inventory: hotbar, pack, armour and offhand. */
    public static InventorySnapshot capture(Player player) {
        return new InventorySnapshot(countItems(player.getInventory()));
    }

    /** Every item in {@code inventory}, summed by id. */
    public static Map<ResourceLocation, Integer> countItems(Inventory inventory) {
        Map<ResourceLocation, Integer> counts = new java.util.LinkedHashMap<>();
        // getContainerSize covers hotbar + pack + armour + offhand in one pass.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // Top-level stacks start at depth 0.
            count(counts, inventory.getItem(slot), 0);
        }
        return counts;
    }

    /** {@link #countItems(Inventory) countItems} plus the given extra stacks, such as the cursor. */
    public static Map<ResourceLocation, Integer> countItems(Inventory inventory, List<ItemStack> alsoHeld) {
        Map<ResourceLocation, Integer> counts = countItems(inventory);
        // Extra stacks also start at depth 0, so a bundle held on the cursor has its contents
        // counted as well.
        for (ItemStack stack : alsoHeld) count(counts, stack, 0);
        return counts;
    }

    /**
     * Adds a stack to the counts, descending into the items carried inside bundles and containers.
     * Recursion stops at depth 2.
     */
    private static void count(Map<ResourceLocation, Integer> counts, ItemStack stack, int depth) {
        if (stack.isEmpty()) return;
        // The holder is counted before its contents. A bundle holding 5 arrows adds 1 bundle and 5
        // arrows.
        counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount(), Integer::sum);
        // Example: a shulker box (0) holding a bundle (1) holding arrows (2). The arrows are
        // counted, but nothing inside a depth-2 stack is opened.
        if (depth >= 2) return;

        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            for (ItemStack inner : bundle.items()) count(counts, inner, depth + 1);
        }
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            for (ItemStack inner : container.nonEmptyItems()) count(counts, inner, depth + 1);
        }
    }

    /**
     * Puts a stack into the inventory, topping up matching stacks first and then using free slots.
     * Whatever does not fit stays in {@code stack}.
     */
    public static void insert(Inventory inventory, ItemStack stack) {
        // Each pass either moves at least one item or breaks, so the loop ends.
        while (!stack.isEmpty()) {
            int slot = inventory.getSlotWithRemainingSpace(stack);
            if (slot < 0) slot = inventory.getFreeSlot();
            // The leftover count stays in stack for the caller.
            if (slot < 0) break; // No room left.

            ItemStack in = inventory.getItem(slot);
            if (in.isEmpty()) {
                inventory.setItem(slot, stack.split(Math.min(stack.getCount(), inventory.getMaxStackSize(stack))));
            } else {
                // Room is capped by both the inventory's limit and the item's own limit. Example:
                // limits 64 and 16 with 10 held gives room 6.
                int room = Math.min(inventory.getMaxStackSize(in), in.getMaxStackSize()) - in.getCount();
                // A slot reported with space but actually full would otherwise move 0 items and
                // loop forever.
                if (room <= 0) break;
                int moved = Math.min(room, stack.getCount());
                in.grow(moved);
                stack.shrink(moved);
            }
        }
        inventory.setChanged();
    }

    public Map<ResourceLocation, Integer> counts() {
        return counts;
    }

    /** Count of {@code item} in the snapshot. */
    public int count(Item item) {
        // An item that is not in the snapshot counts as 0.
        return counts.getOrDefault(BuiltInRegistries.ITEM.getKey(item), 0);
    }

    public boolean isEmpty() {
        return counts.isEmpty();
    }

    /**
     * What {@code player} has beyond this snapshot, by id. Only the surplus over the snapshot's count
     * is reported.
     */
    public Map<ResourceLocation, Integer> excessOver(Player player) {
        return excessOver(player, List.of());
    }

    public Map<ResourceLocation, Integer> excessOver(Player player, List<ItemStack> alsoHeld) {
        Map<ResourceLocation, Integer> excess = new java.util.LinkedHashMap<>();
        countItems(player.getInventory(), alsoHeld).forEach((id, now) -> {
            // Example: snapshot 3, now 5, surplus 2. Ids absent from the snapshot count their
            // whole amount.
            int surplus = now - counts.getOrDefault(id, 0);
            if (surplus > 0) excess.put(id, surplus);
        });
        return excess;
    }

    /**
     * What this snapshot holds that {@code player} no longer has, by id. Empty means nothing is
     * missing.
     *
     * <p>Only stackable items are reported; air and items with a max stack size of 1 are skipped.
     */
    public Map<ResourceLocation, Integer> missingFrom(Player player) {
        return missingFrom(player, List.of());
    }

    public Map<ResourceLocation, Integer> missingFrom(Player player, List<ItemStack> alsoHeld) {
        Map<ResourceLocation, Integer> now = countItems(player.getInventory(), alsoHeld);
        Map<ResourceLocation, Integer> missing = new java.util.LinkedHashMap<>();
        counts.forEach((id, had) -> {
            // Example: snapshot 10, now 4, lack 6. Ids the player gained are never reported here.
            int lack = had - now.getOrDefault(id, 0);
            if (lack <= 0) return;
            Item item = BuiltInRegistries.ITEM.get(id);
            // An id no longer in the item registry resolves to air and is skipped, as are
            // unstackable items such as tools.
            if (item == Items.AIR || new ItemStack(item).getMaxStackSize() <= 1) return;
            missing.put(id, lack);
        });
        return missing;
    }

    /**
     * Strip the surplus over this snapshot out of {@code player}'s inventory, then out of
     * {@code alsoHeld}.
     *
     * @return how many items were removed
     */
    public int removeExcess(Player player) {
        return removeExcess(player, List.of());
    }

    public int removeExcess(Player player, List<ItemStack> alsoHeld) {
        // The surplus covers the inventory and alsoHeld together, so both may need to give items
        // back.
        Map<ResourceLocation, Integer> excess = excessOver(player, alsoHeld);
        if (excess.isEmpty()) return 0;

        Inventory inventory = player.getInventory();
        int removed = 0;
        // Walk the slots back to front, bundles and containers first: one taken carries its
        // contents away, and those count against the surplus before loose stacks give any up.
        for (boolean holders : new boolean[] {true, false}) {
            for (int slot = inventory.getContainerSize() - 1; slot >= 0 && !excess.isEmpty(); slot--) {
                ItemStack stack = inventory.getItem(slot);
                if (holders != (stack.has(DataComponents.BUNDLE_CONTENTS) || stack.has(DataComponents.CONTAINER))) continue;
                int take = takeSurplus(excess, stack);
                // A fully shrunk stack is replaced with the shared empty stack.
                if (take > 0 && stack.isEmpty()) inventory.setItem(slot, ItemStack.EMPTY);
                removed += take;
            }
        }

        // Only the inventory is marked changed. Stacks in alsoHeld are shrunk in place, and the
        // caller must handle those.
        if (removed > 0) inventory.setChanged();

        // Whatever surplus is left comes out of the extra stacks, last first.
        for (int i = alsoHeld.size() - 1; i >= 0 && !excess.isEmpty(); i--) {
            removed += takeSurplus(excess, alsoHeld.get(i));
        }
        return removed;
    }

    /** Shrinks {@code stack} against {@code excess}, updates {@code excess} and returns the amount taken. */
    private static int takeSurplus(Map<ResourceLocation, Integer> excess, ItemStack stack) {
        if (stack.isEmpty()) return 0;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Integer surplus = excess.get(id);
        if (surplus == null) return 0;

        // Example: surplus 5 on a stack of 3 takes 3, leaving 2 for later stacks.
        int take = Math.min(surplus, stack.getCount());
        // The taken holders carry their contents away, so those count against the surplus too.
        Map<ResourceLocation, Integer> gone = new LinkedHashMap<>();
        count(gone, stack.copyWithCount(take), 0);
        stack.shrink(take);
        // Entries are dropped at zero so the callers' isEmpty() checks can end their loops early.
        gone.forEach((key, n) -> excess.computeIfPresent(key, (k, left) -> left - n > 0 ? left - n : null));
        return take;
    }
}
