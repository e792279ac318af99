// Stand-in for Minecraft's EntityAttachment: kinds of attachment points.
package net.minecraft.world.entity;

public enum EntityAttachment { PASSENGER, VEHICLE, NAME_TAG }
