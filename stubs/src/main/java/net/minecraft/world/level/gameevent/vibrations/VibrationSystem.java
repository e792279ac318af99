// Stand-in for Minecraft's VibrationSystem: here only its per-listener data (the pending vibration).
package net.minecraft.world.level.gameevent.vibrations;

import javax.annotation.Nullable;

public interface VibrationSystem {
    Data getVibrationData();

    final class Data {
        @Nullable
        private VibrationInfo currentVibration;

        @Nullable
        public VibrationInfo getCurrentVibration() { return currentVibration; }

        public void setCurrentVibration(@Nullable VibrationInfo info) { currentVibration = info; }
    }
}
