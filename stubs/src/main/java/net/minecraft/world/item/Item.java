// Stand-in (skeleton, to be filled): net.minecraft.world.item.Item.
package net.minecraft.world.item;

public class Item {
    public static class Properties {}
    public static class TooltipContext {}
}
