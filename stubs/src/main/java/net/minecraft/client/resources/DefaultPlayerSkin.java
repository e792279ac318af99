// Stand-in for Minecraft's DefaultPlayerSkin: the nine default skins in both arm models, picked by UUID hash.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final PlayerSkin[] SKINS = new PlayerSkin[NAMES.length * 2];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            SKINS[i] = skin(NAMES[i], PlayerSkin.Model.SLIM);
            SKINS[i + NAMES.length] = skin(NAMES[i], PlayerSkin.Model.WIDE);
        }
    }

    private DefaultPlayerSkin() {}

    private static PlayerSkin skin(String name, PlayerSkin.Model model) {
        String dir = model == PlayerSkin.Model.SLIM ? "slim" : "wide";
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/" + dir + "/" + name + ".png"),
                null, null, null, model, true);
    }

    public static ResourceLocation getDefaultTexture() { return SKINS[6 + NAMES.length].texture(); }

    public static PlayerSkin get(UUID id) { return SKINS[Math.floorMod(id.hashCode(), SKINS.length)]; }

    public static PlayerSkin get(GameProfile profile) { return get(profile.getId()); }
}
