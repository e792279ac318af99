package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.TrackPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One player's dream: its plan, state and timing, the entities spawned for it, and the checks that
 * end it.
 */
public final class DreamSession {
    /**
     * Ticks between remnant re-sends: 240 ticks is 12 s at 20 ticks per second.
     */
    static final int REMNANT_PERIOD = 240;

    static final int SILENCE_PERIOD = 40;

    static final int SILENCE_TICKS = 50;

    static final int STARE_TICKS = 40;

    private final UUID player;

    /** What the dream is, fixed when it was built (see {@link DreamPlan}). */
    private final DreamPlan plan;

    /** The build job for the dream's plot. */
    private final DreamBuilder.PlotJob job;

    private final boolean forced;

    private final int shieldId;

    private State state = State.BUILDING;

    /** When the current state was entered; states that have phases are timed from here. */
    private long stateTick;

    /** When the dream ends on its own; set on arrival. */
    private long endTick;

    /**
     * Stays TIMEOUT unless setEnding changes it.
     */
    private Ending ending = Ending.TIMEOUT;

    /** Whether the player is already being sent back. */
    private boolean returning;

    private boolean populated;

    private long populatedTick;

    private boolean sleeperLaid;

    private final List<Integer> heldCues = new ArrayList<>();

    /** Understudies and stands spawned for this dream, by UUID, for {@link #discardEntities}. */
    private final Set<UUID> entities = new LinkedHashSet<>();

    @Nullable
    private UUID sleeper;

    private boolean sleeperScripted;

    /** Which side of the door the player was last seen on: -1 or 1, 0 before. */
    private int doorSide;

    /** Ticks of sustained staring at {@link DreamPlan#foreignBlock}. */
    private int stareTicks;

    /**
     * Far in the past so the first check passes at once, yet small enough that now minus it cannot
     * overflow.
     */
    private long lastRemnant = Long.MIN_VALUE / 2;

    private long lastSilence = Long.MIN_VALUE / 2;

    /** Id of the remnant's current phantom track. */
    private int remnantPhantom;

    public enum State { BUILDING, ARRIVING, DREAMING, WAKING }

    public enum Ending {
        /** The touch spot or the door was reached. */
        EXIT,
        /** The foreign block was stared at long enough. */
        FOUND,
        /** The time ran out. */
        TIMEOUT,
        COMMAND,
        ABORTED,
        LEFT
    }

    DreamSession(UUID player, DreamPlan plan, DreamBuilder.PlotJob job, boolean forced, int shieldId, long now) {
        this.player = player;
        this.plan = plan;
        this.job = job;
        this.forced = forced;
        this.shieldId = shieldId;
        // A new session starts in BUILDING, timed from its construction.
        this.stateTick = now;
    }

    public UUID player() {
        return player;
    }

    public DreamPlan plan() {
        return plan;
    }

    public DreamType type() {
        return plan.type();
    }

    public DreamBuilder.PlotJob job() {
        return job;
    }

    public boolean forced() {
        return forced;
    }

    public int shieldId() {
        return shieldId;
    }

    public State state() {
        return state;
    }

    public long stateTick() {
        return stateTick;
    }

    void setState(State state, long now) {
        this.state = state;
        this.stateTick = now;
    }

    public long endTick() {
        return endTick;
    }

    public Ending ending() {
        return ending;
    }

    void setEnding(Ending ending) {
        this.ending = ending;
    }

    boolean returning() {
        return returning;
    }

    void setReturning(boolean returning) {
        this.returning = returning;
    }

    public Set<UUID> entities() {
        return entities;
    }

    // ---- arrival ----

    /**
     * Starts the dream once the player is in: sets the time limit, spawns the scene, lifts the blackout
     * and starts the held sounds. Returns the dream's length in ticks.
     */
    int arrive(ServerPlayer player, ServerLevel wings, long now) {
        // nextInt(601) returns 0 to 600, so the dream lasts 1200 to 1800 ticks; tick ends it with
        // TIMEOUT once now reaches endTick.
        this.endTick = now + 1200 + player.getRandom().nextInt(601); // 60–90 s safety cap
        Vec3 at = player.position();
        // populate does nothing if the scene was already spawned, so arriving after an earlier
        // populate does not double the entities.
        populate(player, wings);
        silence(player, now);

        // Lift the blackout over 2 s.
        PayloadSender.send(player, CameraEffectPayload.of(CameraEffectPayload.Kind.BLACKOUT_OUT, 40, 1f));

        // Always 1200 to 1800, so the cast cannot overflow.
        int length = (int) (endTick - now);

        // Room tone at the arrival point. Held and ended explicitly.
        plan.roomTone().ifPresent(tone -> heldCues.add(CueSender.queue(player,
                Cue.sustain(tone, at, 0.7f, 1f, SoundSource.AMBIENT, length + 200, false, true))));

        // Sometimes faint rehearsal music above the player, unless the dream is silent. Held and ended explicitly.
        if (!plan.silent() && player.getRandom().nextFloat() < 0.3f) {
            heldCues.add(CueSender.queue(player, Cue.sustain(ModSounds.MUSIC_REHEARSAL,
                    at.add(0, 2, 0), 0.18f, 0.97f, SoundSource.MUSIC, length + 200, false, true)));
        }

        // A tall, idle onlooker where the plan places the watcher.
        plan.watcher().ifPresent(w -> CueSender.queue(player, Cue.onlooker(w.feet(), w.yaw(),
                OnlookerForm.TALL, Cue.OnlookerPose.IDLE, false, 95)));

        return length;
    }

