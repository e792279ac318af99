package com.miralia.somethingfeelsoffremasteredmod.core.director;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-second tension accrual and relief for a player, plus scaling of event-driven tension changes.
 */
public final class TensionModel
{
    /** Light level below which the player counts as in the dark. */
    public static final int DARK_BELOW = 4;
    /** Light level from which the player counts as comforted while relaxing. */
    public static final int LIGHT_AT = 10;

    private TensionModel() {}

    /** Light level at the player's eyes; full light when the position is not loaded. */
    public static int lightAt(ServerPlayer player)
    {
        ServerLevel level = player.serverLevel();
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        // An unloaded eye position reads as full light (15), so it never counts as dark.
        return level.isLoaded(eye) ? level.getMaxLocalRawBrightness(eye) : 15;
    }

    public static boolean underground(ServerPlayer player)
    {
        return !player.level().canSeeSky(player.blockPosition().above());
    }

    /** Whether another non-spectator player is within {@code radius} blocks. */
    public static boolean playerNear(ServerPlayer player, double radius)
    {
        for (ServerPlayer other : player.serverLevel().players())
        {
            // Compares squared distances, so no square root is taken; spectators and the player
            // itself are excluded.
            if (other != player && !other.isSpectator() && other.distanceToSqr(player) <= radius * radius)
            {
                return true;
            }
        }
        return false;
    }

    /** Net tension change for one second: gains from darkness, isolation underground and low health, losses
     *  from nearby players, ghost lights and the hearth. */
    public static float secondDelta(ServerPlayer player, DescentPhase phase)
    {
        float gain = 0.0F;
        float loss = 0.0F;
        int light = lightAt(player);
        if (light < DARK_BELOW)
        {
            gain += 0.3F;
        }
        // Isolation needs no other player within 32 blocks. One within 16 also adds the 0.5 loss
        // below.
        if (underground(player) && !playerNear(player, 32.0))
        {
            gain += 0.2F;
        }
        if (player.getHealth() < player.getMaxHealth() * 0.3F)
        {
            gain += 0.1F;
        }
        if (playerNear(player, 16.0))
        {
            loss += 0.5F;
        }
        int id = phase.id();
        // Ghost lights soothe only from Something Feels Off through Rehearsal; the hearth only up
        // to Observed.
        if (id >= DescentPhase.SOMETHING_FEELS_OFF.id() && id <= DescentPhase.REHEARSAL.id()
                && GhostLightIndex.get(player.serverLevel()).anyWithin(player.blockPosition(), 12.0))
        {
            loss += 0.3F;
        }
        if (id <= DescentPhase.OBSERVED.id() && DirectorHooks.isInHearth(player))
        {
            loss += 0.4F;
        }
        // Regular play damps gains; Sleepless amplifies them.
        gain *= (float) (1.0 - 0.4 * DirectorHooks.regularity(player));
        if (player.hasEffect(ModEffects.SLEEPLESS))
        {
            gain *= 1.25F;
        }
        return gain - loss;
    }

    public static void tickSecond(ServerPlayer player, PlayerDirectorState director, DescentPhase phase)
    {
        director.addTension(secondDelta(player, phase));
    }

    /** One second of relaxation, faster when the player is in light or near another player. */
    public static void relaxSecond(ServerPlayer player, PlayerDirectorState director)
    {
        boolean comforted = lightAt(player) >= LIGHT_AT || playerNear(player, 16.0);
        // Three points a second when comforted, one otherwise.
        director.addTension(comforted ? -3.0F : -1.0F);
    }

    /** Apply an event's tension change; positive changes get the same scaling as {@link #secondDelta}. */
    public static void addEvent(ServerPlayer player, PlayerDirectorState director, float delta)
    {
        // Negative deltas pass unchanged; positive ones use the same regularity and Sleepless
        // factors as secondDelta.
        float scaled = delta > 0.0F ? delta * (float) (1.0 - 0.4 * DirectorHooks.regularity(player)) : delta;
        if (delta > 0.0F && player.hasEffect(ModEffects.SLEEPLESS))
        {
            scaled *= 1.25F;
        }
        director.addTension(scaled);
    }
}
