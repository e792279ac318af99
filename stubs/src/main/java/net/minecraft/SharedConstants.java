// Stand-in for Minecraft's SharedConstants: game-wide constants.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion VERSION = () -> "1.21.1";

    public static WorldVersion getCurrentVersion() { return VERSION; }
}
