// Stand-in (skeleton, to be filled): net.minecraft.resources.ResourceLocation.
package net.minecraft.resources;

public class ResourceLocation {
}
