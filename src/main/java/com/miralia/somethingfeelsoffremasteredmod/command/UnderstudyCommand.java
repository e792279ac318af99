/*
 * Adds an `understudy` subcommand with three branches that each take a target player. `spawn` has
 * one literal per allowed stage and places the understudy in front of the player. `rehearse`
 * starts a rehearsal through the manager and maps its result to a message key. `despawn` removes
 * the player's understudy if one exists. Each branch reports success or failure through the shared
 * `ok` and `fail` helpers.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyCommands;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /sfo understudy spawn <stage>|rehearse|despawn} — drive the
 * understudy explicitly.
 */
public final class UnderstudyCommand {

    private UnderstudyCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                 CommandBuildContext context) {
        LiteralArgumentBuilder<CommandSourceStack> spawn = Commands.literal("spawn");
        // Only these three stages get a spawn literal, so other stages cannot be spawned from this
        // command. Each literal is the lower-cased enum name, e.g. STAND_IN becomes "stand_in".
        // Each lambda captures its own loop stage.
        for (UnderstudyStage stage : new UnderstudyStage[]{
                UnderstudyStage.STAND_IN, UnderstudyStage.READER, UnderstudyStage.PERFECT}) {
            spawn.then(SfoCommand.withPlayer(
                    Commands.literal(stage.name().toLowerCase(Locale.ROOT)),
                    (c, p) -> spawn(c, p, stage)));
        }
        root.then(SfoCommand.sub("understudy")
                .then(spawn)
                .then(SfoCommand.withPlayer(Commands.literal("rehearse"),
                        UnderstudyCommand::rehearse))
                .then(SfoCommand.withPlayer(Commands.literal("despawn"),
                        UnderstudyCommand::despawn)));
    }

    private static int spawn(CommandContext<CommandSourceStack> c, ServerPlayer p,
                              UnderstudyStage stage) {
        // Spawning reports success or failure only through the boolean, so the failure message
        // cannot say why.
        if (UnderstudyCommands.spawnInFront(p, stage)) {
            return SfoCommand.ok(c.getSource(), "understudy.spawned", stage.name(),
                    SfoCommand.name(p));
        }
        return SfoCommand.fail(c.getSource(), "understudy.spawn_failed", SfoCommand.name(p));
    }

    /**
     * The message key comes from the result name, e.g. STARTED_TRACK gives
     * "understudy.rehearse.started_track". Every result therefore needs a matching translation,
     * and only the two STARTED results count as success.
     */
    private static int rehearse(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        UnderstudyManager.RehearsalResult result =
                UnderstudyManager.rehearse(p, true, null);
        String key = "understudy.rehearse." + result.name().toLowerCase(Locale.ROOT);
        return switch (result) {
            case STARTED_TRACK, STARTED_MARKS ->
                    SfoCommand.ok(c.getSource(), key, SfoCommand.name(p));
            default ->
                    SfoCommand.fail(c.getSource(), key, SfoCommand.name(p));
        };
    }

    /**
     * A false return is reported as the player having no understudy.
     */
    private static int despawn(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        if (UnderstudyManager.despawn(p)) {
            return SfoCommand.ok(c.getSource(), "understudy.despawned", SfoCommand.name(p));
        }
        return SfoCommand.fail(c.getSource(), "understudy.none", SfoCommand.name(p));
    }
}
