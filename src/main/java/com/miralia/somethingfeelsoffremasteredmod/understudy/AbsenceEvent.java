/*
 * Picks an offline player's saved profile and hands it to UnderstudyManager to be staged, when the
 * viewer stands near a place that player used to frequent at about the current hour. Both canRun
 * and run call candidate. That method walks the stored profiles in order and returns the first one
 * that passes the online, familiarity, haunt-range, hour and material checks. Because run searches
 * again instead of reusing the canRun result, the profile is re-checked at run time. A forced
 * context skips the phase gate and the hour check but none of the distance checks.
 */
package com.miralia.somethingfeelsoffremasteredmod.understudy;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Plays an offline player's understudy near one of their haunts, around the
 * hour they used to be there.
 */
public final class AbsenceEvent extends HorrorEvent {

    public static final String ID = "absence";

    /** Minimum familiarity a profile needs to be used. */
    public static final float MIN_FAMILIARITY = 50f;
    /** "Here": within this of a harvested region centre. */
    public static final double HAUNT_RANGE = 112;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SELF; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 1_800; }
    @Override public float tensionDelta() { return 6; }

    @Override
    public boolean canRun(EventContext ctx) {
        if (!ServerConfig.multiplayerAbsence() || !ServerConfig.understudyEnabled()) return false;
        if (ModDimensions.isWings(ctx.level())) return false;
        if (UnderstudyManager.isActive(ctx.player())) return false;
        // Unless forced, the closing night and intermission phases never run this event.
        if (!ctx.forced() && (ctx.phase() == DescentPhase.CLOSING_NIGHT
                || ctx.phase() == DescentPhase.INTERMISSION)) return false;
        return candidate(ctx.player(), ctx.forced()).isPresent();
    }

    @Override
    public boolean run(EventContext ctx) {
        Optional<AbsenceProfiles.Profile> absent = candidate(ctx.player(), ctx.forced());
        return absent.isPresent() && UnderstudyManager.startAbsence(ctx.player(), absent.get());
    }

    /**
     * Returns the first qualifying profile in the iteration order of AbsenceProfiles.all. A later
     * profile is never preferred, even if it would match better.
     */
    static Optional<AbsenceProfiles.Profile> candidate(ServerPlayer viewer, boolean forced) {
        AbsenceProfiles profiles = AbsenceProfiles.get(viewer.server);
        int hour = DayClock.hourOfDay();
        Vec3 here = viewer.position();

        for (AbsenceProfiles.Profile profile : profiles.all()) {
            // Skips the viewer's own profile and anyone currently in the player list, so only
            // absent players qualify.
            if (profile.uuid().equals(viewer.getUUID())) continue;
            if (viewer.server.getPlayerList().getPlayer(profile.uuid()) != null) continue; // still online
            if (profile.familiarity() < MIN_FAMILIARITY) continue;

            boolean nearHaunt = false;
            for (AbsenceProfiles.HauntHour haunt : profile.haunts()) {
                if (!haunt.dimension().equals(viewer.level().dimension())) continue;
                // The region is unpacked as chunk-style X and Z and scaled by 128 (shift by 7),
                // then 64 is added to reach the cell centre. For example, region x=2 gives
                // 256+64=320.
                double cx = (ChunkPos.getX(haunt.region()) << 7) + 64.0;
                double cz = (ChunkPos.getZ(haunt.region()) << 7) + 64.0;
                double ddx = cx - here.x, ddz = cz - here.z;
                // Squared distances are compared against 112 squared, which is 12544. A centre 100
                // blocks east and 60 north (10000+3600=13600) is out of range.
                if (ddx * ddx + ddz * ddz > HAUNT_RANGE * HAUNT_RANGE) continue;
                // The haunt's hour must be within one of now, unless forced.
                if (!forced && RehearsalPlanner.hourDistance(haunt.hour(), hour) > 1) continue;
                // One haunt that passes every check is enough, so the inner loop stops there.
                nearHaunt = true;
                break;
            }
            if (!nearHaunt) continue;
            // A profile that is near a haunt but has no usable material does not end the search;
            // the loop moves on to the next profile.
            if (hasMaterial(profile, viewer)) return Optional.of(profile);
        }
        return Optional.empty();
    }

    /** Whether the profile has a track or mark 30 to 72 blocks from the viewer. */
    private static boolean hasMaterial(AbsenceProfiles.Profile profile, ServerPlayer viewer) {
        // Asks RehearsalPlanner for one of the profile's tracks in the viewer's dimension, using
        // today's day index and hour and the same 30 to 72 band used for marks below.
        var near = RehearsalPlanner.planTrack(profile.tracks(), viewer.level().dimension(),
                viewer.position(), DayClock.dayIndex(), DayClock.hourOfDay(), true, 30, 72);
        if (near.isPresent()) return true;
        for (GlobalPos mark : profile.marks()) {
            if (!mark.dimension().equals(viewer.level().dimension())) continue;
            BlockPos pos = mark.pos();
            double d = UnderstudyManager.horizontal(Vec3.atBottomCenterOf(pos), viewer.position());
            // Both bounds are inclusive, so a mark exactly 30 or 72 away qualifies.
            if (d >= 30 && d <= 72) return true;
        }
        return false;
    }
}
