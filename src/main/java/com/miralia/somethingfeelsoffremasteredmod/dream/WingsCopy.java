package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.entity.vehicle.MinecartFurnace;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.ItemFrameItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Helpers for copying a place into the Wings: which blocks get an inert prop, which are plain
 * storage, which still hold items, and which entities and items hold or place item holders.
 */
public final class WingsCopy {
    private WingsCopy() {}

    /** The state to place in a copy: the prop's mimic of {@code state} if it has one, else unchanged. */
    public static BlockState inert(BlockState state) {
        // An existing prop is returned unchanged, so inert(inert(s)) equals inert(s).
        if (state.getBlock() instanceof WingsPropBlock) return state;
        WingsPropBlock prop = WingsProps.propFor(state.getBlock());
        return prop == null ? state : prop.mimic(state);
    }

    /** Whether a prop exists for this block. */
    public static boolean movesItems(BlockState state) {
        // True only when WingsProps has a prop for the block.
        return WingsProps.propFor(state.getBlock()) != null;
    }

    /** Chests, barrels, shulker boxes and decorated pots, including anything tagged as a chest or barrel. */
    public static boolean plainStorage(BlockState state) {
        return state.getBlock() instanceof ChestBlock
                || state.getBlock() instanceof BarrelBlock
                || state.getBlock() instanceof ShulkerBoxBlock
                || state.getBlock() instanceof DecoratedPotBlock
                || state.is(Tags.Blocks.CHESTS)
                || state.is(Tags.Blocks.BARRELS);
    }

    /**
     * Whether the block at {@code pos} may hold items that are not accounted for: a block with a prop,
     * a container block entity, or anything exposing an item handler. Air, props and plain storage are
     * never unsafe.
     */
    public static boolean unsafeAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Checked before movesItems, so plain storage counts as safe even if a prop is registered
        // for it.
        if (state.isAir() || state.getBlock() instanceof WingsPropBlock || plainStorage(state)) return false;
        if (movesItems(state)) return true;
        // The block entity is read only when the state says there is one.
        BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        if (blockEntity instanceof Container) return true;
        // Vanilla blocks without a block entity hold no items; anything else is asked for a handler.
        if (blockEntity == null && "minecraft".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) return false;
        return WingsItemGuard.realHandler(level, pos, state, blockEntity) != null;
    }

    /**
     * Removes and returns the items held at {@code pos}, from a container or else from its item
     * handler.
     */
    public static List<ItemStack> empty(Level level, BlockPos pos) {
        List<ItemStack> items = new ArrayList<>();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Slots are taken without per-slot updates, then marked changed once.
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.removeItemNoUpdate(slot);
                if (!stack.isEmpty()) items.add(stack);
            }
            container.setChanged();
            return items;
        }
        // Unlike unsafeAt, a block without a block entity is never asked for a handler here, so it
        // yields nothing.
        if (blockEntity == null) return items;
        IItemHandler handler = WingsItemGuard.realHandler(level, pos, blockEntity.getBlockState(), blockEntity);
        if (handler == null) return items;
        try {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                // Bounded number of extractions per slot, in case a handler never runs dry.
                for (int guard = 0; guard < 64; guard++) {
                    // Not simulated: the items really leave the handler.
                    ItemStack stack = handler.extractItem(slot, Integer.MAX_VALUE, false);
                    if (stack.isEmpty()) break;
                    items.add(stack);
                }
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO] could not empty the store at {} in the Wings", pos, e);
        }
        return items;
    }

    /** Whether an entity holds items. */
    public static boolean itemHolder(Entity entity) {
        return entity instanceof ContainerEntity
                || entity instanceof Container
                || entity instanceof MinecartFurnace
                || entity instanceof ItemFrame
                || entity instanceof ArmorStand && !entity.getTags().contains("sfo_dream");
    }

    /** Whether using this item places an entity that can hold items: minecarts, boats, armor stands, item frames. */
    public static boolean placesItemHolder(ItemStack stack) {
        return stack.getItem() instanceof MinecartItem
                || stack.getItem() instanceof BoatItem
                || stack.getItem() instanceof ArmorStandItem
                || stack.getItem() instanceof ItemFrameItem;
    }
}
