// Stand-in (skeleton, to be filled): net.minecraft.world.entity.decoration.ItemFrame.
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
