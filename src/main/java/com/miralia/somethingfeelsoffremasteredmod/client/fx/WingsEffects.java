package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * The Wings' look: backstage, with no sky, no clouds, no sun or moon, and a close, dusty dark
 * that hides how far the room goes.
 */
public final class WingsEffects extends DimensionSpecialEffects {

    /** The backstage haze: a dark, warm grey. */
    private static final Vec3 HAZE = new Vec3(0.055, 0.05, 0.045);

    public WingsEffects() {
        // No cloud level, no ground horizon, no sky, no forced bright lightmap, no constant
        // ambient light.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // The dimension has a fixed night time, so the fog stays the haze colour.
        return HAZE;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        // Close fog everywhere, like the Nether's: the wings end in the dark.
        return true;
    }
}
