// Stand-in for Minecraft's ArmorStand: a living entity with marker/small/base-plate flags.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    /**
     * Plain fields here, not synched data as in Minecraft.
     */
    private boolean marker, small, noBasePlate, showArms;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    /**
     * Pose and disabled slots are not saved here, unlike Minecraft.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Invisible", isInvisible());
        tag.putBoolean("Small", small);
        tag.putBoolean("ShowArms", showArms);
        tag.putBoolean("NoBasePlate", noBasePlate);
        if (marker) tag.putBoolean("Marker", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setInvisible(tag.getBoolean("Invisible"));
        small = tag.getBoolean("Small");
        showArms = tag.getBoolean("ShowArms");
        noBasePlate = tag.getBoolean("NoBasePlate");
        marker = tag.getBoolean("Marker");
    }
}
