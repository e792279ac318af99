// Stand-in for Minecraft's SoundInstance: a sound to play, where, how loud.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    ResourceLocation getLocation();
    Sound resolve(SoundManager manager);
    Sound getSound();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    int getDelay();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();

    default boolean canStartSilent() { return false; }

    default boolean canPlaySound() { return true; }
}
