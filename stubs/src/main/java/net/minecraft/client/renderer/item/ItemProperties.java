// Stand-in for Minecraft's ItemProperties: model-override property functions, kept per item so they can be queried.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {}

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(name, function);
    }

    /**
     * Only per-item registrations are looked up here, while the game first checks its generic
     * properties, such as damage.
     */
    public static ClampedItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        Map<ResourceLocation, ClampedItemPropertyFunction> map = PROPERTIES.get(stack.getItem());
        return map == null ? null : map.get(name);
    }

    @FunctionalInterface
    public interface ClampedItemPropertyFunction {
        float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);

        default float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
            return Math.max(0.0F, Math.min(1.0F, unclampedCall(stack, level, entity, seed)));
        }
    }
}
