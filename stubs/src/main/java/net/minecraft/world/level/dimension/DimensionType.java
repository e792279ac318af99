// Stand-in for Minecraft's DimensionType: a dimension's fixed traits (height range, sky, fixed time...).
package net.minecraft.world.level.dimension;

import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.OptionalLong;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                            double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height,
                            int logicalHeight, ResourceLocation effectsLocation, float ambientLight) {
    /** The vanilla overworld's traits. */
    public static final DimensionType OVERWORLD_TYPE = new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0, true, false,
            -64, 384, 384, BuiltinDimensionTypes.OVERWORLD_EFFECTS, 0.0F);

    /** Reads a dimension_type JSON file (data/<ns>/dimension_type/<name>.json). */
    public static DimensionType fromJson(JsonObject j) {
        // Vanilla files also carry infiniburn and monster-spawn settings, which this record lacks
        // and this reader skips. A missing required key makes get return null, so the getAs call
        // throws.
        return new DimensionType(
                j.has("fixed_time") ? OptionalLong.of(j.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                j.get("has_skylight").getAsBoolean(), j.get("has_ceiling").getAsBoolean(), j.get("ultrawarm").getAsBoolean(),
                j.get("natural").getAsBoolean(), j.get("coordinate_scale").getAsDouble(), j.get("bed_works").getAsBoolean(),
                j.get("respawn_anchor_works").getAsBoolean(), j.get("min_y").getAsInt(), j.get("height").getAsInt(),
                j.get("logical_height").getAsInt(),
                j.has("effects") ? ResourceLocation.parse(j.get("effects").getAsString()) : BuiltinDimensionTypes.OVERWORLD_EFFECTS,
                j.get("ambient_light").getAsFloat());
    }

    /** Where a dimension's data lives inside a world folder (the overworld at the root). */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) return worldFolder;
        if (dimension == Level.NETHER) return worldFolder.resolve("DIM-1");
        if (dimension == Level.END) return worldFolder.resolve("DIM1");
        return worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    public boolean hasFixedTime() { return fixedTime.isPresent(); }

    public int minY() { return minY; }

    public int height() { return height; }
}
