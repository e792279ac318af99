// Stand-in (skeleton, to be filled): net.minecraft.world.entity.decoration.ArmorStand.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
