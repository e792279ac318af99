// Stand-in for Minecraft's SoundType: the break/step/place/hit/fall sounds of a block, with volume and pitch.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType EMPTY = of(1.0F, 1.0F, "intentionally_empty");
    public static final SoundType WOOD = of(1.0F, 1.0F, "wood");
    public static final SoundType GRAVEL = of(1.0F, 1.0F, "gravel");
    public static final SoundType GRASS = of(1.0F, 1.0F, "grass");
    public static final SoundType STONE = of(1.0F, 1.0F, "stone");
    public static final SoundType METAL = of(1.0F, 1.5F, "metal");
    public static final SoundType GLASS = of(1.0F, 1.0F, "glass");
    public static final SoundType WOOL = of(1.0F, 1.0F, "wool");
    public static final SoundType SAND = of(1.0F, 1.0F, "sand");
    public static final SoundType SNOW = of(1.0F, 1.0F, "snow");
    public static final SoundType LANTERN = of(1.0F, 1.0F, "lantern");
    public static final SoundType DEEPSLATE = of(1.0F, 1.0F, "deepslate");
    public static final SoundType CHERRY_WOOD = of(1.0F, 1.0F, "cherry_wood");
    public static final SoundType MOSS_CARPET = of(1.0F, 1.0F, "moss_carpet");
    public static final SoundType CROP = of(1.0F, 1.0F, "crop");
    public static final SoundType NETHERRACK = of(1.0F, 1.0F, "netherrack");
    public static final SoundType SOUL_SAND = of(1.0F, 1.0F, "soul_sand");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(float volume, float pitch, String name) {
        return new SoundType(volume, pitch, ev(name, "break"), ev(name, "step"), ev(name, "place"), ev(name, "hit"), ev(name, "fall"));
    }

    private static SoundEvent ev(String name, String what) {
        // Registered, as every vanilla block sound is (the vanilla ones SoundEvents names come first).
        ResourceLocation id = ResourceLocation.withDefaultNamespace("block." + name + "." + what);
        // A name not yet in the registry is registered here as a new variable-range event;
        // Minecraft's SoundType registers nothing and only refers to events that SoundEvents has
        // already registered.
        return BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(() -> Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id)));
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getStepSound() { return stepSound; }

    public SoundEvent getPlaceSound() { return placeSound; }

    public SoundEvent getHitSound() { return hitSound; }

    public SoundEvent getFallSound() { return fallSound; }
}
