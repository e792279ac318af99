// Stand-in (skeleton, to be filled): net.minecraft.tags.BlockTags.
package net.minecraft.tags;

public class BlockTags {
}
