// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.entity.SignText.
package net.minecraft.world.level.block.entity;

public class SignText {
}
