// Stand-in (skeleton, to be filled): net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {}
    public static class Fluid {}
}
