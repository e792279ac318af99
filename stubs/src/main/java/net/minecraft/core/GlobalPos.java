// Stand-in (skeleton, to be filled): net.minecraft.core.GlobalPos.
package net.minecraft.core;

public class GlobalPos {
}
