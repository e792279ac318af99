// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.EntityJoinLevelEvent.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
