// Stand-in (skeleton, to be filled): net.minecraft.core.HolderLookup.
package net.minecraft.core;

public class HolderLookup {
    public static class Provider {}
}
