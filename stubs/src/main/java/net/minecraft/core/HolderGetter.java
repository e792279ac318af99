// Stand-in (skeleton, to be filled): net.minecraft.core.HolderGetter.
package net.minecraft.core;

public class HolderGetter<T> {
}
