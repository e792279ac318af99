package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.finale.ClosingNight;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleSavedData;
import com.miralia.somethingfeelsoffremasteredmod.finale.HoldoverEnding;
import com.miralia.somethingfeelsoffremasteredmod.finale.HoldoverTabEntries;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.understudy.AbsenceProfiles;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /sfo reset}.
 *
 * <p>{@code player <p>} aborts that player's closing night, reverts their
 * illusions and wipes their ledger, hearth snapshots, director state, finale
 * state and absence profile, removing them from the holdover if they are a
 * resident there.</p>
 *
 * <p>{@code world confirm} aborts every online player's closing night, clears
 * the holdover, resets the descent and all finale data, and replaces the
 * descent id.</p>
 *
 * <p>Subsystems with their own stored state register wipe hooks through
 * {@link #onWorldReset} and {@link #onPlayerReset}; they run after the
 * built-in wipes.</p>
 */
public final class ResetCommand {
    private ResetCommand() {}

    /**
     * Copy-on-write lists let hooks register while a reset is iterating; a running reset sees the
     * list as it was when it started. Hooks run in registration order, and a hook registered twice
     * runs twice.
     */
    private static final List<Consumer<MinecraftServer>> WORLD_HOOKS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ServerPlayer>> PLAYER_HOOKS = new CopyOnWriteArrayList<>();

    /** Registers a subsystem's world-wide wipe step. */
    public static void onWorldReset(Consumer<MinecraftServer> hook) {
        WORLD_HOOKS.add(hook);
    }

    /** Registers a subsystem's single-player wipe step. */
    public static void onPlayerReset(Consumer<ServerPlayer> hook) {
        PLAYER_HOOKS.add(hook);
    }

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                CommandBuildContext ctx) {
        // A bare "world" only fails with a prompt; the wipe runs only with the literal "confirm"
        // after it.
        root.then(SfoCommand.sub("reset")
                .then(Commands.literal("player")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> resetPlayer(c.getSource(),
                                        EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("world")
                        .executes(c -> SfoCommand.fail(c.getSource(), "reset.world_confirm"))
                        .then(Commands.literal("confirm")
                                .executes(c -> resetWorld(c.getSource())))));
    }

    private static int resetPlayer(CommandSourceStack src, ServerPlayer player) {
        // Stop anything in progress before the stored state is wiped.
        ClosingNight.abort(player);
        IllusionManager.revertAll(player);

        // A fresh Ledger replaces the attachment outright rather than clearing the old one.
        player.setData(ModAttachments.LEDGER, new Ledger());
        HearthSnapshots.get(player.server, player.getUUID()).clear();
        player.setData(ModAttachments.DIRECTOR, new PlayerDirectorState());
        FinaleSavedData.get(player.server).reset(player.getUUID());
        AbsenceProfiles.get(player.server).forget(player.getUUID());

        // Only a player who is a holdover resident needs removing from the holdover.
        if (DescentManager.data(player.server).holdoverResidents().stream()
                .anyMatch(r -> r.uuid().equals(player.getUUID()))) {
            HoldoverEnding.removeResident(player.server, player.getUUID());
        }

        // Hooks run after the built-in wipes but before the familiarity floor, echo and sync, so
        // the client is synced with the hook wipes already applied.
        runHooks(PLAYER_HOOKS, player);
        DescentManager.applyFamiliarityFloor(player);
        DescentManager.sendLedgerEcho(player, true);
        DescentManager.requestSync(player);
        return SfoCommand.ok(src, "reset.player", SfoCommand.name(player));
    }

    private static int resetWorld(CommandSourceStack src) {
        MinecraftServer server = src.getServer();

        // Only online players are covered here; a closing night of an offline player is not
        // aborted by this loop.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ClosingNight.abort(p);
        }

        // Take every holdover resident out of the tab lists before discarding the holdover.
        DescentSavedData descent = DescentManager.data(server);
        // List.copyOf fixes the residents before any removal runs, so the loop does not depend on
        // the live list staying unchanged. It throws if the list holds a null.
        for (DescentSavedData.Resident resident : List.copyOf(descent.holdoverResidents())) {
            HoldoverTabEntries.removeEverywhere(server, resident.uuid());
        }
        HoldoverEnding.discardAll();

        // The old id must be read before resetWorld; reading descentId afterwards yields the
        // replacement for the log line.
        long oldId = descent.descentId();
        descent.resetWorld();
        FinaleSavedData.get(server).resetAll();
        // World hooks see the descent and finale data already reset, and run before the sync goes
        // out.
        runHooks(WORLD_HOOKS, server);
        DescentManager.requestSyncAll();

        MiraLia.LOGGER.info(
                "[SFO] World reset by {}: descent {} replaced by {}",
                src.getTextName(), oldId,
                descent.descentId());
        // The id is shown in hex, so 255 prints as "ff"; a negative id prints as 16 hex digits of
        // its two's complement.
        return SfoCommand.ok(src, "reset.world",
                Long.toHexString(descent.descentId()));
    }

    /** Runs every hook, each alone in a try — one wipe failing must not leave the rest undone. */
    private static <T> void runHooks(List<Consumer<T>> hooks, T arg) {
        // Only RuntimeException is caught; an Error still propagates and skips the hooks after it.
        for (Consumer<T> hook : hooks) {
            try {
                hook.accept(arg);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] reset hook failed", e);
            }
        }
    }
}
