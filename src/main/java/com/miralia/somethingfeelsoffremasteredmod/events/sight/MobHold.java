package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Shared mob-freezing helper. A held mob is tagged, its AI switched off and
 * it is turned to face a point until the hold expires. The tick loop keeps
 * re-facing held mobs while the hold is active.
 */
public final class MobHold {

    /** Scoreboard tag marking a mob we paused. Released orphans look for it. */
    public static final String TAG = "sfo_held";

    private MobHold() {}

    private record Hold(ResourceKey<Level> dimension, Vec3 lookAt, long until) {}

    /**
     * Holds keyed by mob UUID. An entry here is what makes a frozen mob ours. The map is only in
     * memory, while the tag is saved with the entity.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    /** Registers the re-face loop, run every other tick. */
    static void bootstrap() {
        ServerScheduler.every(2, "sight.mob_hold", MobHold::tick);
    }

    // ==== Selection and freezing ============================================

    /** Freezes every eligible mob near the player for {@code ticks}, all facing {@code lookAt}. */
    public static List<Mob> holdAround(ServerPlayer player, double radius, int ticks, Vec3 lookAt,
                                       Predicate<BlockPos> exclude) {
        List<Mob> mobs = eligible(player, radius, exclude);
        // Measured in server ticks. A zero or negative duration still holds for one tick: at tick
        // 1000 with ticks 0, until is 1001.
        long until = player.server.getTickCount() + Math.max(1, ticks);
        for (Mob mob : mobs) {
            hold(mob, lookAt, until);
        }
        return mobs;
    }

    /** Hostile, alive mobs within the radius that may be held and whose position isn't excluded. */
    public static List<Mob> eligible(ServerPlayer player, double radius, Predicate<BlockPos> exclude) {
        ServerLevel level = player.serverLevel();
        AABB box = player.getBoundingBox().inflate(radius);
        double r2 = radius * radius;
        // The box is a cube around the player, and the squared-distance test trims it to a sphere.
        // The result is a fresh list, so callers may change it.
        return new ArrayList<>(level.getEntitiesOfClass(Mob.class, box, mob ->
                mob instanceof Enemy && mob.isAlive() && mob.distanceToSqr(player) <= r2
                        && canHold(mob) && !exclude.test(mob.blockPosition())));
    }

    /** The rules of what must not be held. */
    public static boolean canHold(Mob mob) {
        // A mob with AI already off and no entry of ours is refused, since releasing it would
        // switch its AI back on.
        if (mob.isNoAi() && !HOLDS.containsKey(mob.getUUID())) return false;   // not ours to own
        if (mob.getType().is(Tags.EntityTypes.BOSSES)) return false;
        if (airborne(mob)) return false;
        // Swelling or ignited creepers are left alone.
        return !(mob instanceof Creeper creeper) || (creeper.getSwelling(1f) <= 0 && !creeper.isIgnited());
    }

    /** A mob mid-leap or mid-fall: not on the ground, not flying, swimming or climbing. */
    public static boolean airborne(Mob mob) {
        if (mob.onGround() || mob.isNoGravity() || mob instanceof FlyingMob
                || mob.isInWater() || mob.isInLava() || mob.onClimbable()) return false;
        // A mob we already hold is never counted as airborne, so a hold on a falling mob can be
        // renewed.
        if (HOLDS.containsKey(mob.getUUID())) return false;   // ours — keep it frozen mid-fall
        // Nothing solid just below its feet.
        return mob.level().noCollision(mob, mob.getBoundingBox().move(0, -0.3, 0));
    }

    private static void hold(Mob mob, Vec3 lookAt, long until) {
        Hold existing = HOLDS.get(mob.getUUID());
        // A shorter new hold keeps the later end. The dimension and look target are replaced.
        long end = existing == null ? until : Math.max(until, existing.until());   // never shorten
        HOLDS.put(mob.getUUID(), new Hold(mob.level().dimension(), lookAt, end));
        mob.addTag(TAG);
        mob.getNavigation().stop();
        mob.setNoAi(true);
        // Kill horizontal momentum and upward motion, keep falling.
        mob.setDeltaMovement(0, Math.min(0, mob.getDeltaMovement().y), 0);
        // Faces at once rather than waiting up to two ticks for the loop.
        face(mob, lookAt);
    }

    public static boolean isHeld(Entity entity) {
        return HOLDS.containsKey(entity.getUUID());
    }

    public static int heldCount() {
        return HOLDS.size();
    }

    // ==== Recovery ==========================================================

    /** Releases a mob still tagged as held that has no active hold. */
    static void releaseOrphan(Mob mob) {
        // After a restart, a held mob comes back tagged with no entry. This check releases it.
        if (mob.getTags().contains(TAG) && !HOLDS.containsKey(mob.getUUID())) {
            release(mob);
            MiraLia.LOGGER.debug("[SFO] released orphaned held mob {}", mob.getUUID());
        }
    }

    /** Releases every hold this mod owns. */
    static void releaseAll(MinecraftServer server) {
        // Mobs whose level or chunk isn't loaded are skipped but keep the tag. Clearing the map
        // lets releaseOrphan free them later.
        for (Map.Entry<UUID, Hold> entry : HOLDS.entrySet()) {
            ServerLevel level = server.getLevel(entry.getValue().dimension());
            if (level != null && level.getEntity(entry.getKey()) instanceof Mob mob) {
                release(mob);
            }
        }
        HOLDS.clear();
    }

    /**
     * Leaves the map alone. Callers remove the entry themselves.
     */
    private static void release(Mob mob) {
        mob.removeTag(TAG);
        mob.setNoAi(false);
    }

    // ==== The loop ==========================================================

    private static void tick(MinecraftServer server) {
        if (HOLDS.isEmpty()) return;
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, Hold>> it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hold> entry = it.next();
            Hold hold = entry.getValue();
            ServerLevel level = server.getLevel(hold.dimension());
            Entity entity = level == null ? null : level.getEntity(entry.getKey());
            // An unfound mob (unloaded or dead) loses its entry without release. If it loads
            // again, its tag lets releaseOrphan free it.
            if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                it.remove();   // gone (despawned / killed) — nothing to release
                continue;
            }
            // Expiry is checked before re-facing, so an expired mob is not turned again.
            if (now >= hold.until()) {
                it.remove();
                release(mob);
                continue;
            }
            face(mob, hold.lookAt());
        }
    }

    /** Instantly turns a mob's body, head and pitch to face a world-space point. */
    private static void face(Mob mob, Vec3 target) {
        Vec3 eye = mob.getEyePosition();
        float yaw = SightUtil.yawToward(eye, target);
        float pitch = SightUtil.pitchToward(eye, target);
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setXRot(pitch);
    }
}
