// Stand-in (skeleton, to be filled): net.minecraft.tags.TagKey.
package net.minecraft.tags;

public class TagKey<T> {
}
