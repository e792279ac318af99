// Stand-in (skeleton, to be filled): net.minecraft.util.Mth.
package net.minecraft.util;

public class Mth {
}
