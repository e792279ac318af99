// Stand-in (skeleton, to be filled): net.minecraft.world.entity.ai.control.LookControl.
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
