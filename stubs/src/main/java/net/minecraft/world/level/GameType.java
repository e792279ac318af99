// Stand-in for Minecraft's GameType: the game modes, with their network ids and names.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

    private final int id;

    GameType(int id) { this.id = id; }

    public int getId() { return id; }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public boolean isCreative() { return this == CREATIVE; }

    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }

    public static GameType byId(int id) {
        for (GameType t : values()) if (t.id == id) return t;
        return SURVIVAL;
    }

    public static GameType byName(String name) {
        for (GameType t : values()) if (t.getName().equals(name)) return t;
        return SURVIVAL;
    }
}
