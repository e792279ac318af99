// Stand-in (skeleton, to be filled): net.minecraft.world.entity.animal.Ocelot.
package net.minecraft.world.entity.animal;

public class Ocelot {
}
