// Stand-in (skeleton, to be filled): net.minecraft.world.level.storage.LevelResource.
package net.minecraft.world.level.storage;

public class LevelResource {
}
