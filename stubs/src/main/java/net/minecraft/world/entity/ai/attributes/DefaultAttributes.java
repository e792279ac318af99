// Stand-in for Minecraft's DefaultAttributes: attribute suppliers per entity type (filled by EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /** Registers a type's supplier; the host calls it with what EntityAttributeCreationEvent collected. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        return s != null ? s : Mob.createMobAttributes().build();
    }
}
