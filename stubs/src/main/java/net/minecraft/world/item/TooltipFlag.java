// Stand-in (skeleton, to be filled): net.minecraft.world.item.TooltipFlag.
package net.minecraft.world.item;

public class TooltipFlag {
}
