// Stand-in for Minecraft's TicketType: a kind of chunk ticket, with an optional lifespan in ticks.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.world.level.ChunkPos;

public class TicketType<T> {
    public static final TicketType<ChunkPos> FORCED = create("forced", Comparator.comparingLong(ChunkPos::toLong));
    public static final TicketType<ChunkPos> PLAYER = create("player", Comparator.comparingLong(ChunkPos::toLong));
    private final String name;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator, 0L); }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name, comparator, lifespan); }

    /** Ticks a ticket of this type lasts; 0 means until removed. */
    public long timeout() { return timeout; }

    @Override
    public String toString() { return name; }
}
