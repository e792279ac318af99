// Stand-in (skeleton, to be filled): net.minecraft.world.entity.animal.Wolf.
package net.minecraft.world.entity.animal;

public class Wolf {
}
