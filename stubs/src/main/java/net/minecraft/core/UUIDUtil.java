// Stand-in (skeleton, to be filled): net.minecraft.core.UUIDUtil.
package net.minecraft.core;

public class UUIDUtil {
}
