// Stand-in for Minecraft's DamageType: a kind of damage (message id, exhaustion); a data-driven registry entry.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {}
