// Stand-in for Minecraft's EntityArgument: a player argument given by name, UUID, @s or @p.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {}

    public static EntityArgument player() { return new EntityArgument(); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if (kind == 's' || kind == 'p') return new EntitySelector(kind, null, null);
            reader.setCursor(start);
            // The game accepts @r for a single player because it picks one, but this stub rejects
            // it, and it does not parse selector options in square brackets at all.
            if (kind == 'a' || kind == 'e' || kind == 'r' || kind == 'n')
                throw reader.error("Only one player is allowed, but the provided selector allows more than one");
            throw reader.error("Unknown selector type '@" + kind + "'");
        }
        String text = reader.readString();
        try {
            return new EntitySelector(' ', null, UUID.fromString(text));
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw reader.error("Invalid name or UUID");
            }
            return new EntitySelector(' ', text, null);
        }
    }
}
