package com.miralia.somethingfeelsoffremasteredmod.core.director;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;

/**
 * The director's <b>injectable indirection</b> layer. Each hook defaults to a safe stand-in so the
 * director runs before the systems it observes are wired in:
 *
 * <ul>
 *   <li>the <b>hearth</b> — default: the ledger's hearth override, then the player's respawn point.
 *   <li>the <b>hearth safe-kind</b> — default: a hearth exists.
 *   <li>the <b>regularity</b> meter — default 0.
 *   <li>the <b>finale</b> flag — default false.
 * </ul>
 */
public final class DirectorHooks {
    private DirectorHooks() {}

    /** Looks a player's hearth up. */
    @FunctionalInterface
    public interface HearthLookup {
        Optional<GlobalPos> hearth(ServerPlayer player);
    }

    /**
     * The fields are volatile so a setter's swap is seen by readers on other threads without
     * locking.
     */
    private static volatile HearthLookup hearthLookup = DirectorHooks::fallbackHearth;
    /**
     * This reads hearthLookup on every call, so it follows a later setHearthLookup.
     */
    private static volatile Predicate<ServerPlayer> hearthSafeKind = player -> DirectorHooks.hearthLookup.hearth(player).isPresent();
    private static volatile ToDoubleFunction<ServerPlayer> regularity = player -> 0.0;
    private static volatile Predicate<ServerPlayer> finaleActive = player -> false;

    // ── registration (owning systems call these to wire real implementations) ─────────────────────

    public static void setHearthLookup(HearthLookup lookup) {
        hearthLookup = lookup;
    }

    public static void setHearthSafeKind(Predicate<ServerPlayer> check) {
        hearthSafeKind = check;
    }

    public static void setRegularity(ToDoubleFunction<ServerPlayer> source) {
        regularity = source;
    }

    public static void setFinaleActive(Predicate<ServerPlayer> check) {
        finaleActive = check;
    }

    // ── accessors ─────────────────────────────────────────────────────────────────────────────────

    public static Optional<GlobalPos> hearth(ServerPlayer player) {
        // A lookup that throws reads as having no hearth.
        try {
            return hearthLookup.hearth(player);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    public static boolean hearthSafeKind(ServerPlayer player) {
        return hearthSafeKind.test(player);
    }

    /** Regularity meter clamped to {@code [0,1]}; NaN reads as {@code 0}. */
    public static double regularity(ServerPlayer player) {
        double v = regularity.applyAsDouble(player);
        // For example, 1.4 reads as 1, -0.2 as 0, and NaN as 0.
        return Double.isNaN(v) ? 0 : Math.max(0, Math.min(1, v));
    }

    /** Whether the finale is active for the player. */
    public static boolean finaleActive(ServerPlayer player) {
        return finaleActive.test(player);
    }

    // ── home containment ──────────────────────────────────────────────────────────────────────────

    /** Hearth area half-extents: ±12 horizontal, ±8 vertical. */
    public static final int HEARTH_HALF_XZ = 12;

    public static final int HEARTH_HALF_Y = 8;

    /** Whether the player is inside the area around their hearth. */
    public static boolean isInHearth(ServerPlayer player) {
        // With no hearth the player is never at home.
        return hearth(player)
                .map(g -> isInHearthArea(
                        g, player.level().dimension() == g.dimension(), player.blockPosition()))
                .orElse(false);
    }

    /** The pure containment check: same dimension and inside the ±12/±12/±8 box. */
    public static boolean isInHearthArea(GlobalPos hearth, boolean sameDimension, BlockPos pos) {
        if (!sameDimension) {
            return false;
        }
        BlockPos h = hearth.pos();
        // The bounds are inclusive, giving a 25×17×25 box. For a hearth at (0,64,0), (12,72,-12)
        // is inside and (13,64,0) is not.
        return Math.abs(pos.getX() - h.getX()) <= HEARTH_HALF_XZ
                && Math.abs(pos.getZ() - h.getZ()) <= HEARTH_HALF_XZ
                && Math.abs(pos.getY() - h.getY()) <= HEARTH_HALF_Y;
    }

    /** Ledger override first, then the player's respawn point. */
    private static Optional<GlobalPos> fallbackHearth(ServerPlayer player) {
        Ledger l = player.getData(ModAttachments.LEDGER);
        Optional<GlobalPos> override = l.home().hearthOverride();
        if (override.isPresent()) {
            return override;
        }
        BlockPos spawn = player.getRespawnPosition();
        // Null means no respawn point is set.
        if (spawn == null) {
            return Optional.empty();
        }
        // The respawn dimension may not exist on this server.
        ServerLevel level = player.server.getLevel(player.getRespawnDimension());
        if (level == null) {
            return Optional.empty();
        }
        if (!level.isLoaded(spawn)) {
            // an unloaded respawn point can't be checked, so it is accepted as is
            return Optional.of(GlobalPos.of(level.dimension(), spawn));
        }
        // Only a bed counts as a hearth at a loaded respawn point.
        if (level.getBlockState(spawn).is(BlockTags.BEDS)) {
            return Optional.of(GlobalPos.of(level.dimension(), spawn));
        }
        // a loaded respawn point that isn't a bed is not treated as a hearth
        return Optional.empty();
    }
}
