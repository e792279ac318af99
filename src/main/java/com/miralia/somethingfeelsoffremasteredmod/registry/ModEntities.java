/*
 * Registers four entity types under the miralia namespace and supplies an attribute set for the
 * understudy only. register puts both the deferred register and the attribute listener on the same
 * mod event bus. The onlooker and remnant share identical settings: a 0.6 by 1.8 box, zero client
 * tracking range, no summoning, no saving and fire immunity.
 */
package com.miralia.somethingfeelsoffremasteredmod.registry;

import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.RemnantEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {

    private ModEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "miralia");

    /**
     * Not saved with its chunk, so any understudy is gone once the level reloads; clients within
     * 10 chunks track it, with position updates every 2 ticks against the effigy's 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UnderstudyEntity>> UNDERSTUDY =
            ENTITY_TYPES.register("understudy", () -> EntityType.Builder
                    .of(UnderstudyEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .noSave()
                    .build("understudy"));

    /** Not summonable, not saved, fire-immune. */
    public static final DeferredHolder<EntityType<?>, EntityType<OnlookerEntity>> ONLOOKER =
            ENTITY_TYPES.register("onlooker", () -> EntityType.Builder
                    .<OnlookerEntity>of(OnlookerEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(0)
                    .noSummon()
                    .noSave()
                    .fireImmune()
                    .build("onlooker"));

    /**
     * The only one of these four types that is saved; it is slightly taller than the others at 1.9
     * with eyes at 1.7, and clients track it within 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EffigyEntity>> EFFIGY =
            ENTITY_TYPES.register("effigy", () -> EntityType.Builder
                    .<EffigyEntity>of(EffigyEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.9f)
                    .eyeHeight(1.7f)
                    .clientTrackingRange(8)
                    .updateInterval(10)
                    .build("effigy"));

    /** Not summonable, not saved, fire-immune. */
    public static final DeferredHolder<EntityType<?>, EntityType<RemnantEntity>> REMNANT =
            ENTITY_TYPES.register("remnant", () -> EntityType.Builder
                    .<RemnantEntity>of(RemnantEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(0)
                    .noSummon()
                    .noSave()
                    .fireImmune()
                    .build("remnant"));

    /**
     * Only the understudy gets an attribute set here, built from
     * UnderstudyEntity.createAttributes.
     */
    public static void onAttributes(EntityAttributeCreationEvent event) {
        // the understudy is a living entity and needs its attribute set
        event.put(UNDERSTUDY.get(), UnderstudyEntity.createAttributes().build());
    }

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        // EntityAttributeCreationEvent is a mod-bus event, so the listener goes on this bus
        // alongside the register.
        modBus.addListener(ModEntities::onAttributes);
    }
}
