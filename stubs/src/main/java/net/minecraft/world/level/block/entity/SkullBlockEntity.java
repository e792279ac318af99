// Stand-in for Minecraft's SkullBlockEntity: only its profile lookup, which has no profile service here.
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class SkullBlockEntity {
    /** There is no session service in the stand-in, so a remote profile is never found. */
    public static CompletableFuture<Optional<GameProfile>> fetchGameProfile(UUID id) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
