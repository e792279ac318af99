// Stand-in for Minecraft's GameRules: the boolean game rules the game and the mod read.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private static final Map<Key<BooleanValue>, Boolean> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", false);
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", true);

    private final Map<Key<BooleanValue>, BooleanValue> rules = new LinkedHashMap<>();

    public GameRules() {
        DEFAULTS.forEach((k, v) -> rules.put(k, new BooleanValue(v)));
    }

    private static Key<BooleanValue> register(String id, boolean value) {
        Key<BooleanValue> key = new Key<>(id);
        DEFAULTS.put(key, value);
        return key;
    }

    public boolean getBoolean(Key<BooleanValue> key) { return rules.get(key).get(); }

    public static final class Key<T> {
        private final String id;

        Key(String id) { this.id = id; }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    public static class BooleanValue {
        /**
         * Each value is fixed at its default; the game's rule values can be changed, these cannot.
         */
        private final boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
    }
}
