// Stand-in for Minecraft's TamableAnimal: an animal a player can tame and order to sit.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable private UUID owner;
    private boolean tame, orderedToSit, inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean isTame() { return tame; }
    /**
     * applyTameSideEffects is ignored here; Minecraft calls the applyTamingSideEffects hook when
     * it is true and keeps the tame flag in synched data.
     */
    public void setTame(boolean tame, boolean applyTameSideEffects) { this.tame = tame; }
    public void tame(Player player) { setTame(true, true); owner = player.getUUID(); }
    @Nullable public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(@Nullable UUID uuid) { owner = uuid; }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean b) { orderedToSit = b; }
    public boolean isInSittingPose() { return inSittingPose; }
    public void setInSittingPose(boolean b) { inSittingPose = b; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        tame = owner != null;
        orderedToSit = tag.getBoolean("Sitting");
        inSittingPose = orderedToSit;
    }
}
