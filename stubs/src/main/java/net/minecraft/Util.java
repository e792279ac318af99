// Stand-in for Minecraft's Util: assorted helpers.
package net.minecraft;

import net.minecraft.resources.ResourceLocation;

public class Util {
    /** The game's clock: the real time plus 50 ms per game tick the host runs (its ticks run faster than real time). */
    public static long millis;

    public static long getMillis() { return millis + System.nanoTime() / 1_000_000L; }

    public static String makeDescriptionId(String type, ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
