// Stand-in for NeoForge's ItemAbilities: the item abilities the mod checks.
package net.neoforged.neoforge.common;

public class ItemAbilities {
    public static final ItemAbility HOE_TILL = ItemAbility.get("till");
    public static final ItemAbility SHOVEL_FLATTEN = ItemAbility.get("flatten");
}
