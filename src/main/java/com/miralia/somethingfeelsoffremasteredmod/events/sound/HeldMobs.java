package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.MobHold;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.PetStareEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Freezes the neighbourhood for a few seconds and releases it all at once.
 *
 * <p>A held mob is genuinely stopped: navigation stopped, velocity zeroed and
 * AI switched off, then AI back on when the hold ends.</p>
 *
 * <p>Who is held is filtered hard: bosses, this mod's own mobs, pets, mobs
 * ridden by a player, mobs in danger, anything mid-air and primed creepers are
 * all left alone.</p>
 */
@EventBusSubscriber(modid = "miralia")
public final class HeldMobs {

    private HeldMobs() {
    }

    /** Carried by every mob frozen by {@link #hold}. */
    public static final String TAG = "sfo_held_breath";

    /** Carried by mobs that another hold is keeping still; {@link #hold} skips them. */
    public static final String STILLNESS_TAG = "sfo_held";

    /** What we froze, and when to give it back. */
    private record Hold(ResourceKey<Level> dimension, long releaseTick) {
    }

    /** Live holds by mob UUID. */
    private static final Map<UUID, Hold> HELD = new HashMap<>();

    /**
     * Freeze every eligible mob within {@code radius} of {@code centre} for
     * {@code ticks}. Returns how many were actually held.
     */
    public static int hold(ServerLevel level, Vec3 centre, double radius, int ticks) {
        MinecraftServer server = level.getServer();
        double r2 = radius * radius;
        // The inflated box is a cube; the squared-distance filter trims it to a sphere without a
        // square root.
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, new AABB(centre, centre).inflate(radius),
                mob -> mob.distanceToSqr(centre) <= r2 && eligible(mob));

        // Absolute server tick, using the same delay as the scheduled release below.
        long release = server.getTickCount() + ticks;
        List<UUID> ids = new ArrayList<>(mobs.size());
        for (Mob mob : mobs) {
            // Stop the navigation and zero the velocity *then* cut the brain, so
            // the last frame of motion is a stand rather than a stumble.
            mob.getNavigation().stop();
            mob.setDeltaMovement(Vec3.ZERO);
            mob.setNoAi(true);
            // The tag is saved with the mob, so the join sweep can thaw it after a reload.
            mob.addTag(TAG);
            HELD.put(mob.getUUID(), new Hold(level.dimension(), release));
            ids.add(mob.getUUID());
        }

        // Nothing is scheduled when no mob was held.
        if (!ids.isEmpty()) {
            ResourceKey<Level> dimension = level.dimension();
            // The level is looked up again by its key at release time, not kept from now.
            ServerScheduler.later(ticks, () -> releaseAll(server, dimension, ids));
        }
        return ids.size();
    }

    /**
     * Whether a mob may be held: alive, AI on, not already held, not a boss,
     * not ridden by a player, not from this mod, not a pet, not in danger, not
     * airborne and not a primed creeper.
     */
    public static boolean eligible(Mob mob) {
        // Mobs that already have AI off are skipped, so release turning AI back on never wakes a
        // mob that was off before the hold.
        if (!mob.isAlive() || mob.isNoAi() || mob.getTags().contains(TAG) || mob.getTags().contains(STILLNESS_TAG)) {
            return false;
        }
        if (mob.getType().is(Tags.EntityTypes.BOSSES) || mob.getControllingPassenger() instanceof Player) {
            return false;
        }
        // Never this mod's own mobs.
        if ("miralia".equals(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace())) {
            return false;
        }
        if (isPet(mob) || PetStareEvent.inDanger(mob)) {
            return false;
        }
        if (MobHold.airborne(mob)) {
            return false;
        }
        // A creeper qualifies only when it is neither swelling nor ignited.
        return !(mob instanceof Creeper creeper)
                || (creeper.getSwelling(1.0F) <= 0.0F && !creeper.isIgnited());
    }

    /** A tamed pet (any {@link OwnableEntity} with an owner). */
    static boolean isPet(Mob mob) {
        return mob instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null;
    }

    /** Is there any creeper already mid-swell or lit inside the bubble? */
    public static boolean swellingCreeperNear(ServerLevel level, Vec3 centre, double radius) {
        // Unlike hold(), this has no sphere trim; the whole cube counts, so for a radius of 16 the
        // corners reach about 27.7 blocks.
        return !level.getEntitiesOfClass(Creeper.class, new AABB(centre, centre).inflate(radius),
                c -> c.getSwelling(1.0F) > 0.0F || c.isIgnited()).isEmpty();
    }

    /** Is this one of ours and still frozen, right now? */
    public static boolean isHeld(Entity entity) {
        // Needs both the tag and a live ledger entry. A tagged mob loaded after a restart, when
        // the map is empty, does not count as held.
        return entity.getTags().contains(TAG) && HELD.containsKey(entity.getUUID());
    }

    private static void releaseAll(MinecraftServer server, ResourceKey<Level> dimension, List<UUID> ids) {
        ServerLevel level = server.getLevel(dimension);
        for (UUID id : ids) {
            // The entry is removed even when the dimension is not loaded, so the ledger never
            // keeps stale ids.
            HELD.remove(id);
            if (level == null) {
                continue;
            }
            // A held mob that unloaded mid-hold comes back frozen, and the join
            // sweep below is what thaws it on its next load.
            if (level.getEntity(id) instanceof Mob mob) {
                release(mob);
            }
        }
    }

    private static void release(Mob mob) {
        // Only tagged mobs are touched, so a second release, or one after the join sweep already
        // thawed the mob, does nothing.
        if (mob.getTags().contains(TAG)) {
            mob.removeTag(TAG);
            mob.setNoAi(false);
        }
    }

    /**
     * The quit-mid-hold safety net: any tagged mob that loads without a live
     * hold, or whose release tick has passed, is thawed right there, so a save
     * taken mid-silence can never reload a statue.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)
                || !mob.getTags().contains(TAG)) {
            return;
        }
        Hold hold = HELD.get(mob.getUUID());
        // With no server, the time is treated as infinitely late, so any hold counts as overdue
        // and the mob thaws.
        long now = event.getLevel().getServer() == null ? Long.MAX_VALUE
                : event.getLevel().getServer().getTickCount();
        // A mob that rejoins before its release tick stays frozen, and the scheduled releaseAll
        // thaws it.
        if (hold == null || hold.releaseTick() <= now) {
            HELD.remove(mob.getUUID());
            release(mob);
        }
    }

    /** Release the living and drop the ledger on world close; entities persist across quits. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // Entries are only read here; the map is cleared in one go afterwards.
        for (Map.Entry<UUID, Hold> entry : HELD.entrySet()) {
            ServerLevel level = server.getLevel(entry.getValue().dimension());
            if (level != null && level.getEntity(entry.getKey()) instanceof Mob mob) {
                release(mob);
            }
        }
        HELD.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HELD.clear();
    }
}
