// Stand-in for Minecraft's Options: the client settings the mod reads, at their defaults.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.ChatVisiblity;

/**
 * Holds the client settings at fixed defaults; unlike Minecraft's Options, which loads
 * options.txt, nothing is read or saved, and every sound volume is 1.0 because the map is never
 * filled.
 */
public class Options {
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>(ChatVisiblity.FULL);
    private final OptionInstance<Double> chatOpacity = new OptionInstance<>(1.0);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>(0.5);
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>(0.0);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<ChatVisiblity> chatVisibility() { return chatVisibility; }
    public OptionInstance<Double> chatOpacity() { return chatOpacity; }
    public OptionInstance<Double> textBackgroundOpacity() { return textBackgroundOpacity; }
    public OptionInstance<Double> chatLineSpacing() { return chatLineSpacing; }

    public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1.0F); }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
}
