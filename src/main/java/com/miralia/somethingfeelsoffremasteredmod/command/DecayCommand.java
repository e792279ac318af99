/*
 * Adds the `/sfo decay` subcommands under the node built by `SfoCommand.sub`; all three work
 * around the command source's level and block position. `run` queues a `DecayRunJob` on
 * `ServerScheduler` and reports twice: once when it is queued and again when the job calls back
 * with how much it did. `revert` asks `WitheringEngine` to undo changes within the radius and
 * reports the counts it returns. `status` gathers the config, the descent phase, engine counters,
 * the source's chunk and `WitheringSavedData` into three info lines. `run` and `status` both turn
 * the phase into a stage through `DecayRules.stageFor`.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayChunkData;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayRules;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayRunJob;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.PassageScars;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.WitheringEngine;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.WitheringSavedData;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** {@code /sfo decay} — the WITHERING engine: {@code run}, {@code revert}, {@code status}. */
public final class DecayCommand {
    private DecayCommand() {}

    /**
     * Brigadier enforces the argument bounds before any handler runs: radiusChunks must be 0 to 32
     * and blocks must be 1 to 100000.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                CommandBuildContext ctx) {
        root.then(SfoCommand.sub("decay")
                .then(Commands.literal("run")
                        .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0, 32))
                                .then(Commands.argument("blocks", IntegerArgumentType.integer(1, 100_000))
                                        .executes(DecayCommand::run))))
                .then(Commands.literal("revert")
                        .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0, 32))
                                .executes(DecayCommand::revert)))
                .then(Commands.literal("status")
                        .executes(DecayCommand::status)));
    }

    // ---- run ---------------------------------------------------------------

    private static int run(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        // Only `run` checks `decayEnabled`; `revert` and `status` still work while decay is
        // switched off.
        if (!ServerConfig.decayEnabled()) return SfoCommand.fail(src, "decay.disabled");

        int radius = IntegerArgumentType.getInteger(c, "radiusChunks");
        int blocks = IntegerArgumentType.getInteger(c, "blocks");
        ServerLevel level = src.getLevel();
        BlockPos center = BlockPos.containing(src.getPosition());
        // The stage is clamped to at least 1, so a manual run still does work when the current
        // phase maps to tier 0. For example, `stageFor` returning 0 gives stage 1, while 3 stays
        // 3.
        int stage = Math.max(1, DecayRules.stageFor(DescentManager.phase(src.getServer())));

        // The job is only queued here, so this command returns before any block changes. The
        // callback runs later with the count the job actually completed and broadcasts it to
        // operators, because `sendSuccess` is passed true.
        ServerScheduler.queue(new DecayRunJob(level.dimension(), center, radius, blocks, stage,
                done -> {
                    // The message shows `done` next to the requested `blocks`, so a job that
                    // stopped early shows, for example, 40 of 100.
                    Component msg = SfoCommand.text("decay.run.done", done, blocks);
                    src.sendSuccess(() -> msg, true);
                }));
        // The return value only confirms that the job was queued; it says nothing about what the
        // job later achieves.
        return SfoCommand.ok(src, "decay.run.started", blocks, radius, stage);
    }

    // ---- revert ------------------------------------------------------------

    private static int revert(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        int radius = IntegerArgumentType.getInteger(c, "radiusChunks");
        // Unlike `run`, the revert happens within this call, so the block, chunk and stone counts
        // in its result are already final when they are reported.
        WitheringEngine.RevertResult result = WitheringEngine.revertAround(src.getLevel(),
                BlockPos.containing(src.getPosition()), radius);
        return SfoCommand.ok(src, "decay.revert.done",
                result.blocks(), result.chunks(), result.stones());
    }

    // ---- status ------------------------------------------------------------

    private static int status(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        MinecraftServer server = src.getServer();
        DescentPhase phase = DescentManager.phase(server);
        int tier = DecayRules.stageFor(phase);

        String key;
        // The checks run in priority order: off, then healing, then paused during a false dawn,
        // then dormant at tier 0. For example, with decay enabled, no healing, a false dawn and
        // tier 2, the state is "paused", not "active".
        if (!ServerConfig.decayEnabled())        key = "off";
        else if (WitheringEngine.healing(server)) key = "healing";
        else if (DescentManager.isFalseDawn(server)) key = "paused";
        else if (tier == 0)                      key = "dormant";
        else                                     key = "active";
        SfoCommand.info(src, "decay.status.engine",
                SfoCommand.text("decay.state." + key), tier, WitheringEngine.totalEdits(),
                WitheringEngine.peakTickEdits(), ServerConfig.decayBlocksPerTick());

        // The player's chunk — cursor backlog and neglect dial are the non-obvious readouts.
        BlockPos pos = BlockPos.containing(src.getPosition());
        // Element 0 of the returned array is printed beside `phaseCap` for the current phase id,
        // and element 1 comes next. The last readout is `neglect` for this position and phase,
        // formatted by `f2`.
        int[] chunk = WitheringEngine.chunkInfo(src.getLevel(), pos);
        SfoCommand.info(src, "decay.status.chunk",
                chunk[0], DecayChunkData.phaseCap(phase.id()), chunk[1],
                SfoCommand.f2(WitheringEngine.neglect(src.getLevel(), pos, phase.id())));

        // The sources behind the load.
        WitheringSavedData data = WitheringSavedData.get(server);
        // The two entries of `scarCounts` are printed in order as the first two values of the
        // sources line.
        int[] scars = PassageScars.scarCounts(server);
        // `owed` counts the sites whose `stone()` is false; for example, 5 sites of which 2 have
        // stones gives 3.
        long owed = data.sites().stream().filter(s -> !s.stone()).count();
        return SfoCommand.info(src, "decay.status.sources",
                scars[0], scars[1], data.sites().size(), owed, data.stones().size());
    }
}
