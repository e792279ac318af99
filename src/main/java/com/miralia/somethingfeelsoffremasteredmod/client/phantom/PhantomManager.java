package com.miralia.somethingfeelsoffremasteredmod.client.phantom;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientPayloadHandlers;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueType;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Owns every client side phantom: onlookers, followers, stand ins and the remnant player.
 *
 * <p>This class does the shared work. The individual behaviors are small classes that the
 * {@link Setup} hook below registers against their packet types once the client has finished
 * starting up.
 *
 * <h2>Ids</h2>
 *
 * Phantoms carry the id of the {@code Cue} that spawned them, so the outcome can be written back to
 * the right cue. The once a tick list is keyed by that id. A phantom created locally, with no cue
 * behind it, is keyed by a negative id the server can never assign.
 *
 * <h2>Rendering</h2>
 *
 * Phantoms are plain client only entities, so the entity renderer draws them.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class PhantomManager {

    /**
     * Hard ceiling on live phantoms. The oldest phantoms are evicted to stay under it.
     */
    public static final int MAX_PHANTOMS = 96;

    /**
     * Keyed by cue id or a negative local key. Insertion order makes the first entry the oldest,
     * which eviction in add() relies on.
     */
    private static final Map<Integer, Phantom> ACTIVE = new LinkedHashMap<>();
    /**
     * Phantoms added while {@link #ACTIVE} is being ticked. They join the real list at the end of the
     * current tick, because adding to {@link #ACTIVE} while it is being iterated corrupts the
     * iterator.
     */
    private static final List<Phantom> INCOMING = new ArrayList<>();
    /**
     * True only while onClientTick walks ACTIVE; add() sends phantoms to INCOMING meanwhile.
     */
    private static boolean ticking;
    /**
     * The level seen on the previous tick; any change clears every phantom.
     */
    private static ClientLevel lastLevel;
    /** Keys for phantoms with no server cue, counting down from -1. */
    private static int localKey = -1;

    private PhantomManager() {}

    // ------------------------------------------------------------------------------------------
    //
    // Registration
    //
    // ------------------------------------------------------------------------------------------

    /**
     * Registers every phantom handler on the mod bus.
     */
    @EventBusSubscriber(modid = "miralia", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork runs the registration on the main thread rather than on the parallel
            // setup worker.
            event.enqueueWork(() -> {
                ClientPayloadHandlers.listenCue(CueType.ONLOOKER, OnlookerPhantom::fromCue);
                ClientPayloadHandlers.listenCue(CueType.FOLLOWER, FollowerPhantom::fromCue);
                ClientPayloadHandlers.listenCue(CueType.REMNANT_START, RemnantPlayer::start);
                ClientPayloadHandlers.listenCue(CueType.PET_SWAP, StandInIllusion::fromCue);
                ClientPayloadHandlers.listenCue(CueType.END, cue -> PhantomManager.end(cue.target()));

                ClientPayloadHandlers.listenTrack(RemnantPlayer::onTrack);
                ClientPayloadHandlers.listenCamera(OutOfBodyCamera::onCamera);
            });
        }
    }

    // ------------------------------------------------------------------------------------------
    //
    // Bookkeeping for the phantom behaviors
    //
    // ------------------------------------------------------------------------------------------

    /**
     * Adds a phantom. If a phantom with the same cue id is already running it is replaced, which is
     * what a re-sent cue should do. Phantoms beyond {@link #MAX_PHANTOMS} evict the oldest ones.
     */
    static void add(Phantom phantom) {
        // A queued phantom gets its key only when it joins ACTIVE after the tick, so replacing a
        // running phantom with the same cue id happens then.
        if (ticking) {
            INCOMING.add(phantom);
            return;
        }
        // Cue ids above zero are their own keys. Anything else gets a fresh local key -1, -2, ...,
        // so local phantoms never replace each other or a cue phantom.
        int key = phantom.cueId() > 0 ? phantom.cueId() : localKey--;
        // The replaced phantom must be discarded, or its entity would stay in the world with no list
        // holding it.
        Phantom old = ACTIVE.remove(key);
        // With no level, a replaced or evicted phantom leaves the list without a discard call.
        ClientLevel level = Minecraft.getInstance().level;
        if (old != null && level != null) {
            safeDiscard(old, level);
        }
        ACTIVE.put(key, phantom);
        // Evict the oldest phantoms beyond the cap; the map keeps insertion order.
        while (ACTIVE.size() > MAX_PHANTOMS) {
            Iterator<Map.Entry<Integer, Phantom>> it = ACTIVE.entrySet().iterator();
            Phantom oldest = it.next().getValue();
            it.remove();
            if (level != null) {
                safeDiscard(oldest, level);
            }
        }
    }

    /** Ends a phantom early and discards it. Returns {@code true} when it was active. */
    public static boolean end(int cueId) {
        Phantom phantom = ACTIVE.remove(cueId);
        ClientLevel level = Minecraft.getInstance().level;
        if (phantom == null) {
            // The phantom may still be waiting in INCOMING.
            INCOMING.removeIf(p -> p.cueId() == cueId && discardQuietly(p, level));
            return false;
        }
        if (level != null) {
            safeDiscard(phantom, level);
        }
        return true;
    }

    /** Active phantoms of one behavior type. */
    static <T extends Phantom> List<T> active(Class<T> kind) {
        // A new list each call, so callers can hold it while phantoms are added or removed.
        List<T> out = new ArrayList<>();
        for (Phantom phantom : ACTIVE.values()) {
            if (kind.isInstance(phantom)) {
                out.add(kind.cast(phantom));
            }
        }
        return out;
    }

    /** How many phantoms are alive. */
    public static int count() {
        return ACTIVE.size();
    }

    /** Discards every phantom. Used when the world changes or the client leaves. */
    public static void clearAll() {
        ClientLevel level = Minecraft.getInstance().level;
        // Both lists are copied and emptied before any discard, so a discard that ends or adds
        // phantoms never touches a list being walked here.
        List<Phantom> all = new ArrayList<>(ACTIVE.values());
        // Phantoms queued but not yet inserted must go too.
        all.addAll(INCOMING);
        ACTIVE.clear();
        INCOMING.clear();
        for (Phantom phantom : all) {
            discardQuietly(phantom, level);
        }
    }

    /**
     * Always returns true so it can serve as a removeIf predicate.
     */
    private static boolean discardQuietly(Phantom phantom, ClientLevel level) {
        if (level != null) {
            safeDiscard(phantom, level);
        }
        return true;
    }

    /**
     * A phantom's {@code discard} can throw. Contained here so one bad removal cannot abort clearing
     * the rest of the active list.
     */
    private static void safeDiscard(Phantom phantom, ClientLevel level) {
        try {
            phantom.discard(level);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error("[SFO] phantom discard failed", e);
        }
    }

    // ------------------------------------------------------------------------------------------
    //
    // Spawning real (client only) entities
    //
    // ------------------------------------------------------------------------------------------

    /**
     * Adds {@code entity} to the world under an id the server cannot hand out.
     *
     * @return {@code true} when the entity made it into the level; when false the caller must not
     *     track it
     */
    static boolean spawn(ClientLevel level, Entity entity) {
        // An entity that already holds an id from the phantom range keeps it; any other id is
        // replaced.
        if (!PhantomIds.isPhantom(entity.getId())) {
            entity.setId(PhantomIds.next(level));
        }
        level.addEntity(entity);
        // addEntity returns nothing, so success is judged by whether the level now maps the id to
        // this very entity.
        return level.getEntity(entity.getId()) == entity;
    }

    /**
     * Removes a phantom's entity by the id it holds, and only when the level still maps that id to
     * this very entity.
     */
    static void despawn(ClientLevel level, Entity entity) {
        // The identity check stops a stale phantom from removing a different entity that later
        // took the same id.
        if (entity != null && level.getEntity(entity.getId()) == entity) {
            level.removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        }
    }

    // ------------------------------------------------------------------------------------------
    //
    // The world the client renders against
    //
    // ------------------------------------------------------------------------------------------

    /** The local player's name, or the logged in user's name when there is no player. */
    static String viewerName() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null ? mc.player.getGameProfile().getName() : mc.getUser().getName();
    }

    /**
     * Reports how a phantom ended.
     *
     * <p>Local cues ({@code cueId <= 0}) are skipped — there is no server-side cue to write back to.
     * Nothing is sent before the client is synced or without a connection.
     */
    static void report(int cueId, PerceptionReportPayload.Outcome outcome, long reactionMillis) {
        if (cueId <= 0 || !ClientState.synced() || Minecraft.getInstance().getConnection() == null) {
            return;
        }
        // Clamped into the int range the payload carries.
        int millis = (int) Math.max(0, Math.min(Integer.MAX_VALUE, reactionMillis));
        try {
            PacketDistributor.sendToServer(new PerceptionReportPayload(cueId, outcome, millis));
        } catch (RuntimeException e) {
            // Reporting is best effort.
            MiraLia.LOGGER.debug("[SFO] could not send perception report {}", outcome, e);
        }
    }

    // ------------------------------------------------------------------------------------------
    //
    // Game bus events
    //
    // ------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // This comes before the null check so that leaving a world, when the level becomes null,
        // also clears the phantoms.
        if (level != lastLevel) {
            // A fresh level means all phantoms are stale.
            clearAll();
            lastLevel = level;
        }
        if (level == null || player == null) {
            return;
        }
        // Phantoms freeze while the game is paused.
        if (mc.isPaused()) {
            // While paused, nothing below runs: queued phantoms and parked remnant starts wait for
            // the next unpaused tick.
            return;
        }
        if (!ACTIVE.isEmpty()) {
            // Set before iterating so that add() from inside a phantom's tick queues instead of
            // changing ACTIVE under the iterator.
            ticking = true;
            try {
                Iterator<Map.Entry<Integer, Phantom>> it = ACTIVE.entrySet().iterator();
                while (it.hasNext()) {
                    Phantom phantom = it.next().getValue();
                    boolean alive;
                    try {
                        alive = phantom.tick(level, player);
                    } catch (RuntimeException e) {
                        // A single misbehaving phantom must not take down every other phantom or
                        // the game tick it runs on. Drop it and keep going.
                        MiraLia.LOGGER.error("[SFO] phantom tick failed", e);
                        alive = false;
                    }
                    if (!alive) {
                        // Removal goes through the iterator before discard; any other removal here
                        // would break the loop.
                        it.remove();
                        safeDiscard(phantom, level);
                    }
                }
            } finally {
                // Reset in finally so that an error escaping the loop cannot leave add() queuing
                // forever.
                ticking = false;
            }
        }
        if (!INCOMING.isEmpty()) {
            // ticking is false here, so add() inserts straight into ACTIVE. The copy lets INCOMING
            // be emptied before the phantoms are re-added.
            List<Phantom> incoming = new ArrayList<>(INCOMING);
            INCOMING.clear();
            incoming.forEach(PhantomManager::add);
        }
        // Runs only on unpaused ticks that have both a level and a player.
        RemnantPlayer.tickPending(level);
    }

    /**
     * Lets followers interpolate every frame, only while the level is the one last ticked.
     */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Skips frames after a level change until the tick that clears the old level's phantoms
        // has run.
        if (mc.level == null || mc.level != lastLevel) {
            return;
        }
        FollowerPhantom.onFrame(event.getPartialTick().getGameTimeDeltaPartialTick(true));
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Respawning replaces the local player; the old one's phantoms must not outlive it.
        clearAll();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Everything phantom-shaped dies with the connection: entities, parked tracks and the camera.
        clearAll();
        RemnantPlayer.reset();
        OutOfBodyCamera.cancel();
        // Phantom ids start over for the next session.
        PhantomIds.reset();
        // Nulled so that the first level of the next session counts as a change.
        lastLevel = null;
    }

    // ------------------------------------------------------------------------------------------
    //
    // Diagnostics and context checks
    //
    // ------------------------------------------------------------------------------------------

    /**
     * The phantom kind behind a cue, if it is alive.
     */
    public static Optional<String> describe(int cueId) {
        // Lookup is by key, so phantoms still waiting in INCOMING are not found.
        Phantom phantom = ACTIVE.get(cueId);
        return phantom == null ? Optional.empty() : Optional.of(phantom.getClass().getSimpleName());
    }

    /**
     * True when there is a level and a local player to build a phantom against.
     */
    static boolean ready() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null;
    }

    /**
     * True when the cue's position is finite and within {@code maxDistance} of the local player.
     */
    static boolean usable(Cue cue, double maxDistance) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }
        // Reject positions that arrived as NaN or infinity.
        double ox = cue.pos().x, oy = cue.pos().y, oz = cue.pos().z;
        if (!Double.isFinite(ox) || !Double.isFinite(oy) || !Double.isFinite(oz)) {
            return false;
        }
        // Squared distances avoid a square root; a maxDistance of 64 compares against 4096.
        return mc.player.position().distanceToSqr(cue.pos()) <= maxDistance * maxDistance;
    }

}
