// Stand-in (skeleton, to be filled): net.minecraft.nbt.LongArrayTag.
package net.minecraft.nbt;

public class LongArrayTag {
}
