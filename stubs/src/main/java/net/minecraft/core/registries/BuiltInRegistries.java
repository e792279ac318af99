// Stand-in (skeleton, to be filled): net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
