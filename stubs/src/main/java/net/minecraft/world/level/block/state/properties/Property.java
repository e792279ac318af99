// Stand-in for Minecraft's Property: a named block-state property with a finite set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    /**
     * The class argument is ignored, whereas Minecraft stores it as the value class.
     */
    protected Property(String name, Class<T> clazz) {
        this.name = name;
    }

    public String getName() { return name; }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String value) {
        for (T v : getPossibleValues()) if (getName(v).equals(value)) return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public String toString() { return name; }
}
