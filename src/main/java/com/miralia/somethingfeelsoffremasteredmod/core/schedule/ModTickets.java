package com.miralia.somethingfeelsoffremasteredmod.core.schedule;

import java.util.Comparator;

import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Mod-owned chunk ticket types.
 */
public final class ModTickets {
    /**
     * Constants only. The 300-tick lifespan is three times BuildJob's 100-tick refresh, so a
     * running job re-adds each ticket well before it lapses.
     */
    private ModTickets() {
    }

    /** Ticks a build-footprint ticket lasts unless it is added again. */
    public static final int SFO_BUILD_LIFESPAN = 300;

    /**
     * Ticket for build-job footprints. The argument is the chunk itself.
     */
    public static final TicketType<ChunkPos> SFO_BUILD = TicketType.create(
            "sfo_build", Comparator.comparingLong(ChunkPos::toLong), SFO_BUILD_LIFESPAN);

    /** The addRegionTicket distance for {@link #SFO_BUILD}: the ticket covers
     *  the target chunk and nothing around it. */
    public static final int BUILD_DISTANCE = 0;
}
