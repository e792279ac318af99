// Stand-in (skeleton, to be filled): net.minecraft.world.entity.EntityAttachment.
package net.minecraft.world.entity;

public class EntityAttachment {
}
