// Stand-in for Minecraft's LootParams: the level and parameters a loot roll is made with.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.params = params;
    }

    public ServerLevel getLevel() { return level; }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) { return (T) params.get(param); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParam<T> param, @Nullable T value) {
            if (value == null) params.remove(param); else params.put(param, value);
            return this;
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(LootContextParam<T> param) { return (T) params.get(param); }

        public LootParams create() { return new LootParams(level, Map.copyOf(params)); }
    }
}
