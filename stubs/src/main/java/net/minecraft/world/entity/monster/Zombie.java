// Stand-in (skeleton, to be filled): net.minecraft.world.entity.monster.Zombie.
package net.minecraft.world.entity.monster;

public class Zombie {
}
