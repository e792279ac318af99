// Stand-in (skeleton, to be filled): net.minecraft.world.InteractionResultHolder.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
