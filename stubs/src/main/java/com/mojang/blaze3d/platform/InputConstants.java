// Stand-in for Blaze3D's InputConstants: key kinds and codes.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * Makes a new key on each call; Blaze3D caches one key per code.
         */
        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public record Key(Type getType, int getValue) {
        public Type getType() { return getType; }
        public int getValue() { return getValue; }
    }
}
