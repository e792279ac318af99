// Stand-in (skeleton, to be filled): net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;

public class ArmorItem {
    public static class Type {}
}
