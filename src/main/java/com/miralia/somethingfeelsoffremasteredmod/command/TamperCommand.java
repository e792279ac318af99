/*
 * Adds a `tamper` subcommand with `revert` and `log` branches, each taking a target player.
 * `revert` rolls back all recorded changes for that player's UUID in one call. It reports props in
 * one message, then edits and pending counts in a second. `log` reads up to `LOG_LINES` recent
 * entries from the server-wide tamper log and prints a header and one line per entry.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeReverts;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /sfo tamper revert|log <player>} — physical-world reversals.
 * {@code revert} rolls back the player's changed props and edits.
 * {@code log} shows the recent tamper ledger for the player.
 */
public final class TamperCommand {

    /** Recent entries shown by {@code log}. */
    public static final int LOG_LINES = 10;

    private TamperCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                 CommandBuildContext context) {
        root.then(SfoCommand.sub("tamper")
                .then(SfoCommand.withPlayer(Commands.literal("revert"), TamperCommand::revert))
                .then(SfoCommand.withPlayer(Commands.literal("log"), TamperCommand::log)));
    }

    /**
     * The result is returned by the second message, so the command result follows `info` rather
     * than the number of items reverted.
     */
    private static int revert(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        var result = ChangeReverts.revertAll(p.server, p.getUUID());
        SfoCommand.ok(c.getSource(), "tamper.reverted", result.props(), SfoCommand.name(p));
        return SfoCommand.info(c.getSource(), "tamper.reverted_edits",
                result.edits(), result.pending());
    }

    /**
     * Returns the number of lines printed when entries exist. An empty log returns whatever the
     * "empty" message returns instead.
     */
    private static int log(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        List<TamperLog.Entry> entries = TamperLog.get(p.server)
                .recent(p.getUUID(), LOG_LINES);
        if (entries.isEmpty()) {
            return SfoCommand.info(c.getSource(), "tamper.log_empty", SfoCommand.name(p));
        }
        SfoCommand.info(c.getSource(), "tamper.log_header", SfoCommand.name(p), entries.size());
        for (TamperLog.Entry e : entries) {
            // The kind is lower-cased with `Locale.ROOT` so output does not change with the
            // server's default locale. The position shows only the dimension's path, without its
            // namespace, then the coordinates.
            SfoCommand.info(c.getSource(), "tamper.log_line",
                    e.day(), e.kind().name().toLowerCase(Locale.ROOT),
                    e.dimension().location().getPath() + " " + e.pos().toShortString(),
                    e.detail());
        }
        return entries.size();
    }
}
