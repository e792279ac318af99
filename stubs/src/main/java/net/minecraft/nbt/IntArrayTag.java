// Stand-in (skeleton, to be filled): net.minecraft.nbt.IntArrayTag.
package net.minecraft.nbt;

public class IntArrayTag {
}
