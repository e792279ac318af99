// Stand-in for Minecraft's BlockSetType: a door/trapdoor/button set's name, hand-opening and sounds.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.resources.ResourceLocation;

public record BlockSetType(String name, boolean canOpenByHand, SoundEvent doorClose, SoundEvent doorOpen) {
    public static final BlockSetType IRON = new BlockSetType("iron", false, ev("iron_door.close"), ev("iron_door.open"));
    public static final BlockSetType OAK = new BlockSetType("oak", true, ev("wooden_door.close"), ev("wooden_door.open"));
    public static final BlockSetType SPRUCE = new BlockSetType("spruce", true, ev("wooden_door.close"), ev("wooden_door.open"));
    public static final BlockSetType DARK_OAK = new BlockSetType("dark_oak", true, ev("wooden_door.close"), ev("wooden_door.open"));

    private static SoundEvent ev(String name) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name)); }
}
