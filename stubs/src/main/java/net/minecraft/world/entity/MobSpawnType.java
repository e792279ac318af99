// Stand-in (skeleton, to be filled): net.minecraft.world.entity.MobSpawnType.
package net.minecraft.world.entity;

public class MobSpawnType {
}
