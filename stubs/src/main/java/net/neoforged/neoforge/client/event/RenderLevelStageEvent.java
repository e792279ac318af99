// Stand-in for NeoForge's RenderLevelStageEvent: posted at fixed stages of drawing the level.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final DeltaTracker partialTick;

    public RenderLevelStageEvent(Stage stage, DeltaTracker partialTick) {
        this.stage = stage;
        this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }

    public DeltaTracker getPartialTick() { return partialTick; }

    public enum Stage { AFTER_LEVEL }
}
