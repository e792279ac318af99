// Stand-in for Minecraft's ArmorMaterial: what an armor piece is made of (registered, so it has a key).
package net.minecraft.world.item;

public record ArmorMaterial(int enchantmentValue) {}
