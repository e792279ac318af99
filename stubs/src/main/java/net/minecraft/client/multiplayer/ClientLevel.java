// Stand-in for Minecraft's ClientLevel: the client's view of one dimension. It mirrors the server level it
// is made from (blocks, block entities, clock) as a perfectly synced client would, plus what only the client
// has: block states the server sent as updates (kept until the server's own block there changes), entities
// (copies of the server's entities tracked to this player, and client-only phantoms; printed when added and
// removed) and the local player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import standin.HostOutput;

public class ClientLevel extends Level {
    private final Level source;
    /** Per position: the state the server told this client, and the server's own state at that moment. */
    private final Map<BlockPos, BlockState[]> sentStates = new HashMap<>();
    /** The copies of the server's entities tracked to this client, by id (a copy keeps its entity's id). */
    private final Map<Integer, Entity> tracked = new HashMap<>();
    private boolean disconnected;

    /** The client level of a dimension of the singleplayer server. */
    public ClientLevel(ResourceKey<Level> dimension) {
        this(Minecraft.getInstance().getSingleplayerServer().getLevel(dimension));
    }

    private ClientLevel(Level source) {
        super(source.dimension(), source.dimensionType(), source.getBiome(BlockPos.ZERO), generated(source), source.getLevelData(), true);
        this.source = source;
    }

    private static List<BlockState> generated(Level source) {
        List<BlockState> layers = new ArrayList<>();
        for (int y = source.getMinBuildHeight(); y <= source.generatedTop(); y++) layers.add(source.generatedState(y));
        return layers;
    }

    public DimensionSpecialEffects effects() { return DimensionSpecialEffects.forType(dimensionType()); }

    /** The server level this client level mirrors. */
    public Level source() { return source; }

    @Override
    public RegistryAccess registryAccess() { return source.registryAccess(); }

    // --- blocks ---------------------------------------------------------------------------

    /** A block update packet: the client now sees this state here. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state) {
        BlockPos p = pos.immutable();
        BlockState real = source.getBlockState(p);
        if (state == real) sentStates.remove(p);
        else sentStates.put(p, new BlockState[]{state, real});
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState real = source.getBlockState(pos);
        BlockState[] sent = sentStates.get(pos);
        if (sent == null) return real;
        if (sent[1] != real) {
            sentStates.remove(pos);
            return real;
        }
        return sent[0];
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        setServerVerifiedBlockState(pos, state);
        return true;
    }

    @Override
    public boolean hasChunk(int x, int z) { return true; }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return source.getBlockEntity(pos); }

    // --- entities -------------------------------------------------------------------------

    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        if (!(entity instanceof Player))
            HostOutput.line("entity", String.format(Locale.ROOT, "%s appears at %.1f %.1f %.1f",
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), entity.getX(), entity.getY(), entity.getZ()));
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = entitiesById.remove(id);
        if (e == null) return;
        entitiesByUuid.remove(e.getUUID());
        if (!e.isRemoved()) e.setRemoved(reason);
        if (!(e instanceof Player))
            HostOutput.line("entity", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " is gone");
    }

    /** The client's entities: tracked copies, phantoms and the local player. */
    public Iterable<Entity> entitiesForRendering() { return new ArrayList<>(entitiesById.values()); }

    /** One client tick: the server's entity tracking, then the client-only entities (the local player follows the server). */
    public void tickEntities() {
        trackServerEntities();
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.isRemoved()) removeEntity(e.getId(), e.getRemovalReason());
            else if (!(e instanceof Player) && !tracked.containsKey(e.getId())) e.tick();
        }
    }

    /**
     * What the game's entity tracking sends this client: each server entity within its type's tracking range
     * (capped by the view distance, measured across the ground) and shown to this player gets a copy here with
     * its id, type, place, turn, name and synched data; the copy then follows the server's moves and data
     * changes, and goes when the server's entity goes or leaves range.
     */
    private void trackServerEntities() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer viewer = mc.player == null || mc.getSingleplayerServer() == null ? null
                : mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        if (viewer == null || viewer.level() != source) return;
        int view = mc.getSingleplayerServer().getPlayerList().getViewDistance();
        Set<Integer> seen = new HashSet<>();
        for (Entity e : source.getAllEntities()) {
            double range = Math.min(e.getType().clientTrackingRange(), view) * 16.0;
            double dx = e.getX() - viewer.getX(), dz = e.getZ() - viewer.getZ();
            if (e instanceof Player || dx * dx + dz * dz >= range * range || !e.broadcastToPlayer(viewer)) continue;
            Entity copy = tracked.get(e.getId());
            List<SynchedEntityData.DataValue<?>> data;
            if (copy == null) {
                if ((copy = e.getType().create(this)) == null) continue;
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                data = e.getEntityData().getNonDefaultValues();
                e.getEntityData().packDirty(); // all of it goes now
            } else {
                copy.setOldPosAndRot();
                copy.tickCount++;
                copy.lerpTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), 3);
                data = e.getEntityData().packDirty();
            }
            if (data != null) copy.getEntityData().assignValues(data);
            copy.setYHeadRot(e.getYHeadRot());
            if (e instanceof LivingEntity l) copy.setYBodyRot(l.yBodyRot);
            if (!Objects.equals(e.getCustomName(), copy.getCustomName())) copy.setCustomName(e.getCustomName());
            if (tracked.put(e.getId(), copy) == null) addEntity(copy);
            seen.add(e.getId());
        }
        for (Integer id : List.copyOf(tracked.keySet())) {
            if (seen.contains(id)) continue;
            tracked.remove(id);
            removeEntity(id, Entity.RemovalReason.DISCARDED);
        }
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (e instanceof AbstractClientPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    public void disconnect() { disconnected = true; }

    public boolean isDisconnected() { return disconnected; }
}
