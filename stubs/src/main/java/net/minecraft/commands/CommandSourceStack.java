// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with what permission, and where feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    @Nullable private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, @Nullable Entity entity) {
        // The display name is dropped here, while the game keeps it for getDisplayName.
        this(source, worldPosition, level, permissionLevel, textName, server, entity, false);
    }

    /** The game's form, with the rotation (which no command here reads). */
    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this(source, worldPosition, level, permissionLevel, textName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
                               String textName, MinecraftServer server, @Nullable Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withPermission(int permission) {
        return new CommandSourceStack(source, worldPosition, level, permission, textName, server, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, level, permissionLevel, textName, server, entity, true);
    }

    /**
     * The position is kept as is, while the game rescales it by the two dimensions' coordinate
     * scale, as between the Overworld and the Nether.
     */
    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, worldPosition, level, permissionLevel, textName, server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity, silent);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public Vec3 getPosition() { return worldPosition; }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return server; }

    public String getTextName() { return textName; }

    @Nullable
    public Entity getEntity() { return entity; }

    @Nullable
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Tells the source (a player sees it in chat) unless output is suppressed. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here, while the game also sends the message to other operators
        // when it is set.
        if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        // The message is sent unstyled here, while the game colours failure messages red.
        if (!silent && source.acceptsFailure()) source.sendSystemMessage(message);
    }
}
