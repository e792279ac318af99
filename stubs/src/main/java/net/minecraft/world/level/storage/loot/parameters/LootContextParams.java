// Stand-in (skeleton, to be filled): net.minecraft.world.level.storage.loot.parameters.LootContextParams.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
