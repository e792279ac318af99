package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The game-event edges of the sight family: held-mob orphans, touches, damage, sleep, logout,
 * dimension changes and server shutdown.
 */
@EventBusSubscriber(modid = "miralia")
public final class SightHooks {

    private SightHooks() {}

    /** A mob still tagged as held joined a level (e.g. its chunk reloaded): let MobHold release it. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Held-mob state is server side only, so client levels are skipped.
        if (event.getLevel().isClientSide()) return;
        // The tag string must match the one MobHold puts on the mobs it holds.
        if (event.getEntity() instanceof Mob mob && mob.getTags().contains("sfo_held")) {
            MobHold.releaseOrphan(mob);
        }
    }

    /** Damage that landed on a non-player entity is reported to the stand-in event. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        // Players are excluded. Post fires after the damage has been applied.
        if (!(event.getEntity() instanceof Player)) StandInEvent.petHurt(event.getEntity());
    }

    /** Direct player contact with an entity (interact or attack) is reported to the stand-in event. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // All three contact hooks report the same way. The ServerPlayer check keeps them server
        // side.
        if (event.getEntity() instanceof ServerPlayer player) StandInEvent.touched(player, event.getTarget());
    }

    @SubscribeEvent
    public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer player) StandInEvent.touched(player, event.getTarget());
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) StandInEvent.touched(player, event.getTarget());
    }

    /**
     * Night Terror hooks the moment a player lies down, but only when no other handler reported a
     * sleep problem. LOWEST priority so every other handler has had its say.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLieDown(CanPlayerSleepEvent event) {
        // A null problem means no earlier handler refused the sleep.
        if (event.getProblem() == null) NightTerrorEvent.onLieDown(event.getEntity());
    }

    /** Drop a player's tracked presences and stand-in state on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Tracked cues are dropped without ENDs being queued.
        PresenceWatch.clear(event.getEntity().getUUID());
        StandInEvent.forget(event.getEntity().getUUID());
    }

    /** Presences belong to the dimension they were shown in; drop them when the player leaves it. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Clears at once rather than waiting for the next PresenceWatch pass to drop the
        // other-dimension cues.
        PresenceWatch.clear(event.getEntity().getUUID());
    }

    /** Release every held mob before the server shuts down. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs while levels are still loaded, before ServerStopped clears the static state.
        MobHold.releaseAll(event.getServer());
    }

    /**
     * Clear the static caches so nothing from the previous world survives into the next one
     * (in singleplayer the server and client share one JVM).
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive the server in one JVM, so a new world would otherwise see the old
        // players' cues.
        PresenceWatch.clearAll();
        StandInEvent.clearAll();
        PetStareEvent.clearAll();
    }
}
