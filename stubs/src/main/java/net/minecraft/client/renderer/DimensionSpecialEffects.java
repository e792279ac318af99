// Stand-in for Minecraft's DimensionSpecialEffects: a dimension's sky and light look (values only; nothing is drawn).
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public abstract class DimensionSpecialEffects {
    public enum SkyType { NONE, NORMAL, END }

    /** The effects by dimension-type effects id (the map RegisterDimensionSpecialEffectsEvent fills). */
    public static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new LinkedHashMap<>();

    static {
        // Only the overworld effects are registered here; Minecraft also registers the nether and
        // end ones, so those dimensions fall back to overworld looks in this stub.
        EFFECTS.put(ResourceLocation.withDefaultNamespace("overworld"), new OverworldEffects());
    }

    public static DimensionSpecialEffects forType(DimensionType type) {
        return EFFECTS.getOrDefault(type.effectsLocation(), EFFECTS.get(ResourceLocation.withDefaultNamespace("overworld")));
    }

    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    public abstract boolean isFoggyAt(int x, int y);

    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        float c = (float) Math.cos(timeOfDay * (float) (Math.PI * 2));
        if (c < -0.4F || c > 0.4F) return null;
        float f = (c + 0.4F) / 0.8F * 0.5F + 0.5F;
        float a = 1.0F - (1.0F - (float) Math.sin(f * (float) Math.PI)) * 0.99F;
        return new float[]{f * 0.3F + 0.7F, f * f * 0.7F + 0.2F, 0.2F, a * a};
    }

    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker,
                                     float skyLight, int pixelX, int pixelY, Vector3f colors) {}

    public float getCloudHeight() { return cloudLevel; }
    public boolean hasGround() { return hasGround; }
    public SkyType skyType() { return skyType; }
    public boolean forceBrightLightmap() { return forceBrightLightmap; }
    public boolean constantAmbientLight() { return constantAmbientLight; }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() { super(192.0F, true, SkyType.NORMAL, false, false); }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            return fogColor.multiply(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
        }

        @Override
        public boolean isFoggyAt(int x, int y) { return false; }
    }
}
