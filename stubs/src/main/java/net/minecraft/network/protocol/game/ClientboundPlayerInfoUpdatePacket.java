// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: adds or updates tab-list entries.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import io.netty.handler.codec.DecoderException;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerInfoUpdatePacket> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundPlayerInfoUpdatePacket::write, ClientboundPlayerInfoUpdatePacket::new);
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) { this.actions = actions; this.entries = entries; }

    private ClientboundPlayerInfoUpdatePacket(RegistryFriendlyByteBuf buf) {
        actions = buf.readEnumSet(Action.class);
        entries = new ArrayList<>();
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            UUID id = buf.readUUID();
            GameProfile profile = new GameProfile(id, "");
            boolean listed = false;
            int latency = 0;
            GameType mode = GameType.SURVIVAL;
            Component name = null;
            for (Action a : actions) {
                switch (a) {
                    case ADD_PLAYER:
                        profile = new GameProfile(id, buf.readUtf(16));
                        for (Property p : ByteBufCodecs.GAME_PROFILE_PROPERTIES.decode(buf).values()) profile.getProperties().put(p.name(), p);
                        break;
                    case INITIALIZE_CHAT:
                        // Any chat session is refused here; Minecraft decodes an optional remote
                        // chat session at this point.
                        if (buf.readBoolean()) throw new DecoderException("chat sessions are not supported");
                        break;
                    case UPDATE_GAME_MODE: mode = GameType.byId(buf.readVarInt()); break;
                    case UPDATE_LISTED: listed = buf.readBoolean(); break;
                    case UPDATE_LATENCY: latency = buf.readVarInt(); break;
                    case UPDATE_DISPLAY_NAME: name = buf.readOptional(b -> ComponentSerialization.STREAM_CODEC.decode((RegistryFriendlyByteBuf) b)).orElse(null); break;
                }
            }
            entries.add(new Entry(id, profile, listed, latency, mode, name));
        }
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeEnumSet(actions, Action.class);
        buf.writeVarInt(entries.size());
        for (Entry e : entries) {
            buf.writeUUID(e.profileId());
            for (Action a : actions) {
                switch (a) {
                    case ADD_PLAYER:
                        buf.writeUtf(e.profile().getName(), 16);
                        ByteBufCodecs.GAME_PROFILE_PROPERTIES.encode(buf, e.profile().getProperties());
                        break;
                    // Always writes an absent chat session; Minecraft writes the entry's session
                    // when it has one.
                    case INITIALIZE_CHAT: buf.writeBoolean(false); break;
                    case UPDATE_GAME_MODE: buf.writeVarInt(e.gameMode().getId()); break;
                    case UPDATE_LISTED: buf.writeBoolean(e.listed()); break;
                    case UPDATE_LATENCY: buf.writeVarInt(e.latency()); break;
                    case UPDATE_DISPLAY_NAME:
                        buf.writeOptional(Optional.ofNullable(e.displayName()), (b, c) -> ComponentSerialization.STREAM_CODEC.encode((RegistryFriendlyByteBuf) b, c));
                        break;
                }
            }
        }
    }

    public EnumSet<Action> actions() { return actions; }
    public List<Entry> entries() { return entries; }
    /**
     * Empty here; Minecraft passes the packet to the listener's player-info handler.
     */
    @Override public void handle(ClientGamePacketListener listener) {}

    public enum Action { ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode, Component displayName) {}
}
