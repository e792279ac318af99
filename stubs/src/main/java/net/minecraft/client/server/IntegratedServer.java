// Stand-in for Minecraft's IntegratedServer: the singleplayer server running inside the client.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(LevelStorageSource.LevelStorageAccess storageSource, WorldData worldData) {
        super(storageSource, worldData, false);
    }
}
