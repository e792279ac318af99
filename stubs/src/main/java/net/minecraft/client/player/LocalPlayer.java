// Stand-in for Minecraft's LocalPlayer: the client's own player. The host's server player is its
// source of truth: syncFrom copies what the server would send each tick (position, rotation, health, effects, hurt time;
// the last death place comes only at login and respawn, the damage source with each hurt); walking plays its step sounds here.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    private float moveDist, nextStep = 1.0F;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The server's view of this player, copied as the vanilla packets would. */
    public void syncFrom(Player server) {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
        yHeadRotO = getYHeadRot();
        setYRot(server.getYRot());
        setXRot(server.getXRot());
        setYHeadRot(server.getYHeadRot());
        setOnGround(server.onGround());
        setHealth(server.getHealth());
        hurtTime = server.hurtTime;
        deathTime = server.deathTime;
        setPose(server.getPose());
        setPos(server.getX(), server.getY(), server.getZ());
        // Walking on the ground plays the block's step sound to this client, every 1/0.6 blocks (a teleport is no step).
        double moved = Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
        var on = level().getBlockState(getOnPos());
        if (onGround() && moved < 1.0 && (moveDist += (float) moved * 0.6F) > nextStep && !on.isAir()) {
            nextStep = moveDist + 1.0F;
            var type = on.getSoundType();
            net.minecraft.client.Minecraft.getInstance().getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                    type.getStepSound(), net.minecraft.sounds.SoundSource.PLAYERS, type.getVolume() * 0.15F, type.getPitch(),
                    net.minecraft.util.RandomSource.create(), getX(), getY(), getZ()));
        }
        if (server.isSleeping() && !isSleeping()) startSleeping(server.getSleepingPos().get());
        else if (!server.isSleeping() && isSleeping()) stopSleeping();
        removeAllEffects();
        for (MobEffectInstance e : server.getActiveEffects())
            addEffect(new MobEffectInstance(e.getEffect(), e.getDuration(), e.getAmplifier(), e.isAmbient(), e.isVisible(), e.showIcon()));
        getInventory().selected = server.getInventory().selected;
        for (int i = 0; i < server.getInventory().getContainerSize(); i++)
            getInventory().setItem(i, server.getInventory().getItem(i).copy());
    }
}
