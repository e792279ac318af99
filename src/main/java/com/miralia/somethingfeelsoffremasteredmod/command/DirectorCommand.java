/*
 * Adds `/sfo director pause|resume`, `/sfo director state <STATE>`, `/sfo tension set <value>` and
 * `/sfo familiarity set <value>`. Each leaf is wrapped by `SfoCommand.withPlayer`, which hands the
 * target player to a handler taking the context and the player. The handlers change that player's
 * director data, either through `StageManager` or directly on the `ModAttachments.DIRECTOR`
 * attachment. `pause`, `tension` and `familiarity` then call `DescentManager.requestSync` for that
 * player.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/** {@code /sfo director}, {@code /sfo director state}, {@code /sfo tension set}, {@code /sfo familiarity set}. */
public final class DirectorCommand {
    private DirectorCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                CommandBuildContext ctx) {
        LiteralArgumentBuilder<CommandSourceStack> director = SfoCommand.sub("director")
                .then(SfoCommand.withPlayer(Commands.literal("pause"),
                        (c, p) -> pause(c.getSource(), p, true)))
                .then(SfoCommand.withPlayer(Commands.literal("resume"),
                        (c, p) -> pause(c.getSource(), p, false)));

        LiteralArgumentBuilder<CommandSourceStack> state = Commands.literal("state");
        // Each `DirectorState` constant becomes a literal spelled exactly like its enum name, so
        // adding a constant adds a subcommand with no other change.
        for (DirectorState s : DirectorState.values()) {
            state.then(SfoCommand.withPlayer(Commands.literal(s.name()),
                    (c, p) -> state(c.getSource(), p, s)));
        }
        // The state literals hang under `director`, so the full path is `/sfo director state
        // <NAME>`.
        root.then(director.then(state));

        // For both tension and familiarity, Brigadier rejects values outside 0 to 100 before the
        // handler runs.
        root.then(SfoCommand.sub("tension")
                .then(Commands.literal("set").then(SfoCommand.withPlayer(
                        Commands.argument("value", FloatArgumentType.floatArg(0f, 100f)),
                        DirectorCommand::tension))));
        root.then(SfoCommand.sub("familiarity")
                .then(Commands.literal("set").then(SfoCommand.withPlayer(
                        Commands.argument("value", FloatArgumentType.floatArg(0f, 100f)),
                        DirectorCommand::familiarity))));
    }

    private static int pause(CommandSourceStack src, ServerPlayer player, boolean paused) {
        StageManager.setPaused(player, paused);
        DescentManager.requestSync(player);
        return SfoCommand.ok(src, paused ? "director.paused" : "director.resumed", SfoCommand.name(player));
    }

    private static int state(CommandSourceStack src, ServerPlayer player, DirectorState state) {
        StageManager.forceState(player, state);
        return SfoCommand.ok(src, "director.state", SfoCommand.name(player), state.name());
    }

    private static int tension(CommandContext<CommandSourceStack> c, ServerPlayer player) {
        float value = FloatArgumentType.getFloat(c, "value");
        PlayerDirectorState s = player.getData(ModAttachments.DIRECTOR);
        // The confirmation reads `s.tension()` back instead of echoing the argument, so it shows
        // whatever `setTension` actually stored.
        s.setTension(value);
        DescentManager.requestSync(player);
        return SfoCommand.ok(c.getSource(), "director.tension", SfoCommand.name(player), SfoCommand.f1(s.tension()));
    }

    private static int familiarity(CommandContext<CommandSourceStack> c, ServerPlayer player) {
        float value = FloatArgumentType.getFloat(c, "value");
        PlayerDirectorState s = player.getData(ModAttachments.DIRECTOR);
        // Familiarity goes through `forceFamiliarity` rather than a plain setter, and the reply
        // reads the stored value back the same way `tension` does.
        s.forceFamiliarity(value);
        DescentManager.requestSync(player);
        return SfoCommand.ok(c.getSource(), "director.familiarity", SfoCommand.name(player), SfoCommand.f1(s.familiarity()));
    }
}
