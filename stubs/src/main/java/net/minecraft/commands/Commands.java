// Stand-in for Minecraft's Commands: the server's command dispatcher and running typed command lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a line as typed in chat ("/sfo status"); errors go to the source as failure messages. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                // This is plain text here, while the game greys the context, underlines the part
                // after the cursor in red and makes the line clickable to retype the command.
                source.sendFailure(Component.literal((cursor > CommandSyntaxException.CONTEXT_AMOUNT ? "..." : "")
                        + e.getInput().substring(Math.max(0, cursor - CommandSyntaxException.CONTEXT_AMOUNT)) + "<--[HERE]"));
            }
        } catch (Exception e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
    }
}
