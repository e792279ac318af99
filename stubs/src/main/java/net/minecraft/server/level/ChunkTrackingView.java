// Stand-in for Minecraft's ChunkTrackingView: the square of chunks a player sees around its chunk.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    boolean contains(int x, int z);

    default boolean contains(ChunkPos pos) { return contains(pos.x, pos.z); }

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return (x, z) -> Math.abs(x - center.x) <= viewDistance + 1 && Math.abs(z - center.z) <= viewDistance + 1;
    }
}
