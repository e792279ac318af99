// Stand-in for Minecraft's DeltaTracker: the partial tick (always a whole tick here) and a tick counter.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();

    class Timer implements DeltaTracker {
        private long ticks;

        public void advance() { ticks++; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0F; }
        @Override public float getGameTimeDeltaTicks() { return 1.0F; }
    }
}
