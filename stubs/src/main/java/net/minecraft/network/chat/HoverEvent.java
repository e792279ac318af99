// Stand-in for Minecraft's HoverEvent: what hovering a piece of chat shows.
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{" + action + ", " + value + "}"; }

    /**
     * Has no SHOW_ITEM action, which the game's HoverEvent also offers alongside SHOW_TEXT and
     * SHOW_ENTITY.
     */
    public static class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        public static final Action<EntityTooltipInfo> SHOW_ENTITY = new Action<>("show_entity");
        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }

    public static class EntityTooltipInfo {
        public final EntityType<?> type;
        public final UUID id;
        public final java.util.Optional<Component> name;

        public EntityTooltipInfo(EntityType<?> type, UUID id, Component name) {
            this.type = type; this.id = id; this.name = java.util.Optional.ofNullable(name);
        }

        @Override public boolean equals(Object o) {
            return o instanceof EntityTooltipInfo e && e.type == type && e.id.equals(id) && e.name.equals(name);
        }
        @Override public int hashCode() { return Objects.hash(type, id, name); }
    }
}
