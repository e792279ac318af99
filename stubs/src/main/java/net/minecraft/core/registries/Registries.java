// Stand-in (skeleton, to be filled): net.minecraft.core.registries.Registries.
package net.minecraft.core.registries;

public class Registries {
}
