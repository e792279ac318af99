// Stand-in for Minecraft's StateDefinition: a block's properties and every combination of their values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    /** Makes one state of the owner from its property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, S> definition);
    }

    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName = new LinkedHashMap<>();
    private final List<S> states = new ArrayList<>();
    private final Map<List<Comparable<?>>, S> byValues = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.properties = properties;
        for (Property<?> p : properties) byName.put(p.getName(), p);
        List<List<Comparable<?>>> combos = new ArrayList<>();
        combos.add(List.of());
        for (Property<?> p : properties) {
            List<List<Comparable<?>>> next = new ArrayList<>();
            for (List<Comparable<?>> c : combos)
                for (Comparable<?> v : p.getPossibleValues()) {
                    List<Comparable<?>> l = new ArrayList<>(c);
                    l.add(v);
                    next.add(l);
                }
            combos = next;
        }
        for (List<Comparable<?>> c : combos) {
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (int i = 0; i < properties.size(); i++) values.put(properties.get(i), c.get(i));
            S state = factory.create(owner, values, this);
            states.add(state);
            byValues.put(List.copyOf(c), state);
        }
    }

    public S any() { return states.get(0); }

    /**
     * Hands out the live mutable list that the definition itself keeps, whereas Minecraft returns
     * an immutable list.
     */
    public List<S> getPossibleStates() { return states; }

    public Collection<Property<?>> getProperties() { return properties; }

    public Property<?> getProperty(String name) { return byName.get(name); }

    /** The state with these property values (in property order). */
    public S lookup(Map<Property<?>, Comparable<?>> values) {
        List<Comparable<?>> key = new ArrayList<>();
        for (Property<?> p : properties) key.add(values.get(p));
        return byValues.get(key);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new HashMap<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * Only duplicate names are rejected here. Minecraft's builder also rejects badly formed
         * property or value names, and properties with fewer than two values.
         */
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName() + " on " + owner);
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Property<?>> sorted = new ArrayList<>(properties.values());
            sorted.sort(Comparator.comparing(Property::getName));
            return new StateDefinition<>(owner, sorted, factory);
        }
    }
}
