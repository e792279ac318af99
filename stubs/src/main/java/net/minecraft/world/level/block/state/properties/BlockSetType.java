// Stand-in for Minecraft's BlockSetType: a door/trapdoor/button set's name, hand-opening and sounds.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Minecraft's record also carries trapdoor, button and pressure-plate sounds and settings, absent
 * here.
 */
public record BlockSetType(String name, boolean canOpenByHand, SoundEvent doorClose, SoundEvent doorOpen) {
    public static final BlockSetType IRON = new BlockSetType("iron", false, SoundEvents.IRON_DOOR_CLOSE, SoundEvents.IRON_DOOR_OPEN);
    public static final BlockSetType OAK = new BlockSetType("oak", true, SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN);
    public static final BlockSetType SPRUCE = new BlockSetType("spruce", true, SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN);
    public static final BlockSetType DARK_OAK = new BlockSetType("dark_oak", true, SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN);
}
