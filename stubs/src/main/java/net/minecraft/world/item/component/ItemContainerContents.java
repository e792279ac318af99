// Stand-in (skeleton, to be filled): net.minecraft.world.item.component.ItemContainerContents.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
