package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerSampler;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.ServerPayloadHandlers;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Perceived: a living pet of the player's is shown swapped while it is out of
 * view, for one day. Once per phase per descent unless forced. The swap ends
 * when the pet is touched or hurt, when it dies, or when the day runs out;
 * while it is lost from range it is shown again once it is back and unseen.
 */
public final class StandInEvent extends HorrorEvent {

    public static final String ID = "stand_in";
    /**
     * Blocks; compared squared, so 32 becomes 1024.
     */
    public static final double PET_RANGE = 32.0;
    /**
     * Degrees. A pet at least this far from the player's view counts as out of view.
     */
    public static final double MIN_VIEW_ANGLE = 60.0;
    private static final String PHASE_PREFIX = "sight.stand_in.";

    /**
     * One swap per player. cueId changes on every re-show; entityId detects the pet being reloaded
     * as a new entity.
     */
    private static final class Active {
        final UUID pet;
        final ResourceKey<Level> dimension;
        final long startDay;
        final long startTime;
        int cueId;
        int entityId;
        boolean shown;
        Active(UUID pet, ResourceKey<Level> dimension, long startDay, long startTime) {
            this.pet = pet;
            this.dimension = dimension;
            this.startDay = startDay;
            this.startTime = startTime;
        }
    }

    /**
     * Keyed by player UUID, so a player has at most one swap. Held only in memory.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SIGHT; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MAJOR; }
    @Override public int minPhase() { return 4; }
    /**
     * No cooldown. The remembered phase key limits it to once per phase instead.
     */
    @Override public int cooldownSeconds() { return 0; }
    @Override public float tensionDelta() { return 10.0F; }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0F, Archetype.KEEPER);
    }

    @Override
    public boolean personal(EventContext ctx) {
        return true;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        if (!player.isAlive()
                || ModDimensions.isWings(player.level())
                || ACTIVE.containsKey(player.getUUID())) return false;
        if (!ctx.forced()) {
            Optional<Long> lastPhase = SightUtil.remembered(ctx.director(), phaseKey(player));
            // Blocks a rerun in the phase already stored. A new descent changes the key, so values
            // from earlier descents never match.
            if (lastPhase.map(p -> p == ctx.phaseId()).orElse(false)) return false;
        }
        return findPet(ctx).isPresent();
    }

    @Override
    public boolean run(EventContext ctx) {
        Optional<Mob> pet = findPet(ctx);
        if (pet.isEmpty()) return false;
        SightUtil.remember(ctx.director(), phaseKey(ctx.player()), ctx.phaseId());
        swap(ctx.player(), pet.get());
        return true;
    }

    static String phaseKey(ServerPlayer player) {
        // For descent 3 this is "sight.stand_in.3."; remember appends the phase, e.g.
        // "sight.stand_in.3.4".
        return PHASE_PREFIX + DescentManager.descentId(player.server) + ".";
    }

    /**
     * The nearest loaded, named, living pet of this player's within range
     * that is not staring.
     */
    public static Optional<Mob> findPet(EventContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = player.serverLevel();
        Mob best = null;
        // Starting at range squared admits only pets within 32 blocks, and the nearest one wins.
        double bestD2 = PET_RANGE * PET_RANGE;
        for (Ledger.Pet record : ctx.ledger().livingPets()) {
            Entity entity = level.getEntity(record.uuid());
            if (!(entity instanceof Mob mob) || !mob.isAlive() || !mob.hasCustomName()
                    || PetStareEvent.isStaring(mob)
                    || !LedgerSampler.isOwnedBy(mob, player)) continue;
            double d2 = mob.distanceToSqr(player);
            if (d2 > bestD2) continue;
                // View angle: the swap must read as perceived, but only the
                // real-event path waits for it — a forced summon exists to
                // be seen.
            if (!ctx.forced() && Sightlines.angleTo(player, mob.getEyePosition()) < MIN_VIEW_ANGLE) continue;
            bestD2 = d2;
            best = mob;
        }
        return Optional.ofNullable(best);
    }

    /**
     * Swaps the perception of a chosen live pet and runs the day timer. Ends
     * any earlier swap for the player.
     */
    public static int swap(ServerPlayer player, Mob pet) {
        // Ending first sends the old cue its end before the new swap replaces the entry.
        end(player);
        Active active = new Active(pet.getUUID(), pet.level().dimension(),
                DayClock.dayIndex(), DayClock.timeOfDay());
        ACTIVE.put(player.getUUID(), active);
        show(player, pet, active);
        return active.cueId;
    }

    private static void show(ServerPlayer player, Mob pet, Active active) {
        active.cueId = CueSender.queue(player, Cue.petSwap(pet));
        active.entityId = pet.getId();
        active.shown = true;
    }

    /**
     * Ends the player's swap now, ending its cue if it is shown.
     */
    public static boolean end(ServerPlayer player) {
        Active active = ACTIVE.remove(player.getUUID());
        if (active == null) return false;
        // Only a shown swap has a live cue to end.
        if (active.shown) CueSender.queue(player, Cue.end(active.cueId));
        return true;
    }

    /**
     * True while the entity is the pet of an active stand-in swap.
     */
    public static boolean isStandIn(Entity pet) {
        // Scans every swap, since several players may be swapping the same pet.
        for (Active active : ACTIVE.values()) {
            if (active.pet.equals(pet.getUUID())) return true;
        }
        return false;
    }

    static void bootstrap() {
        // Every 20 ticks, once a second.
        ServerScheduler.every(20, "sight.stand_in", StandInEvent::tick);
        // A touched cue ends the swap for its player.
        ServerPayloadHandlers.addPerceptionListener((player, report, cue) -> {
            if (report.outcome() == PerceptionReportPayload.Outcome.TOUCHED) {
                Active active = ACTIVE.get(player.getUUID());
                // Matching the cue id ignores touch reports for a cue from before a re-show.
                if (active != null && active.cueId == report.cueId()) {
                    ACTIVE.remove(player.getUUID());
                }
            }
        });
    }

    /**
     * The real pet was hurt: every swap showing it ends.
     */
    static void petHurt(Entity pet) {
        // Skips non-server entities, which have no server.
        if (ACTIVE.isEmpty()) return;
        MinecraftServer server = pet.getServer();
        if (server == null) return;
        Iterator<Map.Entry<UUID, Active>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Active> entry = it.next();
            Active active = entry.getValue();
            if (!active.pet.equals(pet.getUUID())) continue;
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            // The entry is removed even when the owner is offline and no end can be sent.
            if (owner != null && active.shown) CueSender.queue(owner, Cue.end(active.cueId));
            it.remove();
        }
    }

    /**
     * The player touched the real pet of their swap: the swap ends.
     */
    static void touched(ServerPlayer player, Entity target) {
        Active active = ACTIVE.get(player.getUUID());
        // Only touching the swapped pet ends the swap.
        if (active != null && active.pet.equals(target.getUUID())) end(player);
    }

    static void forget(UUID player) {
        ACTIVE.remove(player);
    }

    static void clearAll() {
        ACTIVE.clear();
    }

    private static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        long day = DayClock.dayIndex();
        long time = DayClock.timeOfDay();
        Iterator<Map.Entry<UUID, Active>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Active> entry = it.next();
            Active active = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // The player left, so the swap is dropped with no cue to end.
            if (player == null) {
                it.remove();
                continue;
            }
            // Ticks since the start, at 24000 per day. Started day 5 at 18000 and now day 6 at
            // 6000: 24000 - 12000 = 12000.
            long elapsed = (day - active.startDay) * DayClock.DAY_TICKS + (time - active.startTime);
            ServerLevel level = server.getLevel(active.dimension);
            // A missing level leaves pet null, so death falls back to the ledger check.
            Entity pet = level == null ? null : level.getEntity(active.pet);
            // Unloaded pets count as dead once they leave the ledger's living pets.
            boolean dead = pet != null ? !pet.isAlive() : !stillAlive(player, active.pet);
            if (elapsed >= DayClock.DAY_TICKS || dead) {
                if (active.shown) CueSender.queue(player, Cue.end(active.cueId));
                it.remove();
                continue;
            }
            boolean sameDimension = player.level().dimension() == active.dimension;
            if (active.shown) {
                // Gone while it was shown: it left the world or wandered too
                // far. Perceived end — returning re-shows it (see below).
                boolean gone = !(pet instanceof Mob)
                        || !sameDimension
                        || pet.getId() != active.entityId
                        || pet.distanceToSqr(player) > lostRange(server, pet) * lostRange(server, pet);
                // Only the flag drops and no end cue is sent. The entry stays, so the day timer
                // keeps running.
                if (gone) active.shown = false;
                // A swap hidden this tick is not re-shown until the next tick.
                continue;
            }
            // Not shown: show it again once it is in range and out of view.
            if (pet instanceof Mob mob && sameDimension
                    && mob.distanceToSqr(player) <= PET_RANGE * PET_RANGE
                    && Sightlines.angleTo(player, mob.getEyePosition()) >= MIN_VIEW_ANGLE) {
                // Saves the current source so it can be restored after this cue is attributed.
                String previous = CueSender.source();
                CueSender.setSource("stand_in"); // attribute the cue to this event
                try {
                    show(player, mob, active);
                } finally {
                    // An empty previous source is put back as null.
                    CueSender.setSource(previous.isEmpty() ? null : previous);
                }
            }
        }
    }

    /** Distance past which a shown pet counts as lost: just inside its tracking range, at least 40 blocks. */
    private static double lostRange(MinecraftServer server, Entity pet) {
        // Tracking range is in chunks. For example, range 10 with view distance 8 gives min(160,
        // 128) = 128, then 120 blocks. View distance 2 gives 24, raised to 40.
        int blocks = Math.min(pet.getType().clientTrackingRange() * 16,
                server.getPlayerList().getViewDistance() * 16);
        return Math.max(40.0, blocks - 8.0);
    }

    private static boolean stillAlive(ServerPlayer player, UUID pet) {
        // Reads the ledger attachment directly because the tick has no EventContext.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        for (Ledger.Pet record : ledger.livingPets()) {
            if (record.uuid().equals(pet)) return true;
        }
        return false;
    }
}
