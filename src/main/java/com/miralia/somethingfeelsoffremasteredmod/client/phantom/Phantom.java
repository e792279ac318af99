package com.miralia.somethingfeelsoffremasteredmod.client.phantom;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * One client side illusion. The {@link PhantomManager} ticks every active phantom once a tick and
 * discards it the tick it reports itself finished.
 *
 * <p>Implementations must not remove themselves from the manager; they return {@code false} from
 * {@link #tick} and the manager calls {@link #discard}.
 */
interface Phantom {
    /** Server assigned cue id, or {@code 0} or less for purely local phantoms. */
    int cueId();

    /**
     * Advances one client tick.
     *
     * @return {@code false} when the phantom has played out and must be removed
     */
    boolean tick(ClientLevel level, LocalPlayer player);

    /** Removes the phantom's entity from the world. */
    void discard(ClientLevel level);
}
