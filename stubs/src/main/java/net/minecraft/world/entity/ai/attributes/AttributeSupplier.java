// Stand-in (skeleton, to be filled): net.minecraft.world.entity.ai.attributes.AttributeSupplier.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {}
}
