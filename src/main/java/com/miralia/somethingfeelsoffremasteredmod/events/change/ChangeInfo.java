/*
 * Builds read-only views of one player's Change state for other layers. summary reads the player's
 * record from ChangeData once and packs it into a Summary, and ghostLight takes just the light
 * from that snapshot. tallyBoard pairs each stored sign position with the board's one stored
 * dimension, while hasHearthBed asks HearthManager rather than ChangeData.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Read-only views of what the Change layer keeps per player.
 */
public final class ChangeInfo {

    private ChangeInfo() {
    }

    /**
     * The player's betrayal light: the recorded one, otherwise whatever
     * {@link GhostLightBetrayalEvent#ownLight} finds.
     */
    public static Optional<GlobalPos> ghostLight(ServerPlayer player) {
        return summary(player).ghostLight();
    }

    /** A snapshot of the player's Change state. */
    public record Summary(Optional<GlobalPos> ghostLight,
                          int betrayalStep,
                          int tallySigns,
                          int tallyReturns,
                          boolean tallyRetired,
                          Optional<GlobalPos> painting,
                          int paintingReturns,
                          Optional<GlobalPos> secondBed,
                          int remembered) {
    }

    public static Summary summary(ServerPlayer player) {
        ChangeData.PlayerChange state = ChangeData.player(player.server, player.getUUID());
        // A recorded betrayal light wins; only when none is stored does the lookup fall back to
        // GhostLightBetrayalEvent.ownLight, which may itself be empty.
        Optional<GlobalPos> light = state.betrayalLight != null
                ? Optional.of(state.betrayalLight)
                : GhostLightBetrayalEvent.ownLight(player);
        // The painting position is reported only while a painting id is recorded, so a leftover
        // paintingPos gives empty; remembered is the count of recorded edits still waiting to be
        // undone.
        return new Summary(
                light,
                state.betrayalStep,
                state.tallySigns.size(),
                state.tallyReturns,
                state.tallyRetired,
                Optional.ofNullable(state.painting != null ? state.paintingPos : null),
                state.paintingReturns,
                Optional.ofNullable(state.secondBedHead),
                state.reverts.size());
    }

    public static List<GlobalPos> tallyBoard(ServerPlayer player) {
        ChangeData.PlayerChange state = ChangeData.player(player.server, player.getUUID());
        // With no stored board dimension the board counts as absent and an empty list is returned,
        // even if sign positions remain.
        if (state.tallyDimension == null) return List.of();
        return state.tallySigns.stream()
                .map(p -> GlobalPos.of(state.tallyDimension, p))
                .toList();
    }

    /**
     * Checks only that a second-bed head position is recorded, not what block stands there.
     */
    public static boolean secondBedStands(ServerPlayer player) {
        return ChangeData.player(player.server, player.getUUID()).secondBedHead != null;
    }

    /** Whether the player has a hearth bed. */
    public static boolean hasHearthBed(ServerPlayer player) {
        return HearthManager.bed(player).isPresent();
    }
}
