// Stand-in (skeleton, to be filled): net.minecraft.util.StringUtil.
package net.minecraft.util;

public class StringUtil {
}
