// Stand-in (skeleton, to be filled): net.minecraft.world.level.EmptyBlockGetter.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
