// Stand-in (skeleton, to be filled): net.minecraft.world.entity.animal.Cat.
package net.minecraft.world.entity.animal;

public class Cat {
}
