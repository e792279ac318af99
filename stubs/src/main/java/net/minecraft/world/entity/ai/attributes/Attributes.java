// Stand-in for Minecraft's Attributes: the vanilla attributes the mod uses.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute FOLLOW_RANGE = new Attribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0);
}
