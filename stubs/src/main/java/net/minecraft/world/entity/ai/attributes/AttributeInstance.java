// Stand-in (skeleton, to be filled): net.minecraft.world.entity.ai.attributes.AttributeInstance.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
