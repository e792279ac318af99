/*
 * Adds a "passage" node with two player-taking subcommands, "start" and "end", under the given
 * root. "start" calls PassageManager.startHere and turns each result into a success or failure
 * reply; a successful start also reads back the active passage to report its settings. "end" asks
 * PassageManager.end to stop the player's passage with the COMMAND reason, and replies according
 * to whether anything was ended.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.PassageManager;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.ReturningPassage;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /sfo passage start|end} — starts or ends the Returning Passage for a player.
 */
public final class PassageCommand {

    private PassageCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root, CommandBuildContext ctx) {
        root.then(SfoCommand.sub("passage")
                .then(SfoCommand.withPlayer(Commands.literal("start"),
                        (c, p) -> start(c.getSource(), p)))
                .then(SfoCommand.withPlayer(Commands.literal("end"),
                        (c, p) -> end(c.getSource(), p))));
    }

    private static int start(CommandSourceStack src, ServerPlayer player) {
        String who = SfoCommand.name(player);
        // This switch expression has no default, so it must name every constant of the start
        // result type, and each new result needs its own reply here.
        return switch (PassageManager.startHere(player)) {
            case STARTED -> {
                // orElseThrow assumes that STARTED always leaves a ReturningPassage
                // active for this player. If not, the command throws instead of replying.
                ReturningPassage p = PassageManager.active(player).orElseThrow();
                // The order here must match the placeholders of the "passage.started" message:
                // player name, loop length, aOffset, maxPasses, then the wallsHold and lookLearned
                // flags as yes/no.
                yield SfoCommand.ok(src, "passage.started", who,
                        p.loopLength(), p.aOffset(), p.maxPasses(),
                        SfoCommand.yesNo(p.wallsHold()), SfoCommand.yesNo(p.lookLearned()));
            }
            case ALREADY_LOOPING -> SfoCommand.fail(src, "passage.already",     who);
            case SHIELDED        -> SfoCommand.fail(src, "passage.shielded",    who);
            case TOO_SHORT       -> SfoCommand.fail(src, "passage.too_short",   who);
            case NO_CORRIDOR     -> SfoCommand.fail(src, "passage.no_corridor", who);
        };
    }

    private static int end(CommandSourceStack src, ServerPlayer player) {
        // The boolean from end decides the reply: false means this player had no passage to stop.
        if (PassageManager.end(player, ReturningPassage.EndReason.COMMAND)) {
            return SfoCommand.ok(src, "passage.ended", SfoCommand.name(player));
        }
        return SfoCommand.fail(src, "passage.not_looping", SfoCommand.name(player));
    }
}
