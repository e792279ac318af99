// Stand-in (skeleton, to be filled): net.minecraft.world.food.FoodData.
package net.minecraft.world.food;

public class FoodData {
}
