package com.miralia.somethingfeelsoffremasteredmod.core.descent;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Per-player activity detection. Interactions (blocks, items, entities, chat,
 * containers) and movement or looking around count as activity. Idle time is
 * measured in server ticks since the last activity; a player is AFK once that
 * reaches the configured descent AFK limit.
 */
@EventBusSubscriber(modid = "miralia")
public final class ActivityTracker {

    /**
     * Static-only holder; all tracking state lives in the maps and flag below.
     */
    private ActivityTracker() {}

    /** Fired when a player returns from AFK: (player, ticks away). */
    @FunctionalInterface
    public interface AfkReturnListener {
        void onReturn(ServerPlayer player, long awayTicks);
    }

    private static final class State {
        long lastActive;          // tick of the last activity
        Vec3 lastPos;
        float lastYaw, lastPitch;
        boolean wasAfk;           // set by the sample once the player counts as AFK
    }

    /**
     * Keyed by player UUID. An entry exists only from login or first sweep until logout or server
     * stop.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Copy-on-write so a listener can be registered while the return listeners are being iterated.
     */
    private static final List<AfkReturnListener> RETURN_LISTENERS = new CopyOnWriteArrayList<>();
    private static boolean anyActive;

    /** Register a listener for the AFK-return edge. */
    public static void onAfkReturn(AfkReturnListener listener) {
        RETURN_LISTENERS.add(listener);
    }

    /** Cached result of the last {@link #sample}: true if any player was active then. */
    public static boolean anyActive() { return anyActive; }

    public static boolean isActive(ServerPlayer player) {
        // The limit is in seconds and is converted to ticks, e.g. 300 s gives 6000 ticks. The same
        // strict < test as in sample.
        return afkTicks(player) < ServerConfig.descentAfkSeconds() * 20L;
    }

    public static long afkSeconds(ServerPlayer player) { return afkTicks(player) / 20L; }

    /** Game ticks since the player last did something. 0 = active now (or not tracked). */
    public static long afkTicks(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        if (st == null) return 0L;
        // Clamped so a lastActive ahead of the current tick count reads as 0, never negative.
        return Math.max(0L, player.server.getTickCount() - st.lastActive);
    }

    /** Mark a player active now; starts tracking the player if needed.
     *  Non-server players are ignored. */
    public static void markActive(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        // A newly created state is already anchored at now, and its wasAfk is false, so the first
        // mark never fires a return event.
        State st = STATES.computeIfAbsent(sp.getUUID(), k -> newState(sp));
        touch(sp, st);
    }

    private static State newState(ServerPlayer player) {
        State st = new State();
        st.lastActive = player.server.getTickCount();
        st.lastPos = player.position();
        st.lastYaw = player.getYRot();
        st.lastPitch = player.getXRot();
        return st;
    }

    /** Reset the idle anchor and notify the return listeners if the player
     *  had been AFK. Ledger crediting happens in {@link #sample}. */
    private static void touch(ServerPlayer player, State st) {
        long now = player.server.getTickCount();
        if (st.wasAfk) {
            // Must be read before lastActive is reset below, or the away time would always be 0.
            long awayTicks = now - st.lastActive;
            // Cleared before the listeners run, so a listener that calls markActive does not fire
            // the return event again.
            st.wasAfk = false;
            st.lastActive = now;
            for (AfkReturnListener l : RETURN_LISTENERS) {
                // One failing listener is logged and skipped so the others and the sweep still
                // run.
                try { l.onReturn(player, awayTicks); } catch (RuntimeException e) {
                    MiraLia.LOGGER.error("[SFO] AFK-return listener failed", e);
                }
            }
            return;
        }
        st.lastActive = now;
    }

    /** Sweep over all players: movement or looking around since the previous
     *  sweep counts as activity, and each active non-spectator is credited
     *  20 active ticks in their ledger. */
    static void sample(MinecraftServer server) {
        long threshold = ServerConfig.descentAfkSeconds() * 20L;
        long now = server.getTickCount();
        boolean any = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players seen for the first time here are anchored at the current tick.
            State st = STATES.computeIfAbsent(player.getUUID(), k -> newState(player));
            Vec3 pos = player.position();
            // Squared distance, so the threshold is 0.1 block of movement since the previous
            // sweep.
            boolean moved = pos.distanceToSqr(st.lastPos) > 0.01;
            boolean turned = Math.abs(player.getYRot() - st.lastYaw) > 0.5f
                          || Math.abs(player.getXRot() - st.lastPitch) > 0.5f;
            // The baseline advances every sweep, so only change between two sweeps counts. Slow
            // drift below the thresholds per sweep never marks activity.
            st.lastPos = pos;
            st.lastYaw = player.getYRot();
            st.lastPitch = player.getXRot();

            // Movement while sleeping does not count as activity.
            if ((moved || turned) && !player.isSleeping()) touch(player, st);

            // An untracked or just-touched player has lastActive == now and is active whenever the
            // threshold is above 0.
            boolean active = now - st.lastActive < threshold;
            if (active) {
                any = true;
                if (!player.isSpectator()) {
                    Ledger ledger = player.getData(ModAttachments.LEDGER);
                    // A fixed 20 ticks per sweep, regardless of how many ticks passed since the
                    // previous sweep.
                    ledger.addActiveTicks(20L);
                }
            } else {
                // wasAfk is only set here, so a return event needs a sweep to have seen the player
                // idle first.
                st.wasAfk = true;
            }
        }
        // False when no players are online.
        anyActive = any;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Replaces any leftover state, so a returning player starts active with wasAfk cleared.
        if (event.getEntity() instanceof ServerPlayer sp) STATES.put(sp.getUUID(), newState(sp));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // After logout afkTicks reports 0 for this player.
        STATES.remove(event.getEntity().getUUID());
    }

    /** Clear per-player state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
        anyActive = false;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) { markActive(event.getEntity()); }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) { markActive(event.getEntity()); }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) { markActive(event.getEntity()); }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) { markActive(event.getEntity()); }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) { markActive(event.getPlayer()); }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // The placing entity need not be a player.
        if (event.getEntity() instanceof Player player) markActive(player);
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) { markActive(event.getPlayer()); }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) { markActive(event.getEntity()); }

}
