// Stand-in (skeleton, to be filled): net.minecraft.world.entity.decoration.PaintingVariant.
package net.minecraft.world.entity.decoration;

public class PaintingVariant {
}
