// Stand-in (skeleton, to be filled): net.minecraft.world.entity.monster.Enemy.
package net.minecraft.world.entity.monster;

public class Enemy {
}
