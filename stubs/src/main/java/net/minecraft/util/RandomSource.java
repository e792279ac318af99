// Stand-in (skeleton, to be filled): net.minecraft.util.RandomSource.
package net.minecraft.util;

public class RandomSource {
}
