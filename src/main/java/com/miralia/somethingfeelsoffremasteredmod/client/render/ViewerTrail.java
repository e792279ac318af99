package com.miralia.somethingfeelsoffremasteredmod.client.render;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Where the player's own eyes have BEEN - sampled once per record call, read
 * with partial ticks.
 *
 * <p>A ring buffer of the most recent {@link #CAPACITY} eye positions.
 */
public final class ViewerTrail {
    private static final int CAPACITY = 32;

    private static final Vec3[] EYES = new Vec3[CAPACITY];
    private static int head;
    private static int size;

    private ViewerTrail() {}

    /** Records the current eye position; clears the trail when there is no player. */
    static void record() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            clear();
            return;
        }
        // head moves before the write, so it always points at the newest sample.
        head = (head + 1) % CAPACITY;
        EYES[head] = player.getEyePosition();
        size = Math.min(CAPACITY, size + 1);
    }

    /**
     * Where the eyes were {@code ticksAgo} samples back, interpolated toward the
     * next newer sample. Null before a single sample exists.
     */
    @Nullable
    public static Vec3 eyesAgo(int ticksAgo, float partialTick) {
        if (size == 0) return null;
        // Clamped to the samples held: ticksAgo 40 with 32 samples reads 31 back, and a negative
        // value reads the newest.
        int back = Math.max(0, Math.min(size - 1, ticksAgo));
        int ahead = Math.max(0, back - 1);
        // floorMod wraps negative indexes: with head 2 and back 5 the slot is 29.
        Vec3 older = EYES[Math.floorMod(head - back, CAPACITY)];
        Vec3 newer = EYES[Math.floorMod(head - ahead, CAPACITY)];
        // The newest sample is returned as-is rather than lerped onto itself.
        return back == ahead ? older : older.lerp(newer, partialTick);
    }

    static void clear() {
        Arrays.fill(EYES, null);
        head = 0;
        size = 0;
    }
}