    // ---- the scene ----

    /** Whether the scene's entities have been spawned. */
    boolean populated() {
        return populated;
    }

    /** Spawns the plan's sleeper and nameplates. Idempotent. */
    void populate(ServerPlayer player, ServerLevel wings) {
        if (populated) {
            return;
        }
        populated = true;
        // layDownSleeper waits until its now is at least 6 ticks past this value.
        this.populatedTick = player.server.getTickCount();
        plan.sleeper().ifPresent(s -> spawnSleeper(player, wings, s));
        for (DreamPlan.NameStand stand : plan.stands()) {
            spawnStand(wings, stand);
        }
    }

    /**
     * Has a sleeper that was not laid in its bed lie down, once, a few ticks after the scene was
     * populated.
     */
    void layDownSleeper(ServerPlayer player, long now) {
        // Set before the lookup, so the lie-down is tried once even if the entity is not found.
        if (sleeper == null || sleeperScripted || sleeperLaid || now - populatedTick < 6) {
            return;
        }
        sleeperLaid = true;
        Entity e = ((ServerLevel) player.level()).getEntity(sleeper);
        if (e instanceof UnderstudyEntity u) {
            u.triggerAction("lie_down");
        }
    }

    /**
     * The sleeping understudy. Prefers the understudy system's scripted spawn, laid in the plan's bed
     * ({@link UnderstudyManager#lieInBed}); falls back to a direct spawn as a still fixture if the
     * scripted one is unavailable.
     */
    private void spawnSleeper(ServerPlayer viewer, ServerLevel wings, DreamPlan.Sleeper s) {
        UnderstudyStage stage = viewer.getData(ModAttachments.DIRECTOR).understudyStage();
        try {
            Optional<UnderstudyEntity> scripted = UnderstudyManager.spawnScripted(
                    viewer, wings, s.pos(), s.yaw(), stage, false);
            if (scripted.isPresent()) {
                UnderstudyEntity u = scripted.get();
                // Tagged and recorded before the bed attempt, so discardEntities removes it
                // whether or not it lies in the bed.
                u.addTag("sfo_dream");
                entities.add(u.getUUID());
                sleeper = u.getUUID();
                sleeperScripted = true;
                if (!UnderstudyManager.lieInBed(u, BlockPos.containing(s.pos()))) {
                    // Not laid in the bed; layDownSleeper has it lie down instead.
                    sleeperScripted = false;
                }
                return;
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] scripted sleeper unavailable, placing one directly", e);
        }
        try {
            UnderstudyEntity u = ModEntities.UNDERSTUDY.get().create(wings);
            if (u == null) {
                return;
            }
            u.moveTo(s.pos().x, s.pos().y, s.pos().z, s.yaw(), 0f);
            u.setYHeadRot(s.yaw());
            u.setYBodyRot(s.yaw());
            u.setTarget(viewer.getUUID(), viewer.getGameProfile().getName(), null);
            u.setStage(stage);
            // A fixture, not a participant: no AI, no sound, no damage.
            u.setNoAi(true);
            u.setSilent(true);
            u.setInvulnerable(true);
            u.addTag("sfo_dream");
            // Recorded before adding and removed if the level refuses it, so entities keeps only
            // spawned ones; sleeper is set only on success.
            entities.add(u.getUUID());
            if (wings.addFreshEntity(u)) {
                this.sleeper = u.getUUID();
            } else {
                entities.remove(u.getUUID());
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO] the waiting room's sleeper could not be placed", e);
        }
    }

    /** One floating nameplate: a small marker {@link ArmorStand} showing its custom name. */
    private void spawnStand(ServerLevel wings, DreamPlan.NameStand stand) {
        ArmorStand entity = EntityType.ARMOR_STAND.create(wings);
        if (entity == null) {
            return;
        }
        // Marker + small, no baseplate — just the floating name.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Marker", true);
        tag.putBoolean("Small", true);
        tag.putBoolean("NoBasePlate", true);
        tag.putBoolean("Invisible", false);
        entity.readAdditionalSaveData(tag);

        entity.moveTo(stand.pos().x, stand.pos().y, stand.pos().z, stand.yaw(), 0f);
        entity.setNoGravity(true);
        entity.setInvulnerable(true);
        entity.setSilent(true);
        entity.setCustomName(Component.literal(stand.name()));
        entity.setCustomNameVisible(true);
        entity.addTag("sfo_dream");
        entities.add(entity.getUUID());
        if (!wings.addFreshEntity(entity)) {
            entities.remove(entity.getUUID());
        }
    }

    // ---- maintenance ----

