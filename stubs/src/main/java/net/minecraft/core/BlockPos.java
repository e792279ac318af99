// Stand-in (skeleton, to be filled): net.minecraft.core.BlockPos.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {}
}
