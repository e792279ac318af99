// Stand-in for Minecraft's ArmorMaterials: the vanilla armor materials, registered as minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ArmorMaterials {
    private static final Registry<ArmorMaterial> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("armor_material")));
    public static final Holder<ArmorMaterial> LEATHER = register("leather", 15);
    public static final Holder<ArmorMaterial> CHAIN = register("chainmail", 12);
    public static final Holder<ArmorMaterial> IRON = register("iron", 9);
    public static final Holder<ArmorMaterial> GOLD = register("gold", 25);
    public static final Holder<ArmorMaterial> DIAMOND = register("diamond", 10);
    public static final Holder<ArmorMaterial> NETHERITE = register("netherite", 15);

    /**
     * Registers only an enchantment value, in a private registry; Minecraft also gives defense and
     * toughness and uses the built-in armor material registry.
     */
    private static Holder<ArmorMaterial> register(String name, int enchantmentValue) {
        return Registry.registerForHolder(REGISTRY, ResourceLocation.withDefaultNamespace(name), new ArmorMaterial(enchantmentValue));
    }
}
