// Stand-in for Minecraft's CommandSource: who receives a command's feedback (a player, the server console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() { return true; }

    default boolean acceptsFailure() { return true; }
}
