// Stand-in for NeoForge's MobSpawnEvent: the placement check for a natural or other mob spawn.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent {
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final ServerLevel level;
        private final MobSpawnType spawnType;
        private final BlockPos pos;
        private final boolean defaultResult;
        private Result result = Result.DEFAULT;

        /**
         * Unlike NeoForge's constructor, this one takes no RandomSource, so the event here offers
         * no random source for listeners to read.
         */
        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevel level, MobSpawnType spawnType, BlockPos pos, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
            this.defaultResult = defaultResult;
        }

        public EntityType<?> getEntityType() { return entityType; }

        public ServerLevel getLevel() { return level; }

        public MobSpawnType getSpawnType() { return spawnType; }

        public BlockPos getPos() { return pos; }

        public void setResult(Result result) { this.result = result; }

        public Result getResult() { return result; }

        /** Whether the spawn may go ahead: the listeners' result, or the game's own check when left DEFAULT. */
        public boolean getPlacementCheckResult() { return result == Result.DEFAULT ? defaultResult : result == Result.SUCCEED; }

        public enum Result { SUCCEED, DEFAULT, FAIL }
    }
}
