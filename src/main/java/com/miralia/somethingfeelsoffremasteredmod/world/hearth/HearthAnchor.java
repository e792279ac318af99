package com.miralia.somethingfeelsoffremasteredmod.world.hearth;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A place a player wakes.
 *
 * @param pos  where the player would be restored
 * @param kind how this anchor got to be
 */
public record HearthAnchor(GlobalPos pos, Kind kind, boolean override) {

    public enum Kind {
        BED,
        RESPAWN_BED,
        HAUNT,
        WORLD_SPAWN;

        /** True for the two bed kinds. */
        public boolean realBed() {
            return this == BED || this == RESPAWN_BED;
        }

        /** True for every kind except the world spawn. */
        public boolean safeSignal() {
            return this != WORLD_SPAWN;
        }

        /** Serialization id — the lower-case name, never the ordinal. */
        public String id() {
            // Locale.ROOT keeps ids the same under any default locale. Renaming a constant changes
            // its id; reordering does not.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public BlockPos blockPos() {
        return pos.pos();
    }

    public ResourceKey<Level> dimension() {
        return pos.dimension();
    }

    /** Whether a point lies inside this anchor's area. */
    public boolean contains(ResourceKey<Level> dimension, BlockPos at) {
        return HearthArea.contains(this, dimension, at);
    }

    /** Same position and kind. */
    public boolean samePlace(HearthAnchor other) {
        // The override flag is ignored, and null never matches.
        return other != null && other.pos.equals(pos) && other.kind == kind;
    }
}
