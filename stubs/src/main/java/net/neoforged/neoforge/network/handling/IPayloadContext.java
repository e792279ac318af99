// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about its delivery (the receiving side's player).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
