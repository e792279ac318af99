// Stand-in (skeleton, to be filled): net.minecraft.nbt.NbtOps.
package net.minecraft.nbt;

public class NbtOps {
}
