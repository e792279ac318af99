// Stand-in for Minecraft's FoodData: a player's hunger, saturation and exhaustion.
package net.minecraft.world.food;

/**
 * Values change only through the constructors and setters here; Minecraft's also ticks and eats.
 */
public class FoodData {
    private int foodLevel;
    private float saturationLevel, exhaustionLevel;

    public FoodData() { this(20, 5.0F); }
    public FoodData(int foodLevel, float saturationLevel) { this.foodLevel = foodLevel; this.saturationLevel = saturationLevel; }

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public void setSaturation(float saturation) { saturationLevel = saturation; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setExhaustion(float e) { exhaustionLevel = e; }
}
