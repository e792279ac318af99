// Stand-in for Minecraft's TransientCraftingContainer: a crafting grid held only while a menu is open.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    public TransientCraftingContainer(int width, int height) { super(width * height); }
}
