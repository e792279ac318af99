// Stand-in (skeleton, to be filled): net.minecraft.world.level.Explosion.
package net.minecraft.world.level;

public class Explosion {
    public static class BlockInteraction {}
}
