// Stand-in (skeleton, to be filled): net.minecraft.world.entity.animal.Pig.
package net.minecraft.world.entity.animal;

public class Pig {
}
