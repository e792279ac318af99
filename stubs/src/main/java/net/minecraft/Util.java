// Stand-in for Minecraft's Util: assorted helpers.
package net.minecraft;

import net.minecraft.resources.ResourceLocation;

public class Util {
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static String makeDescriptionId(String type, ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
