// Stand-in for NeoForge's ExplosionEvent: an explosion starts (cancellable) or detonates (its block list is editable).
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() { return level; }

    public Explosion getExplosion() { return explosion; }

    public static class Start extends ExplosionEvent implements ICancellableEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }

    public static class Detonate extends ExplosionEvent {
        public Detonate(Level level, Explosion explosion, List<Entity> entityList) { super(level, explosion); }

        /** The explosion's own list of blocks to destroy; edits change what it destroys. */
        public List<BlockPos> getAffectedBlocks() { return getExplosion().getToBlow(); }
    }
}
