package com.miralia.somethingfeelsoffremasteredmod.client.text;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * While the local player has {@link ModEffects#MISREMEMBERING}, a newly hovered
 * item's name line sometimes shows the name of another item from their inventory
 * for a moment, then settles on the true name.
 * <p>
 * Display only, and only the name line is touched.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class TooltipTamper {
    private TooltipTamper() {} // pure util; the bus reads the @EventBusSubscriber hooks

    // ==================================================================
    // TUNABLES

    /** How long a swapped name holds before it settles on the true one. */
    static final long SHOW_MILLIS = 1_000L;

    /** Minimum time between two swaps. */
    static final long MIN_GAP_MILLIS = 20_000L;

    /** Chance that a newly hovered stack swaps at all. */
    static final float CHANCE = 0.25F;

    /** A stack not seen for longer than this counts as newly hovered. */
    private static final long HOVER_GAP_MILLIS = 150L;

    private static final RandomSource RANDOM = RandomSource.create();

    /** The stack currently hovered, and when it first appeared. */
    private static @Nullable ItemStack hovered;
    private static long hoverStart;
    private static long lastSeen;

    /** When we last swapped at all. */
    private static long lastSwap = -MIN_GAP_MILLIS;

    /** The false name rolled for the current hover, so re-renders within the window agree. */
    private static @Nullable Component falseName;

    /**
     * LOW runs after TextCorruption's NORMAL handler, so a false name replaces any drift on line 0
     * while it shows.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onTooltip(ItemTooltipEvent event) {
        Player player = event.getEntity();
        List<Component> tooltip = event.getToolTip();

        // The local player only.
        if (player == null || player != Minecraft.getInstance().player) return;
        if (tooltip.isEmpty()) return;

        // Only while the effect is active.
        if (!player.hasEffect(ModEffects.MISREMEMBERING)) return;

        ItemStack stack = event.getItemStack();
        long now = Util.getMillis();

        // A new stack (or one we looked away from): roll once for this hover.
        if (hovered == null || !ItemStack.isSameItemSameComponents(stack, hovered)
                || now - lastSeen > HOVER_GAP_MILLIS) {
            // A copy, so later changes to the live stack don't change what is compared against.
            hovered = stack.copy();
            hoverStart = now;
            // The roll happens once per hover, even when it yields null. A failed roll leaves the
            // whole hover untouched.
            falseName = roll(player, stack, now);
        }

        lastSeen = now;
        // Example: a hover starting at t shows the false name until t+999 ms and the true name
        // from t+1000.
        if (falseName != null && now - hoverStart < SHOW_MILLIS) {
            tooltip.set(0, falseName);
        }
        // Past the window: the true line is left at index 0.
    }

    /** The name to show first — or {@code null} to leave the tooltip as it is. */
    private static @Nullable Component roll(Player player, ItemStack stack, long now) {
        // lastSwap starts at -MIN_GAP_MILLIS, so this check passes for any now of 0 or more before
        // the first swap.
        if (now - lastSwap < MIN_GAP_MILLIS) return null;
        if (RANDOM.nextFloat() >= CHANCE) return null;

        // Another item from the player's inventory, never the hovered one itself.
        Inventory inv = player.getInventory();
        List<ItemStack> others = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack other = inv.getItem(i);
            // Only the item type is compared, so another stack of the same item with a different
            // name is excluded too.
            if (!other.isEmpty() && other.getItem() != stack.getItem()) others.add(other);
        }
        if (others.isEmpty()) return null;

        // The gap restarts only when a name is actually picked. A failed chance or an empty
        // inventory does not restart it.
        lastSwap = now;
        return tooltipName(others.get(RANDOM.nextInt(others.size())));
    }

    /**
     * An item's tooltip name line: the hover name in the rarity style, italic when
     * the stack has a custom name.
     */
    static Component tooltipName(ItemStack stack) {
        // Wrapping the hover name in an empty parent puts the rarity style on a new outer
        // component.
        MutableComponent name = Component.empty()
                .append(stack.getHoverName())
                .withStyle(stack.getRarity().getStyleModifier());
        // MutableComponent.withStyle changes this component in place, so the return value is not
        // needed.
        if (stack.has(DataComponents.CUSTOM_NAME)) name.withStyle(ChatFormatting.ITALIC);
        return name;
    }
}
