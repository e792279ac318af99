// Stand-in (skeleton, to be filled): net.minecraft.world.entity.ai.attributes.Attributes.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
