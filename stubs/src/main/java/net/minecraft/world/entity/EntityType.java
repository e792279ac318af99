// Stand-in (skeleton, to be filled): net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

public class EntityType<T> {
    public static class Builder {}
}