    /**
     * Advances the dream: re-sends the remnant track every 240 ticks and keeps the silence up. Returns
     * an ending once the time runs out, the touch spot or the door is reached, or the foreign block has
     * been stared at long enough.
     */
    Optional<Ending> tick(ServerPlayer player, long now) {
        long since = now - stateTick;

        layDownSleeper(player, now);

        plan.remnant().ifPresent(r -> {
            // No re-send in the first 30 ticks of the current state; after that, one every 240
            // ticks. A fresh id replaces the previous phantom each time.
            if (now - lastRemnant >= REMNANT_PERIOD && since >= 30) {
                lastRemnant = now;
                // The low 16 bits are random from 0 to 0xFFFE, so ids range from 0x5F0000 to
                // 0x5FFFFE.
                remnantPhantom = 0x5f0000 | (player.getRandom().nextInt(0xFFFF));
                PayloadSender.send(player, new TrackPayload(remnantPhantom,
                        TrackPayload.Kind.REMNANT, r.origin(), r.points()));
                CueSender.queue(player, Cue.remnant(remnantPhantom, r.origin()));
            }
        });

        silence(player, now);

        // Time is checked before the exits, so reaching an exit on the last tick still ends as
        // TIMEOUT.
        if (now >= endTick) {
            return Optional.of(Ending.TIMEOUT);
        }

        // Exit: standing on the plan's touch spot.
        Vec3 pos = player.position();
        var touch = plan.touchSpot();
        if (touch.isPresent()) {
            Vec3 t = touch.get();
            double dx = pos.x - t.x, dz = pos.z - t.z;
            // A horizontal circle of touchRadius, compared squared, plus at most 2 blocks
            // vertically. With radius 1.5, dx 1 and dz 1 give 2, which is within 2.25.
            if (dx * dx + dz * dz <= plan.touchRadius() * plan.touchRadius() && Math.abs(pos.y - t.y) <= 2) {
                return Optional.of(Ending.EXIT);
            }
        }

        // Exit: crossing the door from one side to the other within its width (see {@link DreamPlan.DoorExit}).
        var door = plan.doorExit();
        if (door.isPresent()) {
            DreamPlan.DoorExit d = door.get();
            double along = d.along(pos);
            double across = d.across(pos);
            double dy = Math.abs(pos.y - d.lower().getY());
            // Positions less than 1.2 blocks from the door plane are ignored, so standing in the
            // doorway never flips the side.
            if (dy <= 2.5 && Math.abs(along) >= 1.2) {
                int side = along < 0 ? -1 : 1;
                // An exit needs a side seen before, the opposite side now, and being within the
                // door's width. A one-way door fires only when arriving on the positive side.
                if (doorSide != 0 && side != doorSide && across <= d.halfWidth()) {
                    if (d.eitherWay() || side > 0) {
                        return Optional.of(Ending.EXIT);
                    }
                }
                // Farther than 1.5 blocks beyond the door's width, the last side seen is kept.
                if (across <= d.halfWidth() + 1.5) {
                    doorSide = side; // only counts while you are near the door
                }
            }
        }

        // Found: look at the foreign block long enough.
        var foreign = plan.foreignBlock();
        if (foreign.isPresent()) {
            // Looks 4.5 blocks along the view at full partial tick, ignoring fluids.
            HitResult hit = player.pick(4.5, 1f, false);
            if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK
                    && b.getBlockPos().equals(foreign.get())) {
                // It gains 2 per looking tick and loses 1 otherwise, so 20 unbroken ticks reach
                // 40. For example, 10 on and 4 off leave 16, and 12 more looking ticks are needed.
                stareTicks += 2;
                if (stareTicks >= STARE_TICKS) {
                    return Optional.of(Ending.FOUND);
                }
            } else {
                stareTicks = Math.max(0, stareTicks - 1);
            }
        }
        return Optional.empty();
    }

    private void silence(ServerPlayer player, long now) {
        // Each 50-tick silence is re-sent every 40 ticks, so consecutive effects overlap by 10
        // ticks with no gap.
        if (plan.silent() && now - lastSilence >= SILENCE_PERIOD) {
            lastSilence = now;
            PayloadSender.send(player, CameraEffectPayload.of(CameraEffectPayload.Kind.SILENCE, SILENCE_TICKS, 1f));
        }
    }

    /** Whether {@code pos} is the plan's foreign block (see {@link DreamPlan#foreignBlock}). */
    boolean isForeign(BlockPos pos) {
        return plan.foreignBlock().map(pos::equals).orElse(false);
    }

    /** Ends every held cue. */
    void endCues(ServerPlayer player) {
        // heldCues is not cleared, so a second call queues the same ends again.
        for (int id : heldCues) {
            CueSender.queue(player, Cue.end(id));
        }
    }

    /** Removes every dream entity from the level. */
    void discardEntities(ServerLevel wings) {
        for (UUID id : entities) {
            Entity e = wings.getEntity(id);
            // Understudies go through UnderstudyManager.discard. Ids with no loaded entity are
            // skipped, but they are still forgotten by the clear below.
            if (e instanceof UnderstudyEntity u) {
                UnderstudyManager.discard(u);
            } else if (e != null) {
                e.discard();
            }
        }
        entities.clear();
        sleeper = null;
    }
}
