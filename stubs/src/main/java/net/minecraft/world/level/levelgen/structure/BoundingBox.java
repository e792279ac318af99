// Stand-in (skeleton, to be filled): net.minecraft.world.level.levelgen.structure.BoundingBox.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
