package com.miralia.somethingfeelsoffremasteredmod.client.phantom;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * <b>Stand-in Illusion.</b> On its cue, a client-side copy of the target entity is spawned
 * in its place, facing the nearest wall, while the real entity is made invisible. The copy
 * walks toward a visible Understudy, or otherwise stays put and looks at the viewer.
 * Touching or clicking the real entity or the copy ends the illusion and reports it.
 *
 * <p>The real entity is only hidden while the copy exists.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "miralia")
public final class StandInIllusion implements Phantom {

    /**
     * 24,000 ticks at 20 ticks per second is 1,200 seconds, or 20 minutes from the moment the copy
     * spawns.
     */
    public static final long DURATION_TICKS = 24_000L;

    /** Give up on a cue whose target never loads after 5 seconds. */
    static final int FIND_TICKS = 100;

    /** How far to look for a wall, in blocks. */
    static final int WALL_SEARCH = 6;

    /** How far around the copy to look for an Understudy. */
    static final double UNDERSTUDY_RANGE = 48.0;
    /** Blocks per tick. */
    static final double WALK_SPEED = 0.11;

    private static final Set<Integer> HIDDEN = new HashSet<>();

    private final int cueId;
    private final int realId;
    private final Vec3 cuePos;

    /**
     * Null until tryStart() succeeds; a null copy means the illusion has not started yet.
     */
    private LivingEntity real;          // the real entity, resolved lazily
    private Mob copy;               // our own client-side creation
    private long startGameTime = -1L;
    private int waitTicks;
    private float startHealth;
    private boolean realWasInvisible;
    private float wallYaw;              // facing when still
    private boolean walking;            // following the understudy
    private int lastHurtTime;
    private int ticks;
    private Entity understudy;          // who the pet is walking toward

    /** How often, in ticks, to look for an Understudy again. */
    static final int SCAN_TICKS = 10;

    private StandInIllusion(Cue cue) {
        this.cueId = cue.id();
        this.realId = cue.target();
        this.cuePos = cue.pos();
    }

    /** Ends any stand-in already on the same target, then adds a new one. */
    static void fromCue(Cue cue) {
        if (!PhantomManager.ready()) return;
        for (StandInIllusion siblings : PhantomManager.active(StandInIllusion.class)) {
            if (siblings.realId == cue.target()) PhantomManager.end(siblings.cueId);
        }
        PhantomManager.add(new StandInIllusion(cue));
    }

    @Override
    public int cueId() {
        return cueId;
    }

    @Override
    public boolean tick(ClientLevel level, LocalPlayer player) {
        // Until the copy exists, every tick is spent looking for the target; returning false ends
        // the illusion.
        if (copy == null) return tryStart(level);
        // Also ends if the id now resolves to a different entity instance than the one captured.
        if (real.isRemoved() || !real.isAlive() || level.getEntity(realId) != real) return false;
        if (level.getGameTime() - startGameTime >= DURATION_TICKS) return false;
        if (level.getGameTime() < startGameTime) return false; // time went backwards
        // hurtTime is tracked every tick, so only a rise counts as a new hit, not the countdown.
        // Health may dip by up to 0.01 before it counts.
        if (real.hurtTime > lastHurtTime || real.getHealth() < startHealth - 0.01f) return false;
        lastHurtTime = real.hurtTime;
        // The slight inflation lets flush contact count as a touch.
        if (player.getBoundingBox().intersects(real.getBoundingBox().inflate(0.05))) {
            touched();
            return false;
        }
        if (copy.isRemoved()) return false;
        if (!real.isInvisible()) real.setInvisible(true); // keep the real hidden
        behave(level);
        return true;
    }

