// Stand-in for NeoForge's EntityEvent: base of events about one entity.
package net.neoforged.neoforge.event.entity;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class EntityEvent extends Event {
    private final Entity entity;

    protected EntityEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }

    /** Posted when an entity moves into another section (packed SectionPos longs). */
    public static class EnteringSection extends EntityEvent {
        private final long packedOldPos, packedNewPos;

        public EnteringSection(Entity entity, long packedOldPos, long packedNewPos) {
            super(entity);
            this.packedOldPos = packedOldPos;
            this.packedNewPos = packedNewPos;
        }

        public long getPackedNewPos() { return packedNewPos; }

        public boolean didChunkChange() {
            return SectionPos.x(packedOldPos) != SectionPos.x(packedNewPos) || SectionPos.z(packedOldPos) != SectionPos.z(packedNewPos);
        }
    }
}
