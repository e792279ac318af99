// Stand-in for Minecraft's ClientPacketListener: the client end of the connection. receive() takes the
// vanilla clientbound packets the server sends and applies them, printing what the player would see
// (sounds go to the sound manager, which prints them).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.HostOutput;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final GameProfile localProfile;
    public final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();
    /** The tab list; an entry listed or unlisted is printed. */
    public final LinkedHashSet<PlayerInfo> listedPlayers = new LinkedHashSet<>() {
        @Override
        public boolean add(PlayerInfo info) {
            boolean added = super.add(info);
            if (added) HostOutput.line("tab", "listed " + info.getProfile().getName());
            return added;
        }

        @Override
        public boolean remove(Object o) {
            boolean removed = super.remove(o);
            if (removed) HostOutput.line("tab", "unlisted " + ((PlayerInfo) o).getProfile().getName());
            return removed;
        }
    };

    public ClientPacketListener(Minecraft minecraft, GameProfile localProfile) {
        this.minecraft = minecraft;
        this.localProfile = localProfile;
        // Minecraft adds the local player's entry only when a player-info packet lists it; this
        // stub maps and lists it from construction.
        PlayerInfo self = new PlayerInfo(localProfile, false);
        playerInfoMap.put(localProfile.getId(), self);
        listedPlayers.add(self);
    }

    public GameProfile getLocalGameProfile() { return localProfile; }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) if (info.getProfile().getName().equals(name)) return info;
        return null;
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() { return listedPlayers; }

    public ClientLevel getLevel() { return minecraft.level; }

    /** Handles one vanilla clientbound packet. */
    public void receive(Packet<?> packet) {
        ClientLevel level = minecraft.level;
        if (packet instanceof ClientboundSystemChatPacket p) {
            ClientChatReceivedEvent.System event = new ClientChatReceivedEvent.System(p.content(), p.overlay());
            if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getMessage() == null) return;
            if (p.overlay()) minecraft.gui.setOverlayMessage(event.getMessage(), false);
            else minecraft.gui.getChat().addMessage(event.getMessage());
        } else if (packet instanceof ClientboundBlockUpdatePacket p) {
            if (level != null) level.setServerVerifiedBlockState(p.getPos(), p.getBlockState());
        } else if (packet instanceof ClientboundSoundPacket p) {
            minecraft.getSoundManager().play(new SimpleSoundInstance(p.sound(), p.source(), p.volume(), p.pitch(), RandomSource.create(), p.x(), p.y(), p.z()));
        } else if (packet instanceof ClientboundBlockEventPacket p) {
            // Minecraft passes block events to the level so the block can act on them; this stub
            // only prints them.
            HostOutput.line("block", "event " + p.getB0() + "/" + p.getB1() + " on " + p.getBlock() + " at "
                    + p.getPos().getX() + " " + p.getPos().getY() + " " + p.getPos().getZ());
        } else if (packet instanceof ClientboundBlockEntityDataPacket p) {
            // Minecraft loads this tag into the block entity at that position; this stub only
            // prints it.
            HostOutput.line("block", "block entity data at " + p.getPos().getX() + " " + p.getPos().getY() + " "
                    + p.getPos().getZ() + ": " + p.getTag());
        } else if (packet instanceof ClientboundOpenBookPacket p) {
            if (minecraft.player != null)
                minecraft.setScreen(new BookViewScreen(BookViewScreen.BookAccess.fromItem(minecraft.player.getItemInHand(p.getHand()))));
        } else if (packet instanceof ClientboundSetCarriedItemPacket p) {
            // Minecraft ignores a slot outside the hotbar range 0 to 8; this stub stores any
            // value.
            if (minecraft.player != null) minecraft.player.getInventory().selected = p.getSlot();
        } else if (packet instanceof ClientboundDamageEventPacket p) {
            // Minecraft applies the damage event to the entity whose id the packet carries; here
            // it always goes to the local player.
            if (minecraft.player != null) minecraft.player.handleDamageEvent(p.source());
        } else if (packet instanceof ClientboundPlayerInfoUpdatePacket p) {
            for (ClientboundPlayerInfoUpdatePacket.Entry e : p.entries()) {
                PlayerInfo info = playerInfoMap.get(e.profileId());
                if (p.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER) && info == null) {
                    info = new PlayerInfo(e.profile(), false);
                    playerInfoMap.put(e.profileId(), info);
                }
                if (info == null) continue;
                if (p.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE)) info.setGameMode(e.gameMode());
                if (p.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY)) info.setLatency(e.latency());
                if (p.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME)) info.setTabListDisplayName(e.displayName());
                if (p.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED)) {
                    if (e.listed()) listedPlayers.add(info);
                    else listedPlayers.remove(info);
                }
            }
        } else if (packet instanceof ClientboundPlayerInfoRemovePacket p) {
            for (UUID id : p.profileIds()) {
                PlayerInfo info = playerInfoMap.remove(id);
                if (info != null) listedPlayers.remove(info);
            }
        } else {
            // Minecraft has a handler for each clientbound game packet; here any packet not
            // matched above is only printed.
            HostOutput.line("log", "client ignored " + packet.getClass().getSimpleName());
        }
    }
}
