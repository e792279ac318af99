/*
 * Registers a "finale" subcommand with "start" and "abort" branches under the given root builder.
 * Every start form funnels into start(): a bare "start" and a "start <player>" with or without a
 * step run dry, and only "start real" runs for real, always on the issuer. start() parses the
 * optional step name into a FinaleStep, applies the real-run gates from FinaleConditions, then
 * hands off to ClosingNight.start. abort() reports success or failure from the boolean that
 * ClosingNight.abort returns.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.miralia.somethingfeelsoffremasteredmod.finale.ClosingNight;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code finale start [player] [step]} — runs the ending as a dry run
 * ({@code start real} runs it for real, on the issuing player only);
 * {@code finale abort} — stops a running finale. The real strike path is gated
 * by {@link FinaleConditions}.
 */
public final class FinaleCommand {
    private FinaleCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root, CommandBuildContext ctx) {
        // Only the "real" literal passes dry=false; each branch that takes a player argument
        // passes dry=true, so a real run can only ever target the issuing player.
        root.then(SfoCommand.sub("finale")
            .then(Commands.literal("start")
                .executes(c -> start(c.getSource(), c.getSource().getPlayerOrException(), null, true))
                .then(Commands.literal("real")
                    .executes(c -> start(c.getSource(), c.getSource().getPlayerOrException(), null, false)))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(c -> start(c.getSource(), EntityArgument.getPlayer(c, "player"),
                        null, true))
                    .then(Commands.argument("step", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            Arrays.stream(FinaleStep.values()).map(Enum::name), b))
                        .executes(c -> start(c.getSource(),
                            EntityArgument.getPlayer(c, "player"),
                            StringArgumentType.getString(c, "step"), true)))))
            .then(SfoCommand.withPlayer(Commands.literal("abort"),
                (c, p) -> abort(c.getSource(), p))));
    }

    /**
     * Returns whatever SfoCommand.ok or SfoCommand.fail yields. It throws CommandSyntaxException
     * when a real run is issued from a source that is not a player.
     */
    private static int start(CommandSourceStack source, ServerPlayer player,
                             @Nullable String stepName, boolean dry) throws CommandSyntaxException {
        FinaleStep step = null;
        if (stepName != null) {
            try {
                // Uppercasing with Locale.ROOT lets "curtain_up" match CURTAIN_UP whatever the
                // server locale is. valueOf throws IllegalArgumentException on no match, and the
                // catch turns that into a failure message instead of a command error.
                step = FinaleStep.valueOf(stepName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException bad) {
                return SfoCommand.fail(source, "finale.unknown_step", stepName);
            }
        }
        if (!dry) {
            // Real runs need a player issuer; from the console getPlayerOrException throws instead
            // of returning.
            ServerPlayer self = source.getPlayerOrException();
            // This is an identity comparison, so a real run is refused unless the target is the
            // very same ServerPlayer object as the issuer.
            if (self != player)
                return SfoCommand.fail(source, "finale.real_self_only");
            // On the strike path an unread warning blocks the real run outright.
            if (FinaleConditions.strikePath(player) && !FinaleConditions.warningOpened(player))
                return SfoCommand.fail(source, "finale.real_warning_unread");
            // This check only sends an info line and does not return, so execution still reaches
            // ClosingNight.start with dry=false.
            if (FinaleConditions.strikePath(player) && !FinaleConditions.realStrikeAllowedHere())
                SfoCommand.info(source, "finale.real_dev_dry");
        }
        // The third argument is always the inverse of dry: false for dry runs and true for real
        // ones.
        ClosingNight.start(player, dry, !dry, step);
        // The step itself may still be null when passed to ClosingNight.start above; CURTAIN_UP is
        // substituted only for the name in the reply.
        FinaleStep shown = step != null ? step : FinaleStep.CURTAIN_UP;
        return SfoCommand.ok(source, dry ? "finale.started_dry" : "finale.started_real",
            SfoCommand.name(player), shown.name());
    }

    private static int abort(CommandSourceStack source, ServerPlayer player) {
        if (!ClosingNight.abort(player))
            return SfoCommand.fail(source, "finale.not_running", SfoCommand.name(player));
        return SfoCommand.ok(source, "finale.aborted", SfoCommand.name(player));
    }
}
