/*
 * Adds the build, remove and show subcommands under the gated set node of the /sfo tree, each
 * acting on the sender or on a named player through SfoCommand.withPlayer. Build and remove hand
 * the work to TheSetBuilder and SetRemover, and their outcome's key picks the message. Show reads
 * the player's record from SetSavedData and prints either a short line or the full record. The
 * where helper supplies the box centre used in several of these messages.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.world.set.SetRemover;
import com.miralia.somethingfeelsoffremasteredmod.world.set.SetSavedData;
import com.miralia.somethingfeelsoffremasteredmod.world.set.TheSetBuilder;

import java.util.Optional;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * {@code /sfo set}.
 *
 * <p>{@code build [player]} starts building The Set for a player,
 * {@code remove [player]} starts taking it down, and {@code show [player]}
 * reports its status, location and details.</p>
 */
public final class SetCommand {
    private SetCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                CommandBuildContext ctx) {
        root.then(SfoCommand.sub("set")
                .then(SfoCommand.withPlayer(Commands.literal("build"),
                        (c, player) -> build(c.getSource(), player)))
                .then(SfoCommand.withPlayer(Commands.literal("remove"),
                        (c, player) -> remove(c.getSource(), player)))
                .then(SfoCommand.withPlayer(Commands.literal("show"),
                        (c, player) -> show(c.getSource(), player))));
    }

    private static int build(CommandSourceStack source, ServerPlayer player) {
        // The outcome's key() is the translation path in every branch, so the message always
        // matches whatever the builder returned.
        TheSetBuilder.Outcome outcome = TheSetBuilder.start(player, true, source);
        return switch (outcome) {
            // Success also names where the building starts from, or "-" when buildingFrom is
            // empty.
            case STARTED -> SfoCommand.ok(source, outcome.key(),
                    SfoCommand.name(player),
                    TheSetBuilder.buildingFrom(player.getUUID()).orElse("-"));
            // Only ALREADY_BUILT adds the existing set's centre; every other non-started outcome
            // fails with just the player's name.
            case ALREADY_BUILT -> SfoCommand.fail(source, outcome.key(),
                    SfoCommand.name(player), where(player));
            default -> SfoCommand.fail(source, outcome.key(), SfoCommand.name(player));
        };
    }

    private static int remove(CommandSourceStack source, ServerPlayer player) {
        SetRemover.Outcome outcome = SetRemover.start(player.server, player.getUUID(),
                SfoCommand.name(player), source);
        // Only STARTED returns 1; every other outcome returns 0 through fail.
        if (outcome == SetRemover.Outcome.STARTED) {
            // The centre is looked up after start returns, and reads "-" if no box is recorded at
            // that point.
            return SfoCommand.ok(source, outcome.key(), SfoCommand.name(player),
                    where(player));
        }
        return SfoCommand.fail(source, outcome.key(), SfoCommand.name(player));
    }

    private static int show(CommandSourceStack source, ServerPlayer player) {
        Optional<SetSavedData.Record> record =
                SetSavedData.get(player.server).find(player.getUUID());

        // A record without a box counts as no set. The short line shows its status name, or NONE's
        // name when there is no record, plus the snapshot key or "-".
        if (record.isEmpty() || record.get().box().isEmpty()) {
            String status = record.map(r -> r.status().name())
                    .orElse(SetSavedData.Status.NONE.name());
            return SfoCommand.info(source, "set.show_none",
                    SfoCommand.name(player), status,
                    TheSetBuilder.snapshotKey(player.server, player.getUUID())
                            .orElse("-"));
        }

        // Record and box are both present here, so get() cannot throw; a missing dimension prints
        // as "-".
        SetSavedData.Record r = record.get();
        return SfoCommand.info(source, "set.show",
                SfoCommand.name(player),
                r.status().name(),
                where(player),
                r.dimension().map(d -> d.location().toString()).orElse("-"),
                r.snapshotKey(),
                r.dayBuilt(),
                r.blocks(),
                SfoCommand.yesNo(r.effigy().isPresent()),
                SfoCommand.yesNo(r.discovered()));
    }

    /**
     * A missing record and a missing box both give "-". Otherwise the box centre is printed as
     * short coordinates such as "10, 64, -3".
     */
    private static String where(ServerPlayer player) {
        return SetSavedData.get(player.server).find(player.getUUID())
                .flatMap(SetSavedData.Record::box)
                .map(BoundingBox::getCenter)
                .map(p -> p.toShortString())
                .orElse("-");
    }
}
