// Stand-in for Minecraft's StringUtil: string helpers.
package net.minecraft.util;

public class StringUtil {
    public static boolean isBlank(String s) { return s == null || s.isBlank(); }
}