    private boolean tryStart(ClientLevel level) {
        Entity found = level.getEntity(realId);
        if (!(found instanceof LivingEntity living) || !living.isAlive()) {
            // 100 ticks at 20 per second gives the target about 5 seconds to load.
            if (++waitTicks >= FIND_TICKS) return false;
            return true;
        }
        Entity created = living.getType().create(level);
        // Returning false ends the cue; the created entity is never spawned.
        if (!(created instanceof Mob mob)) return false; // stand-ins are mobs only
        // Copy the real's synched data so the copy looks the same.
        List<SynchedEntityData.DataValue<?>> data = living.getEntityData().getNonDefaultValues();
        // If the data cannot be assigned, the copy keeps its default look rather than failing the
        // cue.
        if (data != null) {
            try { mob.getEntityData().assignValues(data); }
            catch (RuntimeException e) { MiraLia.LOGGER.debug("[SFO] stand-in could not copy pet data", e); }
        }
        this.real = living;
        this.copy = mob;
        // Saved so discard() restores the real's own invisibility instead of forcing it visible.
        this.realWasInvisible = living.isInvisible();
        this.startHealth = living.getHealth();
        this.lastHurtTime = living.hurtTime;
        this.startGameTime = level.getGameTime();

        Vec3 at = living.position();
        this.wallYaw = nearestWallYaw(level, at, living);
        // The copied synched data can carry the real's invisibility, so the copy is made visible
        // after the copy step.
        mob.setInvisible(false);
        // No AI and no sound; behave() alone moves and turns the copy.
        mob.setNoAi(true);
        mob.setSilent(true);
        mob.moveTo(at.x, at.y, at.z, wallYaw, 0.0f);
        mob.setYBodyRot(wallYaw);
        // Setting the previous rotations too stops the first rendered frame from swinging in from
        // a default yaw.
        mob.yBodyRotO = wallYaw;
        mob.setYHeadRot(wallYaw);
        mob.yHeadRotO = wallYaw;
        sit(true);

        // If spawning fails, nothing is hidden and the cue ends.
        if (!PhantomManager.spawn(level, mob)) { this.copy = null; this.real = null; return false; }
        // Hide the real only once the copy exists.
        HIDDEN.add(realId);
        living.setInvisible(true);
        return true;
    }
    
    private void sit(boolean sitting) {
        if (copy instanceof TamableAnimal tameCopy) {
            tameCopy.setOrderedToSit(sitting);
            tameCopy.setInSittingPose(sitting);
        }
    }

    private void behave(ClientLevel level) {
        // && binds tighter than ||, and ticks++ runs on every call. The scan repeats every 10
        // ticks, or at once if the current Understudy is gone or invisible.
        if (ticks++ % SCAN_TICKS == 0 || understudy != null && (understudy.isRemoved() || understudy.isInvisible()))
            understudy = visibleUnderstudy(level);

        // Distances are squared, so the copy stops walking within 2 blocks.
        if (understudy != null && copy.distanceToSqr(understudy) > 2.0 * 2.0) {
            if (!walking) { walking = true; sit(false); }
            Vec3 to = understudy.position().subtract(copy.position());
            // 57.29... converts radians to degrees. Subtracting 90 turns atan2's angle from +X
            // into Minecraft yaw, where 0 faces +Z.
            float walkYaw = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875) - 90.0f;
            Vec3 step = new Vec3(to.x, 0.0, to.z).normalize().scale(WALK_SPEED);
            Vec3 next = copy.position().add(step);
            double y = OnlookerPhantom.groundAt(level, next, copy.getY());
            // 0.11 blocks per tick is 2.2 blocks per second. The copy only moves if the ground
            // ahead is within about one block of its height; otherwise it turns in place.
            if (Math.abs(y - copy.getY()) <= 1.01) copy.lerpTo(next.x, y, next.z, walkYaw, 0.0f, 1);
            else copy.lerpTo(copy.getX(), copy.getY(), copy.getZ(), walkYaw, 0.0f, 1);
            copy.lerpHeadTo(walkYaw, 1);
            return;
        }
        
