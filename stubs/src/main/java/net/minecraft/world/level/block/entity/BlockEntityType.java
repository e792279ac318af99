// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.BlockEntityType.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
    public static class Builder {}
}
