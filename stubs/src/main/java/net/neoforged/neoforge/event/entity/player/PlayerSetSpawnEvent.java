// Stand-in for NeoForge's PlayerSetSpawnEvent: a player's respawn point is about to change; cancel to keep the old one.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class PlayerSetSpawnEvent extends PlayerEvent implements ICancellableEvent {
    public PlayerSetSpawnEvent(Player player, ResourceKey<Level> spawnLevel, BlockPos newSpawn, boolean forced) { super(player); }
}
