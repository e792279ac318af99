// Stand-in for NeoForge's PlayerWakeUpEvent: a player gets out of bed.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerWakeUpEvent extends PlayerEvent {
    public PlayerWakeUpEvent(Player player, boolean wakeImmediately, boolean updateLevel) { super(player); }
}
