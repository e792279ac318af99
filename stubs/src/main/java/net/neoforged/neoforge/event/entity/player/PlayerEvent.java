// Stand-in for NeoForge's PlayerEvent: base of events about a player, and the login/logout/respawn/clone/dimension/break-speed events.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public abstract class PlayerEvent extends LivingEvent {
    protected PlayerEvent(Player player) { super(player); }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        /**
         * The endConquered argument is dropped here, while NeoForge keeps it and returns it from
         * isEndConquered.
         */
        public PlayerRespawnEvent(Player player, boolean endConquered) { super(player); }
    }

    /** Posted when a new player object replaces the old one (respawn after death, or return from the End). */
    public static class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;

        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath) {
            super(newPlayer);
            this.original = oldPlayer;
            this.wasDeath = wasDeath;
        }

        public Player getOriginal() { return original; }

        public boolean isWasDeath() { return wasDeath; }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final ResourceKey<Level> from, to;

        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) {
            super(player);
            this.from = from;
            this.to = to;
        }

        public ResourceKey<Level> getFrom() { return from; }

        public ResourceKey<Level> getTo() { return to; }
    }

    /** Asked while a player digs a block; the poster uses getNewSpeed. */
    public static class BreakSpeed extends PlayerEvent implements ICancellableEvent {
        private float newSpeed;

        /**
         * Only the original speed is kept here, and it is then overwritten by setNewSpeed.
         * NeoForge also keeps the state and the position (getState, getPosition) and the original
         * speed (getOriginalSpeed).
         */
        public BreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
            super(player);
            this.newSpeed = original;
        }

        public float getNewSpeed() { return newSpeed; }

        public void setNewSpeed(float newSpeed) { this.newSpeed = newSpeed; }
    }
}
