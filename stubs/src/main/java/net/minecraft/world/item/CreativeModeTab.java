// Stand-in (skeleton, to be filled): net.minecraft.world.item.CreativeModeTab.
package net.minecraft.world.item;

public class CreativeModeTab {
}
