// Stand-in (skeleton, to be filled): net.minecraft.world.entity.EquipmentSlot.
package net.minecraft.world.entity;

public class EquipmentSlot {
}
