// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
}
