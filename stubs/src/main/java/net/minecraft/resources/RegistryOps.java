// Stand-in (skeleton, to be filled): net.minecraft.resources.RegistryOps.
package net.minecraft.resources;

public class RegistryOps<T> {
}
