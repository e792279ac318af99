// Stand-in (skeleton, to be filled): net.minecraft.world.level.storage.LevelStorageSource.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    public static class LevelStorageAccess {}
}
