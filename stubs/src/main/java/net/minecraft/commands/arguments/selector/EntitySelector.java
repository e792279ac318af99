// Stand-in for Minecraft's EntitySelector: a parsed player target (@s, @p, a name or a UUID), resolved on use.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final char kind;
    @Nullable private final String playerName;
    @Nullable private final UUID uuid;

    public EntitySelector(char kind, @Nullable String playerName, @Nullable UUID uuid) {
        this.kind = kind;
        this.playerName = playerName;
        this.uuid = uuid;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found;
        if (kind == 's') {
            found = source.getPlayer();
        } else if (kind == 'p') {
            found = source.getServer().getPlayerList().getPlayers().stream()
                    .filter(p -> p.level() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).orElse(null);
        } else {
            found = source.getServer().getPlayerList().getPlayers().stream()
                    .filter(p -> uuid != null ? uuid.equals(p.getUUID()) : p.getGameProfile().getName().equalsIgnoreCase(playerName))
                    .findFirst().orElse(null);
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
