// Stand-in (skeleton, to be filled): net.minecraft.nbt.ListTag.
package net.minecraft.nbt;

public class ListTag {
}
