// Stand-in (skeleton, to be filled): net.minecraft.world.entity.animal.horse.Llama.
package net.minecraft.world.entity.animal.horse;

public class Llama {
}
