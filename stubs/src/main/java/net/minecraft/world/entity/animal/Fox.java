// Stand-in (skeleton, to be filled): net.minecraft.world.entity.animal.Fox.
package net.minecraft.world.entity.animal;

public class Fox {
}
