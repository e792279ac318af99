// Stand-in for NeoForge's LivingExperienceDropEvent: experience a dying entity drops; cancel to drop none.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
    private final int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        super(entity);
        this.droppedExperience = originalExperience;
    }

    public int getDroppedExperience() { return droppedExperience; }
}