        if (walking) {
            walking = false;
            // Re-probe from where the walk ended.
            wallYaw = nearestWallYaw(level, copy.position(), copy);       // face the wall again
            sit(true);
        }
        copy.setYRot(wallYaw);
        copy.setYBodyRot(wallYaw);
        Vec3 eye = PhantomVisibility.eye();
        Vec3 head = copy.getEyePosition();
        Vec3 to = eye.subtract(head);
        float target = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875) - 90.0f;
        // Wrapping the difference into ±180 makes the head turn the short way around.
        copy.setYHeadRot(wallYaw + Mth.wrapDegrees(target - wallYaw)); // head turns toward the viewer
        double horizontal = Math.sqrt(to.x * to.x + to.z * to.z);
        // Minecraft pitch is negative when looking up, hence the sign. It is clamped to ±60
        // degrees.
        copy.setXRot(Mth.clamp((float) -(Mth.atan2(to.y, horizontal) * 57.2957763671875), -60.0f, 60.0f));
    }

    /** The nearest visible Understudy within the player's view, else null. */
    private Entity visibleUnderstudy(ClientLevel level) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        AABB box = copy.getBoundingBox().inflate(UNDERSTUDY_RANGE);
        List<com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity> found =
                level.getEntitiesOfClass(com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity.class,
                        box, e -> e.isAlive() && !e.isInvisible());
        UnderstudyEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (UnderstudyEntity u : found) {
            // Only understudies in the player's view count.
            if (!PhantomVisibility.inView(level, u.getEyePosition(), player)) continue;
            double d = u.distanceToSqr(copy);
            if (d < bestD) { bestD = d; best = u; }
        }
        return best;
    }

    /** Yaw facing the nearest solid wall — probe the cardinals, else face away from the eye. */
    static float nearestWallYaw(ClientLevel level, Vec3 at, Entity self) {
        // Probe at half the entity's height, capped at 0.5 above the feet, so short mobs probe
        // their own block layer.
        BlockPos origin = BlockPos.containing(at.x, at.y + Math.min(0.5, self.getBbHeight() / 2.0), at.z);
        Direction best = null;
        int bestDist = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Later directions are searched only closer than the best hit so far. On a tie, the
            // earlier direction wins.
            for (int step = 1; step <= WALL_SEARCH && step < bestDist; step++) {
                BlockPos pos = origin.relative(d, step);
                if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                    best = d; bestDist = step; break;
                }
            }
        }
        if (best != null) return best.toYRot();
        // No wall nearby: face away from the viewer's eye.
        Vec3 eye = PhantomVisibility.eye();
        Vec3 away = at.subtract(eye);
        return (float) (Mth.atan2(away.z, away.x) * 57.2957763671875) - 90.0f;
    }

    private void touched() {
        PhantomManager.report(cueId, PerceptionReportPayload.Outcome.TOUCHED, 0L);
    }

    @Override
    public void discard(ClientLevel level) {
        HIDDEN.remove(realId);
        // Only restored if the real entity still exists.
        if (real != null && !real.isRemoved()) real.setInvisible(realWasInvisible);
        if (copy != null) PhantomManager.despawn(level, copy);
        this.copy = null;
        this.real = null;
    }

    /** Whether a stand-in is currently hiding this entity. */
    public static boolean isHidden(int entityId) {
        return HIDDEN.contains(entityId);
    }

    Vec3 cuePos() {
        return cuePos;
    }

    /** Cancels rendering of hidden entities, even by renderers that draw invisible ones. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // The empty check keeps this cheap on every living-entity render.
        if (!HIDDEN.isEmpty() && HIDDEN.contains(event.getEntity().getId())) event.setCanceled(true);
    }

    /**
     * Interaction ends the illusion: an attack or use aimed at the copy or the hidden original
     * reports a touch and ends the cue.
     */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (HIDDEN.isEmpty() || !(event.isAttack() || event.isUseItem())) return;
        if (!(Minecraft.getInstance().hitResult instanceof EntityHitResult ehr)) return;
        Entity target = ehr.getEntity();
        for (StandInIllusion phantom : PhantomManager.active(StandInIllusion.class)) {
            boolean onCopy = phantom.copy != null && phantom.copy == target;
            if (phantom.realId != target.getId() && !onCopy) continue;
            // Clicks on the real entity are not cancelled, so the normal interaction still
            // happens.
            if (onCopy) {
                // Only clicks on the copy are cancelled; swing so it reads as a hit.
                event.setCanceled(true);
                event.setSwingHand(true);
            }
            phantom.touched();
            PhantomManager.end(phantom.cueId);
        }
    }
}
