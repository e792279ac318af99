/*
 * Decides whether the local player is in a calm enough state for a meta effect: in a world, no
 * screen or overlay open, over half health, on the ground and not swimming, gliding, riding or
 * sleeping. A tick counter, advanced after each client tick, is compared with the tick of the last
 * combat. Taking damage or attacking on the client resets that mark.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class ClientSafety {

    private static final int COMBAT_TICKS = 200;

    private static long ticks;
    /**
     * Starting at minus the window makes safe() pass the combat check from tick 0, since 0 -
     * (-200) = 200.
     */
    private static long lastCombat = -COMBAT_TICKS;

    private ClientSafety() {
    }

    public static boolean safe() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.screen != null || mc.getOverlay() != null) {
            return false;
        }
        // The combat window is 200 ticks since the last hit or attack. The health check is strict:
        // with a maximum of 20, health must be above 10.
        return ticks - lastCombat >= COMBAT_TICKS
                && player.getHealth() > player.getMaxHealth() * 0.5F
                && player.onGround()
                && !player.isInLava()
                && !player.isInWater()
                && !player.isFallFlying()
                && !player.isPassenger()
                && !player.isSleeping()
                && player.isAlive();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ticks++;
        LocalPlayer player = Minecraft.getInstance().player;
        // Re-marked on each tick that hurtTime is still above zero, so the window runs from the
        // end of the hurt animation.
        if (player != null && player.hurtTime > 0) {
            lastCombat = ticks;
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Checks that the attacking entity's level is client-side before marking combat.
        if (event.getEntity().level().isClientSide()) {
            lastCombat = ticks;
        }
    }
}
