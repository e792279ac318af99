package com.miralia.somethingfeelsoffremasteredmod.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Cinematic input freeze: while any named lock is active the local player can't move or
 * interact.
 *
 * <p>Held per reason so independent effects can't release each other's locks. A hard cap of
 * {@link #MAX_TICKS} per reason plus a world-leave release means an effect bug degrades to
 * "player can move again", never "player is stuck in this world".</p>
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class InputLock {
    /** 60 s cap per reason. */
    public static final int MAX_TICKS = 1200;

    private InputLock() {}

    /** reason -> remaining ticks. Client main thread only. */
    private static final Map<String, Integer> LOCKS = new HashMap<>();

    /** Locks inputs under the {@code reason} key for at most {@code ticks} (re-locking refreshes). */
    public static void lock(String reason, int ticks) {
        // Ticks are clamped to 1..MAX_TICKS: 0 or less still locks for one tick, and 5000 becomes
        // 1200. Re-locking replaces the remaining count, which can also shorten it.
        LOCKS.put(reason, Math.max(1, Math.min(MAX_TICKS, ticks)));
    }

    public static void release(String reason) {
        LOCKS.remove(reason);
    }

    public static void releaseAll() {
        LOCKS.clear();
    }

    public static boolean isLocked() {
        return !LOCKS.isEmpty();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (LOCKS.isEmpty()) return;
        // Counts drop before removal, so a 1-tick lock ends at the first post-tick after it is
        // set.
        LOCKS.replaceAll((reason, ticks) -> ticks - 1);
        LOCKS.values().removeIf(ticks -> ticks <= 0);
        if (Minecraft.getInstance().player == null) {
            LOCKS.clear(); // never carry a freeze through a disconnect
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (LOCKS.isEmpty()) return;
        Input input = event.getInput();
        // Impulses and key flags are all cleared, so the player can neither walk, jump nor sneak
        // while locked.
        input.leftImpulse = 0F;
        input.forwardImpulse = 0F;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (LOCKS.isEmpty()) return;
        // Cancelling stops the attack, use or pick action, and disabling the swing suppresses the
        // arm animation too.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /** Logging out clears the locks: a freeze must never carry over to the next session. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LOCKS.clear();
    }
}
