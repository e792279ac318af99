// Stand-in (skeleton, to be filled): net.minecraft.tags.FluidTags.
package net.minecraft.tags;

public class FluidTags {
}
