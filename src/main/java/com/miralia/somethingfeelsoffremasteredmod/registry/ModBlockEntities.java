/*
 * Registers the ghost light block entity type under the miralia namespace, binding
 * GhostLightBlockEntity to the ghost light block declared in ModBlocks.
 */
package com.miralia.somethingfeelsoffremasteredmod.registry;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {

    private ModBlockEntities() {}

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "miralia");

    /**
     * The block is looked up inside the supplier because it only exists after block registration;
     * build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GhostLightBlockEntity>> GHOST_LIGHT =
            BLOCK_ENTITY_TYPES.register("ghost_light", () ->
                    BlockEntityType.Builder.of(GhostLightBlockEntity::new, ModBlocks.GHOST_LIGHT.get()).build(null));

    /**
     * Must be given the mod event bus, like the block register itself.
     */
    public static void register(IEventBus modBus) {
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
