// Stand-in (skeleton, to be filled): net.minecraft.util.FastColor.
package net.minecraft.util;

public class FastColor {
}
