// Stand-in (skeleton, to be filled): net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

public class Entity {
    public static class RemovalReason {}
}
