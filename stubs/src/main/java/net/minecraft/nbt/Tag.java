// Stand-in (skeleton, to be filled): net.minecraft.nbt.Tag.
package net.minecraft.nbt;

public class Tag {
}
