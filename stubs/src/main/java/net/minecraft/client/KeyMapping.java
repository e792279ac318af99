// Stand-in for Minecraft's KeyMapping: a named key; the host presses it, the mod consumes the clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    /** Every mapping by name, so the host can press one by its name. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, null, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }

    public void press() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
