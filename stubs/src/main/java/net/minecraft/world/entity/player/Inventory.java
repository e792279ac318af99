// Stand-in (skeleton, to be filled): net.minecraft.world.entity.player.Inventory.
package net.minecraft.world.entity.player;

public class Inventory {
}
