// Stand-in for Minecraft's WorldVersion: the game version.
package net.minecraft;

public interface WorldVersion {
    String getName();
}
