package com.miralia.somethingfeelsoffremasteredmod.world.set;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.FlinchTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyPose;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropData;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The Set, alive: whether its owner has found it, how its effigy faces them,
 * and whether it still stands as it was built.
 * <p>
 * Each pass looks at every player near their own standing Set. Walking into
 * it, coming close, or seeing it from further out marks it discovered. Once
 * discovered, the effigy turns while unobserved: toward the player when they
 * are close or inside, otherwise toward the hearth in a random pose.
 * <p>
 * Every few passes, interrupted Sets are repaired while nobody is near, and
 * Sets whose props have gone are retired.
 */
@EventBusSubscriber(modid = "miralia")
public final class SetWatch {
    private SetWatch() {}

    /** How often the watch runs, in ticks. */
    public static final int PERIOD_TICKS = 40;

    /**
     * One-shot marked on the player's director the moment their Set is first discovered.
     */
    public static final String ONE_SHOT_DISCOVERED = "set.discovered";

    // ---- The ladder, by distance from the centre --------------------------

    /** Past this horizontal distance from the centre, the Set is ignored. */
    private static final double NEAR = 96.0;
    /** Within this, seeing the Set counts as finding it. */
    private static final double SEE_RANGE = 80.0;
    /** Within this, the player finds the Set without having to see it. */
    private static final double WALK_IN = 16.0;
    /** Within this, the effigy faces the player. */
    private static final double NOTICE_RANGE = 20.0;

    /** Chance per pass that the effigy is moved. */
    private static final float POSE_CHANCE = 0.35F;

    /** Maintenance runs on every this many passes. */
    private static final int MAINTENANCE_EVERY = 10;

    /** A player this close to the centre and the repair waits. */
    private static final double REPAIR_CLEAR_RANGE = 160.0;

    /** After a repair, wait this long before repairing the same Set again. */
    private static final int REPAIR_RETRY_TICKS = 6000;

    /** The poses picked from when the player is further out. */
    private static final EffigyPose[] OUTSIDE_POSES = {EffigyPose.STAND, EffigyPose.TILT, EffigyPose.POINT};

    private static final RandomSource RANDOM = RandomSource.create();

    /** When each Set was last repaired, in server ticks. Not saved. */
    private static final Map<UUID, Long> LAST_REPAIR = new ConcurrentHashMap<>();

    /**
     * Reset on server stop so the maintenance cadence restarts with each server.
     */
    private static int passes;

    /** Whose Set an entity belongs to, read from its owner tag. */
    public static Optional<UUID> ownerOf(Entity entity) {
        // Both the marker tag and an owner tag are needed; either alone gives empty.
        if (!entity.getTags().contains(TheSetBuilder.TAG_SET)) return Optional.empty();
        for (String t : entity.getTags()) {
            if (!t.startsWith(TheSetBuilder.OWNER_TAG_PREFIX)) continue;
            try {
                return Optional.of(UUID.fromString(t.substring(TheSetBuilder.OWNER_TAG_PREFIX.length())));
            } catch (IllegalArgumentException malformed) {
                // The first owner tag decides; if it is malformed, later owner tags are not tried.
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    public static void tick(MinecraftServer server) {
        SetSavedData data = SetSavedData.get(server);

        // The counter is pre-incremented, so maintenance runs on the 10th, 20th, ... pass; at 40
        // ticks a pass that is every 400 ticks.
        if (++passes % MAINTENANCE_EVERY == 0) maintain(server, data);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator()) continue;
            Optional<SetSavedData.Record> found = data.find(player.getUUID());
            if (found.isEmpty() || !found.get().standing() || found.get().interrupted()
                    || TheSetBuilder.busy(player.getUUID())) continue;
            SetSavedData.Record r = found.get();

            // Only while the player is in the Set's dimension.
            if (r.dimension().filter(d -> d == player.level().dimension()).isEmpty()) continue;

            // A record without a centre cannot be ranged and is skipped.
            Vec3 centre = r.centreVec().orElse(null);
            if (centre == null) continue;
            double dx = player.getX() - centre.x;
            double dz = player.getZ() - centre.z;
            // Horizontal only; height above or below the Set is ignored.
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance > NEAR) continue;

            boolean inside = r.contains(player.blockPosition());

            // Cheap tests come first so raycasts are spent only between WALK_IN and SEE_RANGE, and
            // only until the Set is discovered.
            if (!r.discovered && (inside || distance < WALK_IN
                    || (distance < SEE_RANGE && seesIt(player, r)))) {
                r.discovered = true;
                data.setDirty();
                player.getData(ModAttachments.DIRECTOR).markOneShot(ONE_SHOT_DISCOVERED);
                FlinchTracker.watch(player, "set", EventFamily.CHANGE);
                MiraLia.LOGGER.debug(
                        "[SFO] {} found their Set", player.getGameProfile().getName());
            }

            // Runs on the same pass as discovery too, so the effigy may turn at once.
            if (r.discovered) moveEffigy(player.serverLevel(), player, r, inside, distance);
        }
    }

