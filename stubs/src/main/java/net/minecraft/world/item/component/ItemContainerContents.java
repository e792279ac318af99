// Stand-in for Minecraft's ItemContainerContents: the stacks of a container item (shulker box...).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record ItemContainerContents(List<ItemStack> items) {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }
}
