// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent {
}
