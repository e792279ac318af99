// Stand-in (skeleton, to be filled): net.minecraft.world.entity.monster.Husk.
package net.minecraft.world.entity.monster;

public class Husk {
}
