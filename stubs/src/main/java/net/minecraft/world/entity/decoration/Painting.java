// Stand-in (skeleton, to be filled): net.minecraft.world.entity.decoration.Painting.
package net.minecraft.world.entity.decoration;

public class Painting {
}
