// Stand-in (skeleton, to be filled): net.minecraft.world.level.storage.loot.LootParams.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public static class Builder {}
}
