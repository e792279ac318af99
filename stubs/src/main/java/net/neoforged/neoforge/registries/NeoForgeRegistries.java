// Stand-in (skeleton, to be filled): net.neoforged.neoforge.registries.NeoForgeRegistries.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
    public static class Keys {}
}
