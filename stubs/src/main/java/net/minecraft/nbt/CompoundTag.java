// Stand-in (skeleton, to be filled): net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

public class CompoundTag {
}
