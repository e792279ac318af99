// Stand-in (skeleton, to be filled): net.minecraft.world.entity.animal.Parrot.
package net.minecraft.world.entity.animal;

public class Parrot {
}
