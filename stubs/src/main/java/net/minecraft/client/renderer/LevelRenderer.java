// Stand-in for Minecraft's LevelRenderer: no chunks to rebuild; counts full rebuild requests.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private int rebuilds;

    public void allChanged() { rebuilds++; }

    public int rebuilds() { return rebuilds; }
}
