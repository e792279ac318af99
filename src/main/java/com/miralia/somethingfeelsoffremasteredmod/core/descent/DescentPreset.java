package com.miralia.somethingfeelsoffremasteredmod.core.descent;

/**
 * Descent length presets. {@link #CUSTOM} takes its hours from the caller.
 */
public enum DescentPreset {
    ORIGINAL(75.0),
    LONG(40.0),
    MEDIUM(20.0),
    SHORT(8.0),
    CUSTOM(-1.0);

    /** Fixed hours for named presets; {@link #CUSTOM} uses the supplied hours instead. */
    private final double hours;

    DescentPreset(double hours) {
        this.hours = hours;
    }

    /** The fixed hours for this preset, or -1 for {@link #CUSTOM}. */
    public double fixedHours() {
        return hours;
    }

    public double hours(double customHours) {
        // Custom hours are clamped to 1–500.
        return this == CUSTOM ? Math.max(1.0, Math.min(500.0, customHours)) : hours;
    }

    public static DescentPreset byName(String name) {
        if (name != null) {
            for (DescentPreset preset : values()) {
                // The name is trimmed and compared without case.
                if (preset.name().equalsIgnoreCase(name.trim())) {
                    return preset;
                }
            }
        }
        // A null or unknown name falls back to ORIGINAL.
        return ORIGINAL;
    }
}
