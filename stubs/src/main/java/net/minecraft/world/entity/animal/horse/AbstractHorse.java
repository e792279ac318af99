// Stand-in for Minecraft's AbstractHorse: a rideable animal that can be tamed.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    @Nullable private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    /**
     * Tamed just means an owner is set; Minecraft keeps a separate tamed flag.
     */
    public boolean isTamed() { return owner != null; }
    @Nullable public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(@Nullable UUID uuid) { owner = uuid; }
}
