// Stand-in (skeleton, to be filled): net.minecraft.Util.
package net.minecraft;

public class Util {
}
