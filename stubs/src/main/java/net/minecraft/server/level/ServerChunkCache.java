// Stand-in for Minecraft's ServerChunkCache: which of a server level's chunks are loaded, and its tickets.
//
// Rule: a chunk is loaded while it is within VIEW_DISTANCE chunks (square) of a player in the level,
// forced, covered by a ticket (a region ticket of radius r covers the chunks within r of its centre),
// or loaded by a read or write during the current tick (that lasts until the level's tick ends).
// Unloaded chunks keep their blocks in memory; they are only not "loaded".
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public static final int VIEW_DISTANCE = 8;
    public final ServerLevel level;
    private final ChunkGenerator generator;
    final LongSet forced = new LongOpenHashSet();
    final LongSet touched = new LongOpenHashSet();
    private final List<Ticket<?>> tickets = new ArrayList<>();

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value, long expires) {
        boolean covers(int x, int z) { return Math.abs(x - pos.x) <= radius && Math.abs(z - pos.z) <= radius; }
    }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.generator = new ChunkGenerator(level.getSeaLevel());
    }

    public ChunkGenerator getGenerator() { return generator; }

    public boolean hasChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        if (touched.contains(key) || forced.contains(key)) return true;
        for (Ticket<?> t : tickets) if (t.covers(x, z)) return true;
        for (ServerPlayer p : level.players()) {
            if (Math.abs((p.getBlockX() >> 4) - x) <= VIEW_DISTANCE && Math.abs((p.getBlockZ() >> 4) - z) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** The chunk if it is loaded, without loading it. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) { return hasChunk(x, z) ? level.chunkData(x, z) : null; }

    /** The chunk, loading it for the rest of this tick. */
    public LevelChunk getChunk(int x, int z) {
        touched.add(ChunkPos.asLong(x, z));
        return level.chunkData(x, z);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.add(new Ticket<>(type, pos, radius, value, type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int i = 0; i < tickets.size(); i++) {
            Ticket<?> t = tickets.get(i);
            if (t.type == type && t.pos.equals(pos) && t.radius == radius && java.util.Objects.equals(t.value, value)) {
                tickets.remove(i);
                return;
            }
        }
    }

    /** Whether the player's surroundings are loaded is worked out from its position, so this has nothing to do. */
    public void move(ServerPlayer player) {}

    /** Chunks that are loaded now, among those that have been created. */
    public List<LevelChunk> loadedChunks() {
        List<LevelChunk> out = new ArrayList<>();
        for (LevelChunk c : level.allChunks()) if (hasChunk(c.getPos().x, c.getPos().z)) out.add(c);
        return out;
    }

    /** End of a level tick: reads and writes no longer hold chunks; expired tickets go. */
    void tick() {
        touched.clear();
        long now = level.getGameTime();
        tickets.removeIf(t -> t.expires <= now);
    }
}
