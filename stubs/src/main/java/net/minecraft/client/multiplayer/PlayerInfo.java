// Stand-in for Minecraft's PlayerInfo: one tab-list entry.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private Component tabListDisplayName;

    /**
     * enforceSecureChat is ignored here; Minecraft uses it to choose how this player's chat is
     * validated.
     */
    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile); }
    public GameType getGameMode() { return gameMode; }
    protected void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
    public int getLatency() { return latency; }
    protected void setLatency(int latency) { this.latency = latency; }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void setTabListDisplayName(Component name) { tabListDisplayName = name; }
}
