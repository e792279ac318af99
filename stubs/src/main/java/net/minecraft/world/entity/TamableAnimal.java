// Stand-in (skeleton, to be filled): net.minecraft.world.entity.TamableAnimal.
package net.minecraft.world.entity;

public class TamableAnimal {
}
