package com.miralia.somethingfeelsoffremasteredmod.entity;

/**
 * Effigy silhouettes: one model, several held poses. The enum names the pose;
 * the animation it plays is {@link #animation()}.
 */
public enum EffigyPose {
    /**
     * The declaration order is the byte stored in saves and synced data. New poses go at the end
     * to keep existing effigies' poses.
     */
    STAND("animation.effigy.pose_stand"),
    TILT("animation.effigy.pose_tilt"),
    POINT("animation.effigy.pose_point"),
    SEATED("animation.effigy.pose_seated"),
    KNEEL("animation.effigy.pose_kneel"),
    FACING_AWAY("animation.effigy.pose_facing_away");

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final EffigyPose[] VALUES = values();
    private final String animation;

    EffigyPose(String animation) {
        this.animation = animation;
    }

    public String animation() {
        return animation;
    }

    /** Byte-serialized in entity data; clamp defensively. */
    public static EffigyPose byOrdinal(int ordinal) {
        // Out-of-range ordinals clamp to the ends: -3 gives STAND and 99 gives FACING_AWAY.
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }
}
