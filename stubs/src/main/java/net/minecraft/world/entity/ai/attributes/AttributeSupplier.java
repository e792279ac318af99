// Stand-in for Minecraft's AttributeSupplier: the attributes and base values an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) { this.values = Map.copyOf(values); }

    public static Builder builder() { return new Builder(); }

    /** Fresh instances for every attribute of this supplier. */
    public Map<Attribute, AttributeInstance> createInstances() {
        Map<Attribute, AttributeInstance> map = new HashMap<>();
        values.forEach((a, v) -> map.put(a, new AttributeInstance(a, v)));
        return map;
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder add(Attribute attribute) { return add(attribute, attribute.getDefaultValue()); }
        public Builder add(Attribute attribute, double value) { values.put(attribute, value); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
