package com.miralia.somethingfeelsoffremasteredmod.core.safety;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.ClientShieldPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.food.FoodData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Server-side registry of the client safety shields held by each player.
 *
 * <p>One player may hold several shields at once; the player counts as
 * shielded while at least one remains.
 *
 * <p>Authority:
 * <ul>
 *   <li><b>GRANT</b> — server only, via {@link #start}.</li>
 *   <li><b>ACK</b> — only the owning player's client, only once per id.</li>
 *   <li><b>END</b> — the owning client may end its own client-owned shield,
 *       once per id. Server-owned shields are ended only by server code.</li>
 * </ul>
 *
 * <p>The watchdog expires capped shields so a failed cleanup cannot leave the
 * player shielded forever.
 */
@EventBusSubscriber(modid = "miralia")
public final class ShieldManager {
    private ShieldManager() {
    }

    /** Ticks a client-owned shield may outlast its effect before it expires. */
    public static final int GRACE_TICKS = 100;
    /**
     * Food level and saturation at the moment the player's first shield went up.
     */
    private record FoodSnapshot(int food, float saturation) {
    }

    /**
     * Player → shield id → shield, in insertion order. A player's entry is removed once their last
     * shield ends, together with their FOOD entry.
     */
    private static final Map<UUID, Map<Integer, PendingShield>> ACTIVE = new HashMap<>();
    /** Shield id → owner uuid, used to check who may act on an id. */
    private static final Map<Integer, UUID> OWNERS = new HashMap<>();
    /** Ids the client has already acknowledged; a repeated ACK is rejected. */
    private static final Set<Integer> ACKED = new HashSet<>();
    /** Ids the client has already ended, or that were dropped on logout; a
     *  repeated END is rejected. Kept until the server stops. */
    private static final Set<Integer> ENDED = new HashSet<>();
    /**
     * Holds an entry only while the player holds at least one shield.
     */
    private static final Map<UUID, FoodSnapshot> FOOD = new HashMap<>();

    /** Ids start at 1 and wrap back to 1 on overflow. */
    private static int nextId = 1;

    /** Registers the safety watchdog to run every 20 ticks. */
    public static void bootstrap() {
        // Caps are checked only on this 20-tick cycle, so a shield can outlive its cap by up to 19
        // more ticks.
        ServerScheduler.every(20, "safety.shield_watchdog", ShieldManager::watchdog);
    }

    /**
     * Put one shield up on the player and return its id.
     */
    public static int start(ServerPlayer player, ShieldReason reason, int effectTicks) {
        // Post-increment hands out the current value. Incrementing past Integer.MAX_VALUE wraps
        // negative, and the reset below makes every issued id at least 1, so 0 is never an id.
        int id = nextId++;
        if (nextId <= 0) {
            nextId = 1;
        }
        // Client-owned shields expire after the effect plus grace; server-owned
        // shields have no cap.
        int cap = reason.serverOwned() ? -1 : Math.max(0, effectTicks) + GRACE_TICKS;
        // The start tick uses the server tick count, the same clock the watchdog passes to
        // expired.
        PendingShield shield = new PendingShield(id, player.getUUID(), reason, cap, player.server.getTickCount());
        // Only the first shield takes a food snapshot. Later overlapping shields keep that first
        // snapshot until every shield is gone.
        Map<Integer, PendingShield> forPlayer = ACTIVE.computeIfAbsent(player.getUUID(), u -> new LinkedHashMap<>());
        // Remember hunger when the first shield goes up, so the watchdog can hold it.
        if (forPlayer.isEmpty()) {
            FoodData food = player.getFoodData();
            FOOD.put(player.getUUID(), new FoodSnapshot(food.getFoodLevel(), food.getSaturationLevel()));
        }
        forPlayer.put(id, shield);
        // remove and onLogout never clear OWNERS, so an id keeps its owner until the server stops.
        // ACK and END ownership checks therefore still pass for ids that have already ended.
        OWNERS.put(id, player.getUUID());
        MiraLia.LOGGER.debug("[SFO] shield {} ({}) on for {}",
                id, reason, player.getGameProfile().getName());
        return id;
    }

    public static boolean isShielded(ServerPlayer player) {
        return isShielded(player.getUUID());
    }

    public static boolean isShielded(UUID player) {
        Map<Integer, PendingShield> forPlayer = ACTIVE.get(player);
        return forPlayer != null && !forPlayer.isEmpty();
    }

    public static boolean has(ServerPlayer player, ShieldReason reason) {
        Map<Integer, PendingShield> forPlayer = ACTIVE.get(player.getUUID());
        return forPlayer != null && forPlayer.values().stream().anyMatch(s -> s.reason() == reason);
    }

    public static List<PendingShield> active(ServerPlayer player) {
        Map<Integer, PendingShield> forPlayer = ACTIVE.get(player.getUUID());
        // Returns a copy, so later shield changes do not show up in the list, and editing the list
        // does not touch the registry.
        return forPlayer == null ? List.of() : new ArrayList<>(forPlayer.values());
    }

    public static Optional<PendingShield> get(int id) {
        UUID owner = OWNERS.get(id);
        if (owner == null) {
            return Optional.empty();
        }
        Map<Integer, PendingShield> forPlayer = ACTIVE.get(owner);
        // Empty for ended ids even though OWNERS still names their owner.
        return forPlayer == null ? Optional.empty() : Optional.ofNullable(forPlayer.get(id));
    }

    /** Whether the shield id was created for this player. */
    public static boolean createdFor(ServerPlayer player, int id) {
        UUID owner = OWNERS.get(id);
        return owner != null && owner.equals(player.getUUID());
    }

    public static boolean end(ServerPlayer player, int id) {
        // Does not check the reason, so server code can end client-owned shields as well. Returns
        // false if the id is already gone or belongs to another player.
        return remove(player.getUUID(), id, "ended by the server");
    }

    public static int endAll(ServerPlayer player, ShieldReason reason) {
        Map<Integer, PendingShield> forPlayer = ACTIVE.get(player.getUUID());
        if (forPlayer == null) {
            return 0;
        }
        // Ids are collected first because remove changes forPlayer, and removing while streaming
        // its values would fail.
        List<Integer> ids = forPlayer.values().stream()
                .filter(s -> s.reason() == reason)
                .map(PendingShield::id)
                .toList();
        ids.forEach(id -> remove(player.getUUID(), id, "ended by the server"));
        return ids.size();
    }

    /**
     * Handles a client ACK or END for a shield id. Only the owner may act, each
     * action is accepted once per id, and END cannot close a server-owned shield.
     */
    public static boolean clientAction(ServerPlayer player, int id, ClientShieldPayload.Action action) {
        UUID owner = OWNERS.get(id);
        String name = player.getGameProfile().getName();
        // Ownership is checked before the id is marked. A request from another player therefore
        // cannot use up the owner's one ACK or END.
        if (owner == null || !owner.equals(player.getUUID())) {
            MiraLia.LOGGER.warn("[SFO] rejected shield {} {} from {}: not a shield created for them",
                    action, id, name);
            return false;
        }

        // ACK and END are tracked in separate sets, so each id accepts one of each. The id is
        // marked before the END checks, so a rejected END on a server-owned shield still counts as
        // used.
        Set<Integer> duplicateScope = action == ClientShieldPayload.Action.ACK ? ACKED : ENDED;
        if (!duplicateScope.add(id)) {
            MiraLia.LOGGER.warn("[SFO] rejected repeated shield {} {} from {}", action, id, name);
            return false;
        }
        if (action == ClientShieldPayload.Action.END) {
            Optional<PendingShield> shield = get(id);
            // An END for a shield that already expired or was ended by the server is accepted but
            // changes nothing.
            if (shield.isEmpty()) {
                return true;
            }
            if (shield.get().reason().serverOwned()) {
                MiraLia.LOGGER.warn("[SFO] ignored client END for server-owned shield {} ({}) from {}",
                        id, shield.get().reason(), name);
                return false;
            }
            remove(player.getUUID(), id, "ended by the client");
        }
        return true;
    }

    private static boolean remove(UUID player, int id, String note) {
        Map<Integer, PendingShield> forPlayer = ACTIVE.get(player);
        // Returns false when the shield is already gone, so a second removal from any path does
        // nothing.
        if (forPlayer == null || forPlayer.remove(id) == null) {
            return false;  // already gone
        }
        MiraLia.LOGGER.debug("[SFO] shield {} {}", id, note);
        // The snapshot is dropped with the last shield, so the next start records current hunger.
        if (forPlayer.isEmpty()) {
            ACTIVE.remove(player);
            FOOD.remove(player);
        }
        return true;
    }

    /** Expire any shield whose cap elapsed and keep every still-shielded
     *  player's hunger from dropping below its snapshot. */
    private static void watchdog(MinecraftServer server) {
        long now = server.getTickCount();
        // Keys and values are copied because remove may delete from both ACTIVE and forPlayer
        // during the loop.
        for (UUID player : List.copyOf(ACTIVE.keySet())) {
            Map<Integer, PendingShield> forPlayer = ACTIVE.get(player);
            for (PendingShield shield : List.copyOf(forPlayer.values())) {
                if (shield.expired(now)) {
                    remove(player, shield.id(), "expired (cap " + shield.maxTicks() + " ticks)");
                }
            }
            // Shields of players not found in the player list still expire; only the hunger hold
            // needs the player object.
            ServerPlayer online = server.getPlayerList().getPlayer(player);
            FoodSnapshot food = FOOD.get(player);
            // Checked again because the expiry loop above may have removed the last shield, and
            // the snapshot with it.
            if (online != null && food != null && isShielded(player)) {
                FoodData data = online.getFoodData();
                // max only blocks drops; food or saturation gained while shielded is kept.
                // Exhaustion is reset each run, so drain is not carried over between runs.
                data.setFoodLevel(Math.max(data.getFoodLevel(), food.food()));
                data.setSaturation(Math.max(data.getSaturationLevel(), food.saturation()));
                data.setExhaustion(0.0F);
            }
        }
    }

    /**
     * A shielded player cannot be hurt, except by damage that bypasses
     * invulnerability.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage tagged as bypassing invulnerability still lands, even on a shielded player.
        if (event.getEntity() instanceof ServerPlayer player
                && isShielded(player)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID player = event.getEntity().getUUID();
        // Logout drops every shield directly, without remove's log line. OWNERS and ACKED are left
        // as they are.
        Map<Integer, PendingShield> forPlayer = ACTIVE.remove(player);
        // Mark the dropped ids as ended so a late END for them is rejected.
        if (forPlayer != null) {
            forPlayer.keySet().forEach(ENDED::add);
        }
        FOOD.remove(player);
    }

    /** Clear all state so nothing carries into the next world load. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // nextId is not reset here, so ids keep counting across world loads.
        ACTIVE.clear();
        OWNERS.clear();
        ACKED.clear();
        ENDED.clear();
        FOOD.clear();
    }
}
