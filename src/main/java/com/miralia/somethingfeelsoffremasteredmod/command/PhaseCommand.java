/*
 * Adds a "phase" node (set, next) and a "descent" node (set, add, preset, length) to the root.
 * Brigadier bounds each numeric argument, so the handlers receive only in-range values. Each
 * handler changes state through DescentManager and then replies. The descent handlers all finish
 * in reportClock, which reads the clock again after the change, so each reply shows the state
 * after the change.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPreset;

import java.util.Arrays;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /sfo phase set|next} and {@code /sfo descent set|add|preset|length}.
 *
 * <p>Every mutation goes through {@link DescentManager}'s own setters.
 */
public final class PhaseCommand {

    private PhaseCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root, CommandBuildContext ctx) {
        // The phase argument's upper bound is HOLDOVER's id, so any integer from 0 up to that id
        // inclusive reaches setPhase.
        root.then(SfoCommand.sub("phase")
                .then(Commands.literal("set")
                        .then(Commands.argument("phase",
                                        IntegerArgumentType.integer(0, DescentPhase.HOLDOVER.id()))
                                .executes(c -> setPhase(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "phase")))))
                .then(Commands.literal("next").executes(c -> next(c.getSource()))));

        // Ranges: progress 0.0 to 1.0, added hours 0.0 to 500.0, and length 1.0 to 500.0 hours.
        // Out-of-range input is rejected before any handler runs. The preset suggestions list the
        // enum names, but any single word is accepted and checked in setPreset.
        root.then(SfoCommand.sub("descent")
                .then(Commands.literal("set")
                        .then(Commands.argument("progress", DoubleArgumentType.doubleArg(0.0, 1.0))
                                .executes(c -> setProgress(c.getSource(),
                                        DoubleArgumentType.getDouble(c, "progress")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("hours", DoubleArgumentType.doubleArg(0.0, 500.0))
                                .executes(c -> addHours(c.getSource(),
                                        DoubleArgumentType.getDouble(c, "hours")))))
                .then(Commands.literal("preset")
                        .then(Commands.argument("preset", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(DescentPreset.values()).map(Enum::name), b))
                                .executes(c -> setPreset(c.getSource(),
                                        StringArgumentType.getString(c, "preset")))))
                .then(Commands.literal("length")
                        .then(Commands.argument("hours", DoubleArgumentType.doubleArg(1.0, 500.0))
                                .executes(c -> setLength(c.getSource(),
                                        DoubleArgumentType.getDouble(c, "hours"))))));
    }

    private static int setPhase(CommandSourceStack src, int id) {
        // byId receives an id that the argument bound has already limited to the accepted range.
        DescentPhase p = DescentPhase.byId(id);
        DescentManager.setPhase(src.getServer(), p);
        return SfoCommand.ok(src, "phase.set", p.id(), StatusCommand.phaseName(p));
    }

    private static int next(CommandSourceStack src) {
        MinecraftServer srv = src.getServer();
        // next only commits a phase that is already pending. The phase is read after the commit,
        // so a successful reply shows the newly committed phase.
        if (!DescentManager.commitPending(srv)) {
            return SfoCommand.fail(src, "phase.nothing_pending");
        }
        DescentPhase p = DescentManager.phase(srv);
        return SfoCommand.ok(src, "phase.committed", p.id(), StatusCommand.phaseName(p));
    }

    /**
     * Progress is a fraction that reportClock shows as a percentage: 0.25 is reported as f1(25.0).
     */
    private static int setProgress(CommandSourceStack src, double progress) {
        MinecraftServer srv = src.getServer();
        DescentManager.setProgress(srv, progress);
        return reportClock(src, "descent.set");
    }

    private static int addHours(CommandSourceStack src, double hours) {
        DescentManager.addHours(src.getServer(), hours);
        return reportClock(src, "descent.added", SfoCommand.f1(hours));
    }

    private static int setPreset(CommandSourceStack src, String name) {
        DescentPreset preset = null;
        // Names match regardless of case, and the loop has no break, so if two names matched
        // ignoring case, the later constant would win.
        for (DescentPreset p : DescentPreset.values()) {
            if (p.name().equalsIgnoreCase(name)) preset = p;
        }
        if (preset == null) {
            // The unknown name is echoed upper-cased with Locale.ROOT, so the reply does not
            // depend on the server locale.
            return SfoCommand.fail(src, "descent.unknown_preset", name.toUpperCase(java.util.Locale.ROOT));
        }
        DescentManager.setPreset(src.getServer(), preset);
        return reportClock(src, "descent.preset", preset.name());
    }

    private static int setLength(CommandSourceStack src, double hours) {
        DescentManager.setLength(src.getServer(), hours);
        return reportClock(src, "descent.length");
    }

    /**
     * Reports the given key with the extra arguments followed by the clock's progress percentage,
     * total hours, phase id and phase name.
     */
    private static int reportClock(CommandSourceStack src, String key, Object... extra) {
        MinecraftServer srv = src.getServer();
        DescentPhase p = DescentManager.phase(srv);
        // copyOf keeps the extras first and leaves four empty slots after them. For addHours, the
        // arguments become f1(hours), f1(progress × 100), f1(total hours), the phase id and the
        // phase name; with no extras, only the last four are present.
        Object[] args = java.util.Arrays.copyOf(extra, extra.length + 4);
        int i = extra.length;
        // The clock values are read here, after the caller's DescentManager change, so the reply
        // reflects the new state.
        args[i]     = SfoCommand.f1(DescentManager.progress(srv) * 100.0);
        args[i + 1] = SfoCommand.f1(DescentManager.totalHours(srv));
        args[i + 2] = p.id();
        args[i + 3] = StatusCommand.phaseName(p);
        return SfoCommand.ok(src, key, args);
    }
}