    /**
     * Whether the Set is in view from here: the effigy first, then a point
     * just above the middle of the roof. Gives up if fewer than two raycasts
     * are left in the budget.
     */
    private static boolean seesIt(ServerPlayer player, SetSavedData.Record r) {
        BoundingBox box = r.box().orElse(null);
        if (box == null) return false;
        ServerLevel level = player.serverLevel();
        // Both sightlines may be needed, effigy then roof, so fewer than two left skips the check
        // rather than spending half of it.
        if (Sightlines.raycastBudgetLeft(level) < 2) return false;
        Optional<Vec3> eye = r.effigy().map(level::getEntity).map(Entity::getEyePosition);
        if (eye.isPresent() && Sightlines.canSee(player, eye.get(), Sightlines.CONE_HALF_ANGLE, SEE_RANGE)) return true;
        // BoundingBox max is inclusive, so +1 gives the middle of the block span: minX 10, maxX 14
        // gives 12.5, the centre of blocks 10 to 14.
        Vec3 roof = new Vec3(
            (box.minX() + box.maxX() + 1) / 2.0, box.maxY() + 0.5,
            (box.minZ() + box.maxZ() + 1) / 2.0);
        return Sightlines.canSee(player, roof, Sightlines.CONE_HALF_ANGLE, SEE_RANGE);
    }

    private static void moveEffigy(ServerLevel level, ServerPlayer player,
                                   SetSavedData.Record r, boolean inside, double distance) {
        // The chance is rolled before the entity lookup, so about 65% of passes cost nothing more.
        if (r.effigy().isEmpty() || RANDOM.nextFloat() > POSE_CHANCE) return;
        if (!(level.getEntity(r.effigy().get()) instanceof EffigyEntity effigy) || effigy.isRemoved())
            return;
        // Move only while nobody can see the figure.
        if (!Sightlines.isUnobserved(level, effigy.getBoundingBox())) return;

        Vec3 here = effigy.position();
        if (inside || distance < NOTICE_RANGE) {
            // Close by or inside: face the player.
            frame(effigy, TheSetBuilder.yawToward(here, player.position()),
                    inside ? EffigyPose.TILT : EffigyPose.STAND);
        } else {
            // Further out: face the hearth (the player if there is none)
            // in a random pose.
            Vec3 home = r.hearth().map(Vec3::atBottomCenterOf).orElse(player.position());
            frame(effigy, TheSetBuilder.yawToward(here, home),
                    OUTSIDE_POSES[RANDOM.nextInt(OUTSIDE_POSES.length)]);
        }
    }

    private static void frame(EffigyEntity effigy, float yaw, EffigyPose pose) {
        effigy.setYRot(yaw);
        effigy.setEffigyPose(pose);
        effigy.hasImpulse = true; // so the new facing is sent to clients
    }

    // ---- Maintenance: put it back as they left it -------------------------

