/*
 * Adds `/sfo dream start <type>`, with one literal per `DreamType` id, and `/sfo dream end`, both
 * wrapped by `SfoCommand.withPlayer` for the target player. `start` relies on
 * `DreamManager.forceStart` returning an empty string on success or a code on refusal. That code
 * is turned into a translation key under `WHY_PREFIX`. `end` reports "not dreaming" whenever
 * `forceEnd` returns false.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamManager;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /sfo dream start <type> [player]} and {@code /sfo dream end [player]}. */
public final class DreamCommand {
    /** Prefix of the translation keys for the refusal codes returned by {@code DreamManager.forceStart}. */
    public static final String WHY_PREFIX = "miralia.dreams.why.";

    private DreamCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                CommandBuildContext ctx) {
        LiteralArgumentBuilder<CommandSourceStack> start = Commands.literal("start");
        // The literals use `type.id()` rather than the enum name, so the command spelling follows
        // each type's id.
        for (DreamType type : DreamType.values()) {
            start.then(SfoCommand.withPlayer(Commands.literal(type.id()),
                    (c, p) -> start(c.getSource(), p, type)));
        }
        root.then(SfoCommand.sub("dream")
                .then(start)
                .then(SfoCommand.withPlayer(Commands.literal("end"),
                        (c, p) -> end(c.getSource(), p))));
    }

    private static int start(CommandSourceStack src, ServerPlayer player, DreamType type) {
        String problem = DreamManager.forceStart(player, type);
        // A non-empty code is appended to `WHY_PREFIX` and embedded in the failure message as a
        // nested translatable reason.
        if (!problem.isEmpty()) {
            src.sendFailure(SfoCommand.text("dream.failed", type.id(), SfoCommand.name(player),
                    Component.translatable(WHY_PREFIX + problem)));
            // The failure is sent here rather than through `SfoCommand.fail`, so the nested reason
            // component can be included; the result is still 0.
            return 0;
        }
        return SfoCommand.ok(src, "dream.started", type.id(), SfoCommand.name(player));
    }

    private static int end(CommandSourceStack src, ServerPlayer player) {
        // A false result from `forceEnd` is reported as the player not dreaming.
        if (!DreamManager.forceEnd(player)) {
            return SfoCommand.fail(src, "dream.not_dreaming", SfoCommand.name(player));
        }
        return SfoCommand.ok(src, "dream.ended", SfoCommand.name(player));
    }
}
