// Stand-in (skeleton, to be filled): net.neoforged.fml.config.ModConfig.
package net.neoforged.fml.config;

public class ModConfig {
    public static class Type {}
}
