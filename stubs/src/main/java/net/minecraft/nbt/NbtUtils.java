// Stand-in (skeleton, to be filled): net.minecraft.nbt.NbtUtils.
package net.minecraft.nbt;

public class NbtUtils {
}
