// Stand-in (skeleton, to be filled): net.minecraft.world.entity.monster.Creeper.
package net.minecraft.world.entity.monster;

public class Creeper {
}
