// Stand-in (skeleton, to be filled): net.minecraft.world.phys.HitResult.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {}
}
