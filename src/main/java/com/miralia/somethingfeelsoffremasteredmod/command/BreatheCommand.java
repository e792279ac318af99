package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /sfo breathe} — open to everyone; {@code /sfo debug overlay} maps to the
 *  client-only key so the console explains why nothing happened. */
public final class BreatheCommand {
    private BreatheCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                CommandBuildContext ctx) {
        // Overrides any requirement the root carries, so every source may run it;
        // getPlayerOrException still rejects a source that is not a player.
        root.then(Commands.literal("breathe")
                .requires(src -> true)
                .executes(c -> breathe(c.getSource(), c.getSource().getPlayerOrException())));

        // /sfo debug overlay — the overlay is client-side; the server can only say so.
        root.then(Commands.literal("debug")
                .requires(BreatheCommand::mayToggleOverlay)
                .then(Commands.literal("overlay")
                        .executes(c -> SfoCommand.info(c.getSource(), "debug.client_only"))));
    }

    /** Always allowed on single-player, where the player is the host; otherwise only for
     *  permitted sources. */
    private static boolean mayToggleOverlay(CommandSourceStack src) {
        // On single-player the server check alone lets the host in, without going through
        // SfoCommand.permitted.
        return src.getServer().isSingleplayer() || SfoCommand.permitted(src);
    }

    /** Shows the result on the action bar; returns 1 only when the breath was held. */
    private static int breathe(CommandSourceStack src, ServerPlayer player) {
        StageManager.BreatheResult result = StageManager.breathe(player);
        // Any result other than HELD, not just one specific refusal, shows the limit message.
        String key = result == StageManager.BreatheResult.HELD
                ? "miralia.director.breathe"
                : "miralia.director.breathe_limit";

        player.displayClientMessage(Component.translatable(key)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        return result == StageManager.BreatheResult.HELD ? 1 : 0;
    }
}
