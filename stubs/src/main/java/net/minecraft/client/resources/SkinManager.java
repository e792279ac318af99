// Stand-in for Minecraft's SkinManager: no skin server here, every profile gets its default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.concurrent.CompletableFuture;

public class SkinManager {
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile));
    }

    public PlayerSkin getInsecureSkin(GameProfile profile) { return DefaultPlayerSkin.get(profile); }
}