    /**
     * Repair interrupted Sets, and retire Sets whose props have gone from
     * their ground. Runs every {@link #MAINTENANCE_EVERY} passes.
     */
    private static void maintain(MinecraftServer server, SetSavedData data) {
        // Snapshot: a repair may change the saved data while it is walked.
        List<Map.Entry<UUID, SetSavedData.Record>> records = new ArrayList<>(data.all());
        for (Map.Entry<UUID, SetSavedData.Record> e : records) {
            UUID owner = e.getKey();
            SetSavedData.Record r = e.getValue();
            if (!r.standing() || TheSetBuilder.busy(owner)) continue;
            ServerLevel level = r.dimension().map(server::getLevel).orElse(null);
            if (level == null) continue;

            // An interrupted Set is only repaired here; the retire check waits until it stands
            // whole again.
            if (r.interrupted()) { repair(server, level, owner, r); continue; }

            if (struckElsewhere(level, owner, r)) {
                // Not while anyone is looking at the figure.
                Entity figure = r.effigy().map(level::getEntity).orElse(null);
                if (figure != null && !Sightlines.isUnobserved(level, figure.getBoundingBox())) continue;

                MiraLia.LOGGER.debug(
                        "[SFO] the Set of {} was reverted from outside", owner);
                // Discarded before the record drops their ids; while the ids are gone the join
                // guard cancels any copy that loads again.
                if (figure != null) figure.discard();
                r.page().map(level::getEntity).ifPresent(Entity::discard);
                r.effigy = null;
                r.page = null;
                r.status = SetSavedData.Status.REMOVED;
                data.setDirty();
            }
        }
    }

    /**
     * Whether none of the owner's props remain inside the Set's box. Only
     * chunks already loaded are looked at; if one isn't, the answer is no.
     */
    private static boolean struckElsewhere(ServerLevel level, UUID owner, SetSavedData.Record r) {
        BoundingBox box = r.box().orElse(null);
        if (box == null) return false;
        int hash = PropTracker.ownerHash(owner);
        for (ChunkPos c : r.chunks()) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(c.x, c.z);
            if (chunk == null) return false; // can't see that far; try another pass
            Optional<PropData> props = chunk.getExistingData(ModAttachments.PROPS);
            if (props.isEmpty() || props.get().isEmpty()) continue;
            // A one-element array because the lambda can only capture effectively final locals.
            boolean[] any = {false};
            props.get().forEach(c, (pos, entry) -> {
                if (entry.ownerHash() == hash && box.isInside(pos)) any[0] = true;
            });
            // One of the owner's props anywhere inside the box is enough to keep the Set.
            if (any[0]) return false;
        }
        // Also true when the record lists no chunks, since nothing was found to keep it.
        return true;
    }

    /**
     * Stand an interrupted Set back up. Deferred while any player is near,
     * and done at most once per {@link #REPAIR_RETRY_TICKS} for each Set.
     */
    private static void repair(MinecraftServer server, ServerLevel level, UUID owner,
                               SetSavedData.Record r) {
        long now = server.getTickCount();
        Long last = LAST_REPAIR.get(owner);
        // 6000 ticks is five minutes at 20 ticks a second; the map is not saved, so a restart
        // allows a repair at once.
        if (last != null && now - last < REPAIR_RETRY_TICKS) return;

        Vec3 centre = r.centreVec().orElse(null);
        if (centre == null) return;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            // Uses the player's own Y, so only horizontal distance counts; compared squared, 160
            // squared is 25600.
            if (p.position().distanceToSqr(centre.x, p.getY(), centre.z)
                    < REPAIR_CLEAR_RANGE * REPAIR_CLEAR_RANGE) return;
        }

        // Stamped before the repair runs, so even a repair that goes wrong waits the full 6000
        // ticks before another try.
        LAST_REPAIR.put(owner, now);
        ServerPlayer online = server.getPlayerList().getPlayer(owner);
        // Falls back to the UUID text when the owner is offline.
        String name = online != null ? online.getGameProfile().getName() : owner.toString();
        SetRemover.repair(server, owner, name);
    }

    // ---- Guards: a Set's pieces exist only as part of it ------------------

    /**
     * A Set's effigy or page only loads while it is the current piece of its
     * owner's standing Set; otherwise the join is cancelled.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored; the record lives only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        Optional<UUID> owner = ownerOf(entity);
        if (owner.isEmpty()) return;

        Optional<SetSavedData.Record> record = SetSavedData.get(level.getServer()).find(owner.get());
        UUID id = entity.getUUID();
        // Only the exact effigy or page ids on record may join; an older copy carrying the same
        // owner tag is cancelled.
        boolean current = record.isPresent() && record.get().standing()
            && (record.get().effigy().filter(id::equals).isPresent()
                || record.get().page().filter(id::equals).isPresent());
        if (!current) event.setCanceled(true);
    }

    // ---- Lifecycle ---------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives the server within one process, so it is cleared here so the next
        // world starts with none of it.
        TheSetBuilder.RUNNING.clear();
        TheSetBuilder.FAILED_DAY.clear();
        LAST_REPAIR.clear();
        passes = 0;
    }
}
