// Stand-in for Minecraft's ItemFrameItem.
package net.minecraft.world.item;

public class ItemFrameItem extends Item {
    public ItemFrameItem(Properties properties) { super(properties); }
}
