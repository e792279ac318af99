// Stand-in for Minecraft's BlockItemStateProperties: block-state property values an item places with.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    public static final Codec<BlockItemStateProperties> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.STRING).xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties);

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> map = new LinkedHashMap<>(properties);
        map.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(Map.copyOf(map));
    }

    /** The state with these property values applied where the block has them. */
    public BlockState apply(BlockState state) {
        for (Map.Entry<String, String> e : properties.entrySet()) {
            Property<?> p = state.getBlock().getStateDefinition().getProperty(e.getKey());
            if (p != null) state = withValue(state, p, e.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
    }
}
