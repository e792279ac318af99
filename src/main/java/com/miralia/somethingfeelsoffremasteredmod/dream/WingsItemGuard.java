package com.miralia.somethingfeelsoffremasteredmod.dream;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.EmptyItemHandler;

/**
 * Hides the item handlers of blocks and entities inside the Wings behind an
 * empty handler, unless the guard is lifted with {@link #unguarded}.
 */
@EventBusSubscriber(modid = "miralia", bus = EventBusSubscriber.Bus.MOD)
public final class WingsItemGuard {
    private WingsItemGuard() {}

    /**
     * Registers the guard for every block and every entity type, at the
     * highest priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        Block[] guarded = BuiltInRegistries.BLOCK.stream().toArray(Block[]::new);

        // Returning null outside the Wings lets providers registered later answer. Registering at
        // the highest priority puts this provider ahead of them, so inside the Wings the empty
        // handler is found first.
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, blockEntity, side) ->
                guarded(level, pos) ? EmptyItemHandler.INSTANCE : null, guarded);

        // Each entity type is registered separately. The helper binds the wildcard so the typed
        // provider compiles.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            guardEntity(event, type);
        }
    }

    private static <E extends Entity> void guardEntity(RegisterCapabilitiesEvent event, EntityType<E> type) {
        // The automation handler is guarded for every type, players included.
        event.registerEntity(Capabilities.ItemHandler.ENTITY_AUTOMATION, type,
                (entity, ctx) -> guarded(entity) ? EmptyItemHandler.INSTANCE : null);

        // The player's plain item handler is left alone
        if (type != EntityType.PLAYER) {
            event.registerEntity(Capabilities.ItemHandler.ENTITY, type,
                    (entity, ctx) -> guarded(entity) ? EmptyItemHandler.INSTANCE : null);
        }
    }

    /** True if the guard is not lifted and {@code pos} in {@code level} is inside the Wings. */
    public static boolean guarded(Level level, BlockPos pos) {
        return !BYPASS.get() && WingsDimension.isWingsAt(level, pos);
    }

    private static boolean guarded(Entity entity) {
        return !BYPASS.get() && WingsDimension.isWings(entity);
    }

    /**
     * Per thread, so lifting the guard on one thread leaves it in place on every other.
     */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> false);

    /**
     * Runs {@code query} with the guard lifted on this thread, restoring the
     * previous state afterwards.
     */
    public static <T> T unguarded(Supplier<T> query) {
        // Restoring the earlier value rather than false keeps nested calls right. An inner
        // unguarded call must not put the guard back while an outer one is still running.
        boolean was = BYPASS.get();
        BYPASS.set(true);
        try {
            return query.get();
        } finally {
            BYPASS.set(was);
        }
    }

    /**
     * The block's item handler, asked for with the guard lifted - first
     * without a side, then for each side in turn - or {@code null} if there
     * is none.
     */
    @Nullable
    public static IItemHandler realHandler(Level level, BlockPos pos, BlockState state,
            @Nullable BlockEntity blockEntity) {
        // The sideless query comes first, then the six sides in Direction.values() order. The
        // first non-null handler wins.
        return unguarded(() -> {
            IItemHandler handler = level.getCapability(
                    Capabilities.ItemHandler.BLOCK, pos, state, blockEntity, null);
            if (handler != null) return handler;
            for (Direction side : Direction.values()) {
                handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, blockEntity, side);
                if (handler != null) return handler;
            }
            return null;
        });
    }
}
