// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.EntityEvent.
package net.neoforged.neoforge.event.entity;

public class EntityEvent {
    public static class EnteringSection {}
}
