// Stand-in (skeleton, to be filled): net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

public class StringTag {
}
