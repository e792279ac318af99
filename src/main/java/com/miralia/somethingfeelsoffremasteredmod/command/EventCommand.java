/*
 * Adds `/sfo event list [phase]` and `/sfo event trigger <id> [player] [force]`. `list` walks
 * `EventRegistry.all()` and prints one info line per event, with per-player cooldown and weight
 * only when the source is a player. `trigger` checks the id against the registry, then passes it
 * to `StageManager.trigger` and turns the result enum into a translation key. Success is reported
 * only for `DELIVERED`.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;

import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /sfo event list [phase]} and {@code /sfo event trigger <id> [player] [force]}. */
public final class EventCommand {
    private EventCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                CommandBuildContext ctx) {
        // Without a phase, `list` receives -1, which means no filter and tiers taken from the
        // current phase. The phase argument is bounded from 0 to `DescentPhase.HOLDOVER.id()`.
        // `trigger` has four routes: self or a named player, each with or without `force`.
        root.then(SfoCommand.sub("event")
                .then(Commands.literal("list")
                        .executes(c -> list(c.getSource(), -1))
                        .then(Commands.argument("phase",
                                        IntegerArgumentType.integer(0, DescentPhase.HOLDOVER.id()))
                                .executes(c -> list(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "phase")))))
                .then(Commands.literal("trigger")
                        .then(Commands.argument("eventId", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(EventRegistry.ids(), b))
                                // self
                                .executes(c -> trigger(c.getSource(),
                                        c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "eventId"), false))
                                .then(Commands.literal("force")
                                        .executes(c -> trigger(c.getSource(),
                                                c.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(c, "eventId"), true)))
                                // named player
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> trigger(c.getSource(),
                                                EntityArgument.getPlayer(c, "player"),
                                                StringArgumentType.getString(c, "eventId"), false))
                                        .then(Commands.literal("force")
                                                .executes(c -> trigger(c.getSource(),
                                                        EntityArgument.getPlayer(c, "player"),
                                                        StringArgumentType.getString(c, "eventId"), true)))))));
    }

    // ---- list --------------------------------------------------------------

    /** One line per event: tier at the phase shown, family, kind, minimum phase, cooldown, and,
     *  when a player runs it, that player's remaining cooldown and weight. With a phase given,
     *  events that cannot occur in that phase are skipped. */
    private static int list(CommandSourceStack src, int phase) {
        // `getPlayer` gives null for a non-player source such as the console. In that case there
        // is no `EventContext`, and the per-player columns are left blank.
        ServerPlayer player = src.getPlayer();
        EventContext ctx = player == null ? null : EventContext.of(player, false);
        int shown = 0;

        // The header shows either the chosen phase with its name, or the registry size with the
        // current phase id.
        if (phase >= 0) {
            SfoCommand.info(src, "event.list_phase", phase,
                    StatusCommand.phaseName(DescentPhase.byId(phase)));
        } else {
            SfoCommand.info(src, "event.list_all", EventRegistry.all().size(),
                    DescentManager.phase(src.getServer()).id());
        }

        for (HorrorEvent e : EventRegistry.all()) {
            // Events are skipped only when a phase was given and either that phase is below the
            // event's minimum or its phase curve is not positive there. For example, at phase 2 an
            // event with minPhase 3 is skipped.
            if (phase >= 0 && (phase < e.minPhase() || e.phaseCurve(phase) <= 0f)) continue;
            // An explicit phase sets the tier column; otherwise the server's current phase does.
            int tierPhase = phase >= 0 ? phase : DescentManager.phase(src.getServer()).id();

            Component state;
            // The disabled check comes first, so a disabled event never shows cooldown or weight,
            // even to a player.
            if (ServerConfig.isEventDisabled(e.id())) {
                state = SfoCommand.text("event.disabled");
            } else if (ctx == null) {
                state = Component.empty();                   // console list: no player, no state bits
            } else {
                // When the cooldown left is positive, the column shows its duration; otherwise it
                // shows the ready text.
                long left = StageManager.cooldownLeftTicks(e, ctx);
                Component cooldown = left > 0
                        ? SfoCommand.text("event.cooldown_left", SfoCommand.duration(left))
                        : SfoCommand.text("event.ready");
                state = SfoCommand.text("event.player_state", cooldown,
                        SfoCommand.f1(StageManager.weight(e, ctx)));
            }

            // Enum names are lowercased with `Locale.ROOT`, so the output does not change with the
            // server's default locale.
            SfoCommand.info(src, "event.line", e.id(),
                    e.tierIn(tierPhase).name().toLowerCase(Locale.ROOT),
                    e.family().name().toLowerCase(Locale.ROOT),
                    e.kind().name().toLowerCase(Locale.ROOT),
                    e.minPhase(), SfoCommand.duration(e.cooldownSeconds() * 20L), state);
            shown++;
        }
        // The command result is the number of lines shown, so it is 0 when the phase filter
        // removes every event.
        return shown;
    }

    // ---- trigger -----------------------------------------------------------

    private static int trigger(CommandSourceStack src, ServerPlayer player, String eventId,
                               boolean force) throws CommandSyntaxException {
        // An unknown id is rejected here, before `StageManager` is called.
        if (EventRegistry.byId(eventId).isEmpty()) {
            return SfoCommand.fail(src, "event.unknown", eventId);
        }
        StageManager.TriggerResult result = StageManager.trigger(player, eventId, force);
        // The key is built from the lowercased result name; for example, `DELIVERED` becomes
        // `event.result.delivered`. Each result constant therefore needs a matching translation.
        String key = "event.result." + result.name().toLowerCase(Locale.ROOT);
        // Only `DELIVERED` counts as success; every other result is reported through `fail` with
        // the same arguments.
        return result == StageManager.TriggerResult.DELIVERED
                ? SfoCommand.ok(src, key, eventId, SfoCommand.name(player))
                : SfoCommand.fail(src, key, eventId, SfoCommand.name(player));
    }
}
