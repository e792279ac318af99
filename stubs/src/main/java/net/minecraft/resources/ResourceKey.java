// Stand-in (skeleton, to be filled): net.minecraft.resources.ResourceKey.
package net.minecraft.resources;

public class ResourceKey<T> {
}
