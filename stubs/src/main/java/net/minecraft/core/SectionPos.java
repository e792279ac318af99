// Stand-in (skeleton, to be filled): net.minecraft.core.SectionPos.
package net.minecraft.core;

public class SectionPos {
}
