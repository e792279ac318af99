// Stand-in (skeleton, to be filled): net.minecraft.world.item.component.BlockItemStateProperties.
package net.minecraft.world.item.component;

public class BlockItemStateProperties {
}
